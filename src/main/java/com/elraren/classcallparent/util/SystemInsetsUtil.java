/*
 * Pads the activity's root layout by the system bar insets, on top of the padding set in its
 * layout. It must run after setContentView, since it reads the first child of the content view.
 */
package com.elraren.classcallparent.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * 상단/하단 안전영역: pads an activity's content by the system bars' insets (edge-to-edge).
 */
public final class SystemInsetsUtil {

    private SystemInsetsUtil() {}

    public static void applySafeArea(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Before setContentView there is no child, so nothing is done.
        if (content == null || content.getChildCount() == 0) return;
        View root = content.getChildAt(0);
        // The original padding is captured once; adding to it rather than to the current padding
        // keeps repeated inset passes from piling up.
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            return insets;
        });
        // Asks for an insets pass now, so the padding applies without waiting for the next change.
        ViewCompat.requestApplyInsets(root);
    }
}
