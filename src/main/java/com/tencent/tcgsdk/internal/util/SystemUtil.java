package com.tencent.tcgsdk.internal.util;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemUtil {

    private static final String TAG = "SystemUtil";

    private SystemUtil() {
    }

    /**
     * Reads an Android system property, as {@code adb shell setprop} sets it. SystemProperties is
     * hidden API, so it is reached by reflection; the default comes back when it can't be read.
     */
    public static String getSysProperty(String key, String defaultValue) {
        try {
            Method get = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, defaultValue);
        } catch (Exception e) {
            Log.d(TAG, "get system property " + key + " failed:" + e);
            return defaultValue;
        }
    }
}
