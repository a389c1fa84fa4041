/*
 * Serves as the main screen after login: it sets up the scan, notifications and logout controls,
 * then starts the gate connection. In remote mode it initializes SocketsManager and, from
 * onResume, subscribes to RxBus connection events that switch the scan button and status label.
 * Otherwise it initializes GatePassManager with the stored gate password. The scan button starts
 * disabled and is enabled by granted permissions or, in remote mode, by a connected event. A
 * TextToSpeech engine is created here and shut down in onDestroy together with the bus
 * subscription.
 */
package com.garnolio.icommunityqrcode.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.rx.RxBus;
import com.garnolio.icommunityqrcode.sockets.SocketsManager;
import com.garnolio.icommunityqrcode.utility.NetworkUtil;
import com.garnolio.icommunityqrcode.utility.RequestRuntimePermissions;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.TypeFaces;
import com.garnolio.icommunityqrcode.utility.Utils;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class LauncherScreen extends AbstractActivity {
    Button scan;
    RelativeLayout connectionHeaderError;
    TextView connectionErrorText;
    TextView connectionStatus;
    TextToSpeech textToSpeech;
    ProgressBar animatedProgressBar;
    Disposable disposable;
    /**
     * Shared click listener; only the notifications view is handled, and it opens the invitations
     * list.
     */
    View.OnClickListener viewsClickListener = v -> {
        if (v.getId() == R.id.notifications) {

            Intent intent = new Intent(getApplicationContext(), InvitationsScreen.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_launcher_screen);
        setScreenViews();
        initGateConnection();


        // The language is set only after the engine reports an init status other than ERROR,
        // because it cannot be configured before it is ready.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    // Configures the engine for Arabic speech.
                    textToSpeech.setLanguage(new Locale("ar", "ar"));
                }
            }
        });
    }

    private void setScreenViews() {

        animatedProgressBar = (ProgressBar) findViewById(R.id.animatedProgressBar);

        findViewById(R.id.notifications).setOnClickListener(viewsClickListener);
        connectionHeaderError = (RelativeLayout) findViewById(R.id.header_error);
        connectionErrorText = (TextView) findViewById(R.id.connection_error_text);

        connectionStatus = (TextView) findViewById(R.id.connected_remote);
        // The error header shows only when there is no network at creation; nothing here hides it
        // again.
        if (!NetworkUtil.checkNetwork(getApplicationContext())) {
            connectionHeaderError.setVisibility(View.VISIBLE);
        }
        scan = (Button) findViewById(R.id.qrscanner);
        // Scan stays disabled until all three permissions are known to be granted.
        scan.setEnabled(false);
        Button logout = (Button) findViewById(R.id.logout);
        // Scanning needs the camera plus external storage read and write. If any one is missing,
        // the request helper runs and the button stays disabled until onRequestPermissionsResult
        // grants them.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            RequestRuntimePermissions.checkCameraAndFilePermissions(this);


        } else {

            scan.setEnabled(true);
        }

        scan.setOnClickListener(view -> {
            Intent gotoScanner = new Intent(getApplicationContext(), ScannerScreen.class);
            startActivity(gotoScanner);
        });


        // Logout asks for confirmation through a dialog instead of logging out directly.
        logout.setOnClickListener(view -> Utils.showLogoutAlertDialog(LauncherScreen.this));

        logout.setTypeface(TypeFaces.boldArabic(getApplicationContext()));
        scan.setTypeface(TypeFaces.boldArabic(getApplicationContext()));
    }
    private void setGateConnectedRemotelyUI() {

        // The bus emits booleans: true means connected remotely (scan enabled, full alpha), false
        // means disconnected (spinner shown, scan disabled at 0.2 alpha). The views are updated
        // on the UI thread because emissions may arrive elsewhere.
        // A resume replaces the previous subscription rather than adding one.
        if (disposable != null)
            disposable.dispose();
        disposable = RxBus.subscribe(connectionEvent -> {
            if (connectionEvent) {
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      animatedProgressBar.setVisibility(View.GONE);
                                      scan.setEnabled(true);
                                      scan.setAlpha(1.0f);
                                      connectionStatus.setVisibility(View.VISIBLE);
                                      connectionStatus.setText(getString(R.string.connected_remote));
                                      connectionStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_color));
                                      connectionStatus.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rounded_connection_view));

                                  }
                              }
                );
            } else {
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      animatedProgressBar.setVisibility(View.VISIBLE);
                                      animatedProgressBar.bringToFront();
                                      connectionStatus.setVisibility(View.VISIBLE);
                                      connectionStatus.setText(getString(R.string.disconnected_remote));
                                      connectionStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                                      connectionStatus.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rounded_disconnection_view));
                                      scan.setEnabled(false);
                                      scan.setAlpha(0.2f);
                                  }
                              }
                );
            }
        });

    }

    /**
     * Called from onCreate after setScreenViews, because the remote branch uses
     * animatedProgressBar, which must already be found.
     */
    private void initGateConnection() {
        if (SharedPreferencesHelper.isRemote()) {
            SocketsManager.getInstance(getApplicationContext()).init();
            // In remote mode the spinner shows until the bus reports a connection and hides it.
            animatedProgressBar.setVisibility(View.VISIBLE);
            animatedProgressBar.bringToFront();
        } else {
            // The stored gate password is passed as both arguments of init.
            GatePassManager.getInstance().init(SharedPreferencesHelper.getGatePassword(), SharedPreferencesHelper.getGatePassword());

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for request code 3 are handled; the re-request below uses the same code, so
        // its answer returns here.
        if (requestCode == 3) {

            if (grantResults.length > 0) {

                boolean readExternalFile = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean writeExternalFile = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean cameraPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                // Scan is enabled only when all three checked results are granted; any refusal
                // shows the snackbar instead.
                if (cameraPermission && readExternalFile && writeExternalFile) {
                    scan.setEnabled(true);
                } else {
                    // The snackbar is indefinite, so the permission prompt stays until the user
                    // acts on it.
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.permission_camera_error), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.permission_action),
                            v -> {
                                // requestPermissions exists on the activity only from API 23 (M),
                                // so on older versions the action does nothing.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                                    requestPermissions(new String[]{READ_EXTERNAL_STORAGE, CAMERA, WRITE_EXTERNAL_STORAGE}, 3);
                                }
                            }
                    ).show();


                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only remote mode subscribes to connection events, so in Bluetooth mode the scan button
        // keeps the state set by the permission checks.
        if (SharedPreferencesHelper.isRemote())
            setGateConnectedRemotelyUI();


    }


    /**
     * Back is swallowed, so this screen cannot be left with the back key.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The subscription is disposed here as well as on re-subscribe, so no bus callback reaches
        // the destroyed views.
        if (disposable != null)
            disposable.dispose();
        // Releases the speech engine created in onCreate.
        textToSpeech.shutdown();
    }
}
