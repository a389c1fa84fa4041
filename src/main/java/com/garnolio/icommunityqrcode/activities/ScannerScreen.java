/*
 * Camera activity that scans QR codes and sends each decoded payload to the scan result screen,
 * decrypting it first unless it starts with '{'. The base scanner owns the camera: onCreate starts
 * it into the scanner frame, and createNewProcessor hands it the QrCodeProcessing instance, which
 * reports detections back through onQrDetected. In local (non-remote) mode a gate device must
 * already be selected; without one the scanner view is hidden and a dialog is shown. When no gate
 * link exists, or the link is marked disconnected, a GatePassManager connection is started, and
 * its callbacks report back on the UI thread.
 */
package com.garnolio.icommunityqrcode.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.appLocal.LocaleContextWrapper;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.boofCVScanner.QrCodeProcessing;
import com.garnolio.icommunityqrcode.boofCVScanner.QrScannerActivity;
import com.garnolio.icommunityqrcode.boofCVScanner.QrScanningCallback;
import com.garnolio.icommunityqrcode.cipher.CipherDecryption;
import com.garnolio.icommunityqrcode.utility.ApiUtils;
import com.garnolio.icommunityqrcode.utility.DialogHelper;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.SoundManager;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import java.util.Locale;

public class ScannerScreen extends QrScannerActivity implements QrScanningCallback, GatePassManager.IGateCallback {

    /**
     * Frame the camera preview is drawn into; hidden when no gate device is selected, and shown
     * again when the gate connects.
     */
    FrameLayout mScannerView;
    /**
     * Gets this activity as its callback, so detections arrive in onQrDetected; cleared on every
     * pause.
     */
    QrCodeProcessing qrCodeProcessing;
    SoundManager soundManager;

    /**
     * Shared handler for the top-bar buttons: notifications opens the invitations list and more
     * opens the options dialog. onCreate wires it only to the more button.
     */
    View.OnClickListener viewsClickListener = v -> {
        if (v.getId() == R.id.notifications) {
            Intent intent = new Intent(getApplicationContext(), InvitationsScreen.class);
            startActivity(intent);
        } else if (v.getId() == R.id.more) {
            showMenuOptions();
        }
    };

    /**
     * Runs before onCreate, so the base scanner already has its resolution and
     * changeResolutionOnSlow settings when startCamera is called.
     */
    public ScannerScreen() {
        super(Resolution.HIGH);
        changeResolutionOnSlow = true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The fullscreen flag is set before super.onCreate and setContentView, so the window is
        // configured before any content is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Back goes to the launcher instead of finishing this activity.
        ImageButton back = findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.navigateToLauncherScreen(getApplicationContext());
            }
        });
        mScannerView = (FrameLayout)findViewById(R.id.scanner_view);



        // start the camera
        startCamera(mScannerView, null);

        qrCodeProcessing = new QrCodeProcessing(this);
        soundManager=SoundManager.getInstance(getApplicationContext());
        findViewById(R.id.more).setOnClickListener(viewsClickListener);
        mScannerView.setVisibility(View.VISIBLE);
        SharedPreferencesHelper.isRemote();
        // Only local mode needs a Bluetooth gate. With no saved device name the scanner view is
        // hidden, a dialog is shown, and onCreate returns early even though the camera has already
        // been started.
        if (!SharedPreferencesHelper.isRemote()) {

            if (SharedPreferencesHelper.getSelectedBluetoothDevice().isEmpty()) {
                mScannerView.setVisibility(View.GONE);
                DialogHelper.showDialog(getString(R.string.bluetooth_no_device_found), this, true, true, false, false);
                return;
            } else {
                // Reconnects only when the shared gate holder has no Bluetooth object or the
                // preference marks the device disconnected, so a live link is reused across
                // screens.
                if (iCommunityGate.getInstance().getGateBluetooth() == null || SharedPreferencesHelper.isDeviceDisConnected()) {
                    new GatePassManager(this, this).connectToGate(SharedPreferencesHelper.getSelectedBluetoothDevice());
                }
            }
        }

    }

    /**
     * The base scanner calls this when it needs a frame processor; the single instance created in
     * onCreate is handed over each time.
     */
    @Override
    public void createNewProcessor() {
        setProcessing(qrCodeProcessing);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The processor is cleared and the camera released on every pause; onResume only calls
        // through to the base class.
        qrCodeProcessing.clear();
        closeCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the options dialog from menu_options. Settings dismisses the dialog and opens
     * SettingsScreen, while logout hands off to ApiUtils.logout without dismissing. The dialog is
     * not shown while the activity is finishing, because a dying window cannot host it.
     */
    private void showMenuOptions() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.menu_options, null);
        dialogBuilder.setView(dialogView);
        LinearLayout settings = dialogView.findViewById(R.id.more);
        LinearLayout logout = dialogView.findViewById(R.id.logout);
        AlertDialog mAlertDialog = dialogBuilder.create();
        settings.setOnClickListener(v -> {
            mAlertDialog.dismiss();
            Intent intent = new Intent(getApplicationContext(), SettingsScreen.class);
            startActivity(intent);
        });

        logout.setOnClickListener(v -> ApiUtils.logout(this));

        if (!isFinishing())
            mAlertDialog.show();
    }


    /**
     * A payload starting with '{' is taken as plain JSON and passed through unchanged. Any other
     * payload is decrypted with CipherDecryption, decoded as UTF-8, and stripped of every
     * backslash before navigation. If decryption throws, the exception is printed and no
     * navigation happens.
     */
    void setUserData(String qr) {
        if (!qr.startsWith("{")) {
            try {
                Utils.navigateToScanResultScreen(new String(new CipherDecryption().decrypt(qr), "UTF-8").replace("\\", ""), this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            Utils.navigateToScanResultScreen(qr, this);
    }


    /**
     * The detection sound plays before the payload is handled.
     */
    @Override
    public void onQrDetected(String qr) {
        soundManager.detectedQRCode(this);
        setUserData(qr);
    }

    /**
     * Back always opens the launcher and never calls the default back handling.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, LauncherScreen.class);
        startActivity(intent);
    }

    /**
     * Gate callbacks can arrive off the main thread, so view changes are posted with
     * runOnUiThread.
     */
    @Override
    public void onGateConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mScannerView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Plays the gate_disconnected message through the shared gate's SoundManager; skipped once the
     * activity is finishing.
     */
    @Override
    public void onGateDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", ScannerScreen.this);
            }
        });
    }

    /**
     * Wraps the base context with the saved default language, so resources resolve in that locale
     * from the start.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Locale newLocale = new Locale(SharedPreferencesHelper.getDefaultLanguage());
        Context context = LocaleContextWrapper.wrap(newBase, newLocale);
        super.attachBaseContext(context);
    }


    @Override
    protected void onDestroy() {
        // Stopping the sound is wrapped in a try block, so a failure only prints its exception and
        // teardown continues.
        super.onDestroy();
        try {
            soundManager.stopSound();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
