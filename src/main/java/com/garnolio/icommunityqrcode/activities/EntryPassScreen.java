/*
 * Shows the details of a scanned guest invitation, taken from the launching intent, and lets the
 * gate operator let the guest in on foot, open the gate for a car, or reject the pass. openGate
 * sends the invitation code to the server, and on success it either signals the gate or plays a
 * success sound and returns to the scanner. Which of these happens depends on the two-step guest
 * setting and on which button started the call. Gate signals go over sockets in remote mode and
 * through GatePassManager otherwise. GatePassManager reports back through openGateCallBack and
 * rejectCallBack, which clear the flags that block repeated taps. In one-step mode the input
 * fields are hidden and validation starts as soon as the screen is created.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.apiResponse.Guest;
import com.garnolio.icommunityqrcode.apis.GatePass;
import com.garnolio.icommunityqrcode.app.GateAppSettings;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;
import com.garnolio.icommunityqrcode.rx.RxBus;
import com.garnolio.icommunityqrcode.sockets.SocketsManager;
import com.garnolio.icommunityqrcode.utility.DialogHelper;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import io.reactivex.disposables.Disposable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EntryPassScreen extends AbstractActivity implements GatePassManager.ICallback {

    EditText carNumber, numberOfPassengers, notes;
    ProgressBar progressBar;
    String invitationCode;
    Disposable disposable;
    GatePassManager gatePassManager;
    private String invitationId;
    private Utils utils;

    /**
     * Set on the first tap of the big-gate button and cleared only in openGateCallBack, so further
     * taps are ignored until the gate reports that it opened.
     */
    boolean isGateOpenRequested ;
    /**
     * Set when the rejection is sent and cleared only in rejectCallBack; a second cancel tap
     * before then still sends the close signal but no second rejection.
     */
    boolean isGateRejectedRequested ;
    /**
     * Shows the network error dialog when the broadcast status mentions neither mobile data nor
     * Wi-Fi being enabled. It is registered in onResume and unregistered in onPause, so it only
     * reacts while the screen is in the foreground.
     */
    BroadcastReceiver mMyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("InternetStatus");
            if (!status.contains("Mobile data enabled") && !status.contains("Wifi enabled")) {
                DialogHelper.showDialog(getString(R.string.network_error), EntryPassScreen.this, false, true, false,true);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_details_screen);
        utils = new Utils(getApplicationContext());
        // The activity is passed as the callback, so gate results arrive in openGateCallBack and
        // rejectCallBack. It must exist before setViewsData, because one-step mode can signal the
        // gate from there.
        gatePassManager=new GatePassManager(this,this);
        setViewsData();

    }

    private void setViewsData() {

        findViewById(R.id.more).setVisibility(View.GONE);

        // The launching intent must supply these extras: id, invitation_code and the three names
        // shown below.
        Bundle bundle = getIntent().getExtras();
        invitationId = bundle.getString("id");
        invitationCode = bundle.getString("invitation_code");

        ImageView cancel = (ImageView) findViewById(R.id.cancel);
        cancel.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);

        ImageView walkPass = (ImageView) findViewById(R.id.openSmallGate);
        walkPass.setColorFilter(getResources().getColor(R.color.dark_blue), PorterDuff.Mode.SRC_IN);

        ImageView carPass = (ImageView) findViewById(R.id.openBigGate);
        carPass.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);

        TextView inviterName = (TextView) findViewById(R.id.inviterName);
        inviterName.setText(bundle.getString("inviter_name"));


        TextView inviteeName = (TextView) findViewById(R.id.inviteeName);
        inviteeName.setText(bundle.getString("invitee_name"));

        TextView unitName = (TextView) findViewById(R.id.unit);
        unitName.setText(bundle.getString("unit_name"));


        carNumber = (EditText) findViewById(R.id.carNumber);
        numberOfPassengers = (EditText) findViewById(R.id.numberOfPassengers);
        notes = (EditText) findViewById(R.id.remarks);

        findViewById(R.id.openBigGate).setOnClickListener(gateActionsClickListener);
        findViewById(R.id.openSmallGate).setOnClickListener(gateActionsClickListener);
        findViewById(R.id.cancel).setOnClickListener(gateActionsClickListener);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // In one-step mode the pass is validated and the gate opened right away, without the extra input fields
        if (!GateAppSettings.isGuestTwoSteps(SharedPreferencesHelper.getGateSettings())){
            findViewById(R.id.footer_layout).setVisibility(View.GONE);
            findViewById(R.id.carNumberLayout).setVisibility(View.GONE);
            findViewById(R.id.gateNumberLayout).setVisibility(View.GONE);
            findViewById(R.id.numberOfPassengersLayout).setVisibility(View.GONE);
            findViewById(R.id.remarksLayout).setVisibility(View.GONE);
            // In remote mode with no socket connection to the gate, only the disconnected message
            // plays and no server validation is made.
            if (SharedPreferencesHelper.isRemote() && !SocketsManager.isGateConnected){
                if (!EntryPassScreen.this.isFinishing()){
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected",
                            EntryPassScreen.this);
                }
                return;
            }
            // The hidden fields are still empty here, so empty strings are sent. Passing false
            // marks this as the car flow, so a successful reply signals the gate.
            openGate(invitationCode, SharedPreferencesHelper.getUserName(), carNumber.getText().toString(), notes.getText().toString(),
                    numberOfPassengers.getText().toString(),false);
        }

    }

    View.OnClickListener gateActionsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                // Walking pass: on a successful server reply both modes play the success sound and
                // return to the scanner, with no gate signal sent.
                case R.id.openSmallGate:
                    openGate(invitationCode, SharedPreferencesHelper.getUserName(), carNumber.getText().toString(), notes.getText().toString(),
                            numberOfPassengers.getText().toString(),true);


                    break;

                // The car pass signals the gate first without server validation; in two-step mode
                // openGateCallBack validates the pass once the gate confirms.
                case R.id.openBigGate:
                    if (!isGateOpenRequested){
                        isGateOpenRequested = true;
                        if(SharedPreferencesHelper.isRemote()) {
                            SocketsManager.sendMessage(gatePassManager.sendSignalToGate("open"));
                        }else{
                            gatePassManager.onOpenGateClicked();
                        }
                    }
                    break;

                case R.id.cancel:
                    SocketsManager.sendMessage(gatePassManager.sendSignalToGate("close"));
                if (!isGateRejectedRequested){
                    isGateRejectedRequested = true;
                    gatePassManager.onRejectGatePassClicked(EntryPassScreen.this,invitationId,"gate",getApplicationContext());
                }
                    break;


            }


        }
    };


    /**
     * The second parameter is sent to the server as the gate number, and every caller here passes
     * the stored user name. Outcomes on success: two-step walking plays the sound and returns to
     * the scanner, and two-step car only hides the progress bar. One-step car signals the gate,
     * and one-step walking plays the sound and returns to the scanner.
     */
    public void openGate(final String code, final String gateNumber, final String carNumber, final String remarks, final String numberOfPassengers,final boolean isWalkingButtonClicked) {
        // runOnUiThread lets openGate be called from any thread while the view change still runs
        // on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
            }
        });
        GatePass.openGateForGuests(code, gateNumber, numberOfPassengers, remarks, carNumber, null, SharedPreferencesHelper.getCommunityId(), new Callback<Guest>() {
            @Override
            public void success(Guest passes, Response response) {
                progressBar.setVisibility(View.GONE);
                if (GateAppSettings.isGuestTwoSteps(SharedPreferencesHelper.getGateSettings())){
                    if (isWalkingButtonClicked){
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", EntryPassScreen.this);
                        new Utils(getApplicationContext()).navigateToScannerAfterTime(EntryPassScreen.this);
                    }
                } else {
                    if (!isWalkingButtonClicked){
                        if(SharedPreferencesHelper.isRemote()) {
                            SocketsManager.sendMessage(gatePassManager.sendSignalToGate("open"));
                        }else{
                            gatePassManager.onOpenGateClicked();
                        }
                    }else{
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", EntryPassScreen.this);
                        new Utils(getApplicationContext()).navigateToScannerAfterTime(EntryPassScreen.this);
                    }
                }

            }

            @Override
            public void failure(RetrofitError error) {

                progressBar.setVisibility(View.GONE);

                // Any status other than 401 skips the switch and sends the operator back to the
                // scanner screen.
                int statusCode = ApiErrorHandler.getHttpStatusCode(error, EntryPassScreen.this, getApplicationContext(), false, false);
                switch (statusCode) {
                    case 401:
                        // A 401 refreshes the token and repeats the call with identical arguments,
                        // including the walking flag. A failed refresh shows the login prompt and
                        // then leads to the login screen.
                        new Utils(getApplicationContext()).refreshToken(new Callback<User>() {
                            @Override
                            public void success(User user, Response response) {
                                openGate(code, gateNumber, carNumber, remarks, numberOfPassengers,isWalkingButtonClicked);
                            }

                            @Override
                            public void failure(RetrofitError error) {

                                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                                new Utils(getApplicationContext()).navigateToLoginScreenAfterTime();

                            }
                        });
                        // The retry or the login screen takes over from here.
                        return;
                }
                Utils.navigateToScannerScreen(getApplicationContext());
            }

        });

    }

    /**
     * Called by GatePassManager once the gate has opened. In two-step mode the pass is only now
     * recorded on the server, with walking set to false, so that reply just hides the progress
     * bar. The return to the scanner is scheduled at once, without waiting for the server.
     */
    @Override
    public void openGateCallBack() {
        iCommunityGate.getInstance().getSoundManager().correctQRCode(EntryPassScreen.this);
        isGateOpenRequested = false ;
        if (GateAppSettings.isGuestTwoSteps(SharedPreferencesHelper.getGateSettings())){
            openGate(invitationCode, SharedPreferencesHelper.getUserName(), carNumber.getText().toString(), notes.getText().toString(),
                    numberOfPassengers.getText().toString(),false);
        }

        utils.navigateToScannerAfterTime(EntryPassScreen.this);
    }

    /**
     * Called after a rejection completes; clearing the flag lets the cancel button send another
     * rejection.
     */
    @Override
    public void rejectCallBack() {
        iCommunityGate.getInstance().getSoundManager().wrongQRCode(EntryPassScreen.this);
        isGateRejectedRequested = false ;

    }

    private void setGateConnectedRemotelyUI() {
        // The bus carries the remote gate connection state. True shows the gate buttons and false
        // hides them with a spoken warning. Updates are posted to the UI thread.
        // A resume replaces the previous subscription rather than adding one.
        if (disposable != null)
            disposable.dispose();
        disposable = RxBus.subscribe(connectionEvent -> {
            if (connectionEvent){
                runOnUiThread(new Runnable() {
                    public void run() {
                        findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    public void run() {
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected",EntryPassScreen.this);
                        findViewById(R.id.footer_layout).setVisibility(View.GONE);
                    }
                });
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        // This must stay paired with the registration in onResume, because unregistering a
        // receiver that is not registered throws an exception.
        unregisterReceiver(mMyBroadcastReceiver);
    }


    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mMyBroadcastReceiver, new IntentFilter("my-event"));
        // The bus subscription is made only in remote mode; onDestroy disposes it.
        if (SharedPreferencesHelper.isRemote()){
            setGateConnectedRemotelyUI();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing stops bus events from reaching this activity's views after it is destroyed.
        super.onDestroy();
        if (disposable != null){
            disposable.dispose();
        }
    }
}
