/*
 * Stand-in for Google Play services' GCM client (not served by any registry): the base of a
 * service that receives push messages. No push server reaches this machine, so nothing calls it.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
