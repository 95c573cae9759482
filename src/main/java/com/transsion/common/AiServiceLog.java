/*
 * Thin wrappers over android.util.Log at four levels; each one prefixes the caller's tag with a
 * fixed string, so every message shares one tag prefix.
 */
package com.transsion.common;

import android.util.Log;

public class AiServiceLog {
    private static final String TAG = "Kolun_AI_";


    public static void i(String tag, String message) {
        Log.i(TAG + tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(TAG + tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(TAG + tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(TAG + tag, message);
    }
}
