/*
 * Stand-in for the logging library com.goyourfly.ln.Ln, which no registry serves:
 * the calls this module makes, written to android.util.Log. Not the real library.
 */
package com.goyourfly.ln;

import android.util.Log;

public class Ln {
    private static final String TAG = "UserModule";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
