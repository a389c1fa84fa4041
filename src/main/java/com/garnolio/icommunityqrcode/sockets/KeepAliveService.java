/*
 * A Runnable on a main-thread Handler keeps reposting itself. Before each send it checks
 * SocketsManager.isGateConnected and calls stopSelf once that is false. onDestroy then removes
 * whatever run is still pending.
 */
package com.garnolio.icommunityqrcode.sockets;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.utility.Constants;

/**
 * Started when the remote gate's controller connects: sends it the keep-alive signal every few
 * seconds while it stays connected, then stops.
 */
public class KeepAliveService extends Service {

    private static final long KEEP_ALIVE_PERIOD_MS = 5000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable keepAlive = new Runnable() {
        @Override
        public void run() {
            if (!SocketsManager.isGateConnected) {
                stopSelf();
                return;
            }
            SocketsManager.sendMessage(new GatePassManager().sendSignalToGate(Constants.GateActions.KEEP_ALIVE));
            // The next run is scheduled only after a send. The first signal goes out as soon as
            // the service starts, then one every 5000 ms.
            handler.postDelayed(this, KEEP_ALIVE_PERIOD_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing any pending run first means a repeated start command cannot leave two chains
        // running, which would double the rate.
        handler.removeCallbacks(keepAlive);
        handler.post(keepAlive);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(keepAlive);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
