/*
 * Loads any Glide model into the view, with the request tied to that view's lifecycle.
 */
package com.yc.basis.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

public final class GlideUtil {

    private GlideUtil() {}

    public static void loadImage(Object model, ImageView view) {
        Glide.with(view).load(model).into(view);
    }
}
