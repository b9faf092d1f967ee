/*
 * Loads drawables through the application context and places one on top of a TextView.
 */
package com.yc.basis.utils;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.yc.basis.base.BasisApplication;

public final class DrawableUtil {

    private DrawableUtil() {}

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(BasisApplication.getContext(), id);
    }

    /** Puts the drawable above the text, at its own size. */
    public static void drawableTop(TextView view, Drawable drawable) {
        // Passing null for the other three sides clears any drawables there.
        view.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }
}
