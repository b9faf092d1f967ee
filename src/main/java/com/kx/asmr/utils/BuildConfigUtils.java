/*
 * Loads asmr.properties from the classpath root once, when the class is first used, into the
 * public, mutable SETTINGS that tests overwrite. get returns null for a missing key, and isHuaWei
 * is true only for the value true, in any letter case.
 */
package com.kx.asmr.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The build settings of asmr.properties, which Maven fills from its -D properties. */
public final class BuildConfigUtils {

    public static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = BuildConfigUtils.class.getResourceAsStream("/asmr.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private BuildConfigUtils() {}

    public static boolean isHuaWei() {
        return Boolean.parseBoolean(SETTINGS.getProperty("huawei"));
    }

    public static String get(String key) {
        return SETTINGS.getProperty(key);
    }
}
