/*
 * Receives Google Cloud Messaging pushes and ignores each one, as its handler is empty.
 */
package com.garnolio.icommunityqrcode.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
    }
}
