package com.yc.basis.base;

import android.app.Application;
import android.content.Context;

/** The base library's Application: keeps the application context that its utils use. */
public class BasisApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
