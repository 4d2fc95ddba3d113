package com.kakao.sdk.friend.core.k;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NameComparatorTest {
    @Test
    public void blankNamesLastThenByGroupInitialAndName() {
        List<String> names = new ArrayList<>(Arrays.asList(
                " ", "Banana", "#tag", "7up", "김철수", null, "apple", "나비", "강", "", "가나", "까치", "각"));
        List<Object> sorted = new ArrayList<>(names);
        sorted.sort(new NameComparator());
        names.sort(NameComparator::compareNames);
        assertEquals(names, sorted);
        // Hangul, then Latin (apple before Banana: by initial, not by code point), digits, the rest;
        // within an initial (ㄱ: 가나, 각, 강, 김철수) by the whole name, ㄲ after ㄱ
        assertEquals(Arrays.asList("가나", "각", "강", "김철수", "까치", "나비", "apple", "Banana", "7up", "#tag", " ", null, ""),
                names);
    }
}
