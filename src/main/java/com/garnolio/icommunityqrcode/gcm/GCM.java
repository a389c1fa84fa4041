/*
 * Checks that Google Play services can be used on the device before push registration is tried.
 */
package com.garnolio.icommunityqrcode.gcm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GCM {

    private static final String TAG = "GCM";
    private final Context context;
    private final Activity activity;

    public GCM(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Push registration needs Google Play services on the device.
     */
    public boolean checkPlayServices() {
        // Any result other than SUCCESS counts as unavailable, including ones the user could
        // resolve; no resolution dialog is shown.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // activity only supplies its name for this log line.
            Log.i(TAG, activity.getLocalClassName() + ": Google Play services unavailable, code " + resultCode);
            return false;
        }
        return true;
    }
}
