/*
 * Fetches the push token on the IntentService worker thread, so the blocking request stays off the
 * main thread. It saves the token, records the outcome in the default preferences and then
 * broadcasts registrationComplete inside the app, whether the request worked or not.
 */
package com.garnolio.icommunityqrcode.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import java.io.IOException;

/**
 * Gets the device's push token, keeps it for the login request and tells the login screen that
 * registration is complete.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean sent;
        try {
            // Blocking network call; the sender id comes from the string resource and the scope is
            // GCM.
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM");
            SharedPreferencesHelper.saveDeviceToken(token);
            sent = true;
        } catch (IOException e) {
            Log.d(TAG, "Failed to get the push token", e);
            // No token is saved on failure, but the broadcast below still goes out, so a listener
            // must read sentTokenToServer to learn the outcome.
            sent = false;
        }
        // apply writes to disk in the background, but readers in this process see the new value at
        // once.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentTokenToServer", sent).apply();
        // A local broadcast reaches only receivers inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }
}
