package com.garnolio.icommunityqrcode.utility;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class RequestRuntimePermissions {

    /**
     * Request code 3; LauncherScreen reads the results in this order: read, write, camera.
     */
    public static void checkCameraAndFilePermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA}, 3);
    }
}
