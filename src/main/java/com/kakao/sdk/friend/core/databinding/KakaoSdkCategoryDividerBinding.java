/*
 * Holds the inflated category divider layout and exposes its root LinearLayout through the
 * ViewBinding interface.
 */
package com.kakao.sdk.friend.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.kakao.sdk.friend.core.R;

public final class KakaoSdkCategoryDividerBinding implements ViewBinding {
   public final LinearLayout rootView;

   public KakaoSdkCategoryDividerBinding(LinearLayout root) {
      this.rootView = root;
   }

   /**
    * attachToRoot is false, so parent only supplies layout params and the caller adds the view
    * itself. A null result throws NullPointerException with the message rootView.
    */
   public static KakaoSdkCategoryDividerBinding inflate(LayoutInflater inflater, ViewGroup parent) {
      View view = inflater.inflate(R.layout.kakao_sdk_category_divider, parent, false);
      if (view == null) {
         throw new NullPointerException("rootView");
      } else {
         return new KakaoSdkCategoryDividerBinding((LinearLayout)view);
      }
   }

   @Override
   public final View getRoot() {
      return this.rootView;
   }
}
