// Stand-in for the Kakao SDK friend picker's name index: the initial of a name (a Hangul syllable's
// leading consonant, a Latin letter in upper case, else the first character) and the group of an
// initial (Hangul 0, Latin 1, digits 2, anything else 3), which order the friends list.
package com.kakao.sdk.friend.core.k;

public final class NameIndex {
    private static final String LEADING_CONSONANTS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

    private NameIndex() {
    }

    public static char initialOf(String name) {
        char first = name.trim().charAt(0);
        if (first >= '가' && first <= '힣') {
            return LEADING_CONSONANTS.charAt((first - '가') / 588);
        }
        return Character.toUpperCase(first);
    }

    public static int groupOf(char initial) {
        if (initial >= 'ㄱ' && initial <= 'ㅣ') return 0;
        if (initial >= 'A' && initial <= 'Z') return 1;
        if (initial >= '0' && initial <= '9') return 2;
        return 3;
    }
}
