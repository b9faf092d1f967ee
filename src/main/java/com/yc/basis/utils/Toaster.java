/*
 * Shows a short toast through the application context, so no activity is needed.
 */
package com.yc.basis.utils;

import android.widget.Toast;

import com.yc.basis.base.BasisApplication;

public final class Toaster {

    private Toaster() {}

    public static void toast(String message) {
        Toast.makeText(BasisApplication.getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
