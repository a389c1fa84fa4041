/*
 * Tells whether the device runs Android 7.0 (API 24) or later.
 */
package com.garnolio.icommunityqrcode.appLocal;

import android.os.Build;

public class BuildUtils {

    public static boolean isAtLeast24Api() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
