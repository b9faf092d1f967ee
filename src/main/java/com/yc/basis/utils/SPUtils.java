package com.yc.basis.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.yc.basis.base.BasisApplication;
import com.yc.basis.entity.User;

public final class SPUtils {

    /** The preferences file and key under which sign-in stores the user as JSON. */
    public static final String FILE = "basis";
    public static final String USER = "user";

    private SPUtils() {}

    public static User getUser() {
        String json = BasisApplication.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(USER, null);
        return json == null ? null : new Gson().fromJson(json, User.class);
    }
}
