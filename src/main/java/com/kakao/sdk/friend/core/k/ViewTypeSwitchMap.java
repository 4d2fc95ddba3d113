/*
 * Maps each ViewType ordinal to a case number for switch statements: FULL becomes 1 and POPUP
 * becomes 2, and any other ordinal stays 0.
 */
package com.kakao.sdk.friend.core.k;

import com.kakao.sdk.friend.core.model.ViewType;

public abstract class ViewTypeSwitchMap {
   public static final int[] CASES;

   static {
      int[] map = new int[ViewType.values().length];
      try {
         map[ViewType.FULL.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ViewType.POPUP.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      CASES = map;
   }
}
