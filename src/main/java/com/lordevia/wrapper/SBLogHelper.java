package com.lordevia.wrapper;

import android.util.Log;

/**
 * The library's log calls, written through android.util.Log.
 */
public class SBLogHelper {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
