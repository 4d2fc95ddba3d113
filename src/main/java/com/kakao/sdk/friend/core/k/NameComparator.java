/*
 * Orders name strings: compare accepts only strings or nulls, and compareNames ranks them by the
 * values that NameIndex gives for each name's initial.
 */
package com.kakao.sdk.friend.core.k;

import java.util.Comparator;

import kotlin.text.StringsKt;

public final class NameComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      // Names and nulls get through; any other object throws.
      if (first != null && !(first instanceof String)) {
         throw new ClassCastException();
      }
      if (second != null && !(second instanceof String)) {
         throw new ClassCastException();
      }
      return compareNames((String) first, (String) second);
   }

   // Blank names sort last; otherwise by initial group, then initial, then the whole name.
   public static int compareNames(String first, String second) {
      boolean firstPresent = first != null && !StringsKt.isBlank(first);
      boolean secondPresent = second != null && !StringsKt.isBlank(second);
      // Blank names sort last. For example, (null, "a") returns 1 and ("a", " ") returns -1, while
      // two blank names return 0.
      if (firstPresent || secondPresent) {
         if (firstPresent) {
            if (secondPresent) {
               char firstInitial = NameIndex.initialOf(first);
               char secondInitial = NameIndex.initialOf(second);
               // The group decides first: a name in a lower group sorts earlier even if its
               // initial char is higher.
               int groupDiff = NameIndex.groupOf(firstInitial) - NameIndex.groupOf(secondInitial);
               if (groupDiff == 0) {
                  int initialDiff = firstInitial - secondInitial;
                  if (initialDiff == 0) {
                     // When group and initial are equal, String.compareTo orders the names by
                     // UTF-16 code units.
                     return first.compareTo(second);
                  }
                  return initialDiff;
               }
               return groupDiff;
            }
            return -1;
         }
         return 1;
      }
      return 0;
   }
}
