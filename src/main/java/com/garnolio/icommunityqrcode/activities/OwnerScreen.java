/*
 * Shows the result of scanning an owner's QR code and drives the gate for that owner. onCreate
 * hands off to setScreenViews, which parses the JSON "scanResult" extra into QRData, rejects
 * unknown communities, checks the network, and then picks a path. In two-step mode, verifyOwner
 * only checks the code and reveals the gate buttons, and a later open records the pass. Otherwise
 * openGate records the pass and opens the gate in one request. Scan fields, identityId and the two
 * request flags are shared between the buttons, the Retrofit callbacks and the GatePassManager
 * callbacks. Each outcome ends with a timed return to the scanner.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.apiResponse.BeachOwnerData;
import com.garnolio.icommunityqrcode.apiResponse.Owner;
import com.garnolio.icommunityqrcode.apiResponse.QRData;
import com.garnolio.icommunityqrcode.apis.GatePass;
import com.garnolio.icommunityqrcode.apis.VerifyQR;
import com.garnolio.icommunityqrcode.app.GateAppSettings;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.models.APIError;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;
import com.garnolio.icommunityqrcode.rx.RxBus;
import com.garnolio.icommunityqrcode.sockets.SocketsManager;
import com.garnolio.icommunityqrcode.utility.Constants;
import com.garnolio.icommunityqrcode.utility.DateAndTimeUtils;
import com.garnolio.icommunityqrcode.utility.DialogHelper;
import com.garnolio.icommunityqrcode.utility.NetworkUtil;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import io.reactivex.disposables.Disposable;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OwnerScreen extends AbstractActivity implements GatePassManager.ICallback {

    /**
     * gatePassManager and utils are created before setScreenViews because that method can start
     * openGate right away, and openGate's callbacks use both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_screen);
        gatePassManager = new GatePassManager(this, this);
        utils = new Utils(getApplicationContext());
        setScreenViews();
    }

    /**
     * Filled from the scanned QRData and sent along with the code in both the verify request and
     * the open-gate request.
     */
    String qrCodeTimestamp = "";
    /**
     * qrCode, userType and communityId come from the scan. identityId is set only by setUserData
     * after a successful response and is what the cancel button sends, so it stays null until
     * then.
     */
    String qrCode, userType, communityId, identityId;
    /**
     * Their trimmed text goes with every openGate request. The automatic request in setScreenViews
     * reads them right after the views are found, in the same onCreate call.
     */
    private EditText carNumber, numberOfPassengers;
    TextView inviteeName, unit, lastDateIn, lastScannedGateNumber;
    ProgressBar progressBar;
    RelativeLayout scanResultView;
    TextView scanResult;
    private Utils utils;

    /**
     * Binds the views and wires the buttons, then runs the decision chain: parse scan data, check
     * community, check network, then take either the two-step verify path or the direct open path.
     */
    private void setScreenViews() {

        carNumber = findViewById(R.id.carNumber);
        numberOfPassengers = findViewById(R.id.numberOfPassengers);

        findViewById(R.id.carNumberLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.numberOfPassengersLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.more).setVisibility(View.GONE);

        ImageView cancel = findViewById(R.id.cancel);
        cancel.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
        ImageView walkPass = findViewById(R.id.openSmallGate);
        walkPass.setColorFilter(getResources().getColor(R.color.dark_blue), PorterDuff.Mode.SRC_IN);
        ImageView carPass = findViewById(R.id.openBigGate);
        carPass.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);

        progressBar = findViewById(R.id.progressBar);

        inviteeName = findViewById(R.id.inviteeName);
        unit = findViewById(R.id.unit);
        lastDateIn = findViewById(R.id.last_dateIn);
        lastScannedGateNumber = findViewById(R.id.gateNumber);
        scanResultView = findViewById(R.id.scanResultView);
        scanResult = findViewById(R.id.scanResultText);

        // The footer holding the gate buttons starts hidden. Only refreshGateActionsUI shows it
        // again, in two-step mode once verification has succeeded.
        findViewById(R.id.footer_layout).setVisibility(View.GONE);

        // All three buttons share one listener, which dispatches on the view id.
        findViewById(R.id.openBigGate).setOnClickListener(gateActionsClickListener);
        findViewById(R.id.openSmallGate).setOnClickListener(gateActionsClickListener);
        findViewById(R.id.cancel).setOnClickListener(gateActionsClickListener);

        Gson gson = new GsonBuilder().create();

        // Any exception raised while parsing or during the flow below shows the general-error
        // toast, and the activity stays open.
        try {
            // Gson returns null for a null string, so if the extra is missing, data is null and
            // the whole flow is skipped, leaving an empty screen.
            QRData data = gson.fromJson(getIntent().getStringExtra("scanResult"), QRData.class);

            if (data != null) {
                qrCode = data.code;
                Log.d("codeee", qrCode);
                userType = data.userType;
                qrCodeTimestamp = data.timestamp;
                communityId = data.communityId;

                // The community check runs only when the code carries a communityId. A code
                // without one goes straight to the network check.
                if (communityId != null) {
                    if (!Utils.isCommunityIdExists(data.communityId)) {
                        findViewById(R.id.footer_layout).setVisibility(View.GONE);
                        // A dialog is not shown when the activity is already finishing, since its
                        // window would be gone.
                        if (!isFinishing()) {
                            // An unknown community ends here with a denied dialog, the error sound
                            // and a timed return to the scanner, and the return stops any request
                            // from being sent.
                            DialogHelper.showDialog(getString(R.string.denied), this, false, true, false, true);
                        }
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", this);
                        new Utils(getApplicationContext()).navigateToScannerAfterTime(this);
                        return;
                    }
                }
                // When offline, only the banner color and text are set. No request is sent and no
                // automatic return to the scanner is queued.
                if (!NetworkUtil.checkNetwork(getApplicationContext())) {
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.network_error));

                } else {

                    // Two-step mode is decided from the stored gate settings together with the
                    // scanned userType. In that mode verifyOwner only validates the code, and the
                    // pass is recorded later from openGateCallBack after the guard opens the gate.
                    if (GateAppSettings.isOwnerTwoSteps(SharedPreferencesHelper.getGateSettings(), userType)) {
                        // two-step flow: verify first, the guard opens the gate manually
                        verifyOwner(qrCode);
                    } else {
                        // In remote mode the open signal travels over the socket, so without a
                        // gate connection a dialog is shown and nothing is requested.
                        if (SharedPreferencesHelper.isRemote() && !SocketsManager.isGateConnected) {
                            if (!isFinishing()) {
                                DialogHelper.showDialog(getString(R.string.gate_connection_error), this, false, true, false, true);
                            }
                            return;
                        }
                        // One-step path: isWalkingButtonClicked is false, so a successful response
                        // fills the owner details and sends the open signal itself.
                        openGate(qrCode, SharedPreferencesHelper.getGateNumber(), SharedPreferencesHelper.getGateType(), userType, Constants.GateKeys.OWNER_GATE_PASS_TYPE,
                                carNumber.getText().toString().trim(), numberOfPassengers.getText().toString().trim(), false);
                    }
                }
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    View.OnClickListener gateActionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                // The flag lets only one open signal through until openGateCallBack clears it.
                // Remote mode sends "open" over the socket, and local mode goes through
                // GatePassManager.
                case R.id.openBigGate:
                    if (!isGateOpenRequested) {
                        isGateOpenRequested = true;
                        if (SharedPreferencesHelper.isRemote()) {
                            SocketsManager.sendMessage(gatePassManager.sendSignalToGate("open"));
                        } else {
                            gatePassManager.onOpenGateClicked();
                        }
                    }

                    break;

                // Records the pass through openGate with isWalkingButtonClicked true. A successful
                // response then plays the success sound and returns to the scanner without sending
                // any open signal.
                case R.id.openSmallGate:
                    openGate(qrCode, SharedPreferencesHelper.getGateNumber(), SharedPreferencesHelper.getAppType(), userType, Constants.GateKeys.OWNER_GATE_PASS_TYPE,
                            carNumber.getText().toString().trim(), numberOfPassengers.getText().toString().trim(), true);
                    break;

                // Sends the rejection with the current identityId. The flag blocks repeat
                // rejections until rejectCallBack clears it.
                case R.id.cancel:
                    if (!isGateRejectedRequested) {
                        isGateRejectedRequested = true;
                        gatePassManager.onRejectGatePassClicked(OwnerScreen.this, identityId, userType, getApplicationContext());
                    }
                    break;
            }
        }
    };
    boolean isGateRejectedRequested, isGateOpenRequested;

    /**
     * Acts only in two-step mode. In one-step mode the footer keeps whatever visibility it already
     * has.
     */
    void refreshGateActionsUI() {
        if (GateAppSettings.isOwnerTwoSteps(SharedPreferencesHelper.getGateSettings(), userType)) {
            if (isUserShouldEnter) {
                findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.footer_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set true by a successful verification and false by a failed one. Its default of false keeps
     * the footer hidden until verification succeeds.
     */
    boolean isUserShouldEnter;

    /**
     * Shows the progress bar, then asks the server to verify the code with its timestamp and
     * community. Success reveals the gate buttons and fills the owner details. Any other status,
     * or a request failure, shows the error banner and queues a return to the scanner.
     */
    public void verifyOwner(final String code) {

        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();

        VerifyQR.ownerData(code, qrCodeTimestamp, communityId, new retrofit.Callback<Owner>() {
            public void success(Owner owner, Response response) {

                progressBar.setVisibility(View.GONE);

                // A successful status reveals the footer first, so the guard can act even when no
                // user details follow.
                if (owner.status.equals(Constants.STATUS_SUCCESS)) {
                    isUserShouldEnter = true;
                    refreshGateActionsUI();

                    // With no user object, the buttons stay shown but nothing is filled in, and
                    // identityId remains null for a later reject.
                    if (owner.ownerResult.user == null) {
                        return;
                    }
                    setUserData(owner);
                } else {

                    // An expired code and every other non-success status produce the same error
                    // sound, banner and timed return.
                    if (owner.status.equals(Constants.CODE_EXPIRED)) {
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", OwnerScreen.this);
                        scanResultView.setVisibility(View.VISIBLE);
                        scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                        scanResult.setText(getString(R.string.scan_error));
                        utils.navigateToScannerAfterTime(OwnerScreen.this);
                    } else {
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", OwnerScreen.this);
                        scanResultView.setVisibility(View.VISIBLE);
                        scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                        scanResult.setText(getString(R.string.scan_error));
                        utils.navigateToScannerAfterTime(OwnerScreen.this);
                    }
                }
            }


            // Every failure first marks the banner as an error and clears isUserShouldEnter, then
            // picks a dialog or recovery by HTTP status.
            public void failure(RetrofitError error) {
                scanResultView.setVisibility(View.VISIBLE);
                scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                scanResult.setText(getString(R.string.scan_error));
                isUserShouldEnter = false;
                progressBar.setVisibility(View.GONE);
                // On 401 the token is refreshed and verifyOwner is retried with the same code. If
                // the refresh fails, a toast asks for login and a return to the scanner is
                // scheduled 2000 ms later.
                if (ApiErrorHandler.getHttpStatusCode(error, OwnerScreen.this, getApplicationContext(), false, false) == 401) {

                    new Utils(getApplicationContext()).refreshToken(new retrofit.Callback<User>() {
                        @Override
                        public void success(User user, retrofit.client.Response response) {
                            verifyOwner(code);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                            new Handler(Looper.getMainLooper()).postDelayed(() -> utils.navigateToScannerAfterTime(OwnerScreen.this), 2000);
                        }
                    });

                } else if (ApiErrorHandler.getHttpStatusCode(error, OwnerScreen.this, getApplicationContext(), false, false) == 403) {
                    // On 403 the response body is parsed as APIError, and its message is shown
                    // only when it is longer than one character. A parse error, or any other
                    // exception in this step, shows the general error instead.
                    String response = ApiErrorHandler.errorBody(error);
                    try {
                        APIError apiError = new Gson().fromJson(response, APIError.class);
                        if (apiError.message.length() > 1) {
                            DialogHelper.showDialog(apiError.message, OwnerScreen.this, false, true, false, true);
                        }
                    } catch (Exception e) {
                        DialogHelper.showDialog(getString(R.string.general_error), OwnerScreen.this, false, true, false, true);
                    }
                } else if (ApiErrorHandler.getHttpStatusCode(error, OwnerScreen.this, getApplicationContext(), false, false) == 404) {
                    // 404 shows the not-found text, and every other status shows the general
                    // error.
                    DialogHelper.showDialog(getString(R.string.not_found), OwnerScreen.this, false, true, false, true);
                } else {
                    DialogHelper.showDialog(getString(R.string.general_error), OwnerScreen.this, false, true, false, true);
                }
                // Because isUserShouldEnter is now false, this hides the footer in two-step mode.
                // The return to the scanner is then queued whatever the status was.
                refreshGateActionsUI();
                utils.navigateToScannerAfterTime(OwnerScreen.this);
            }
        });
    }

    /**
     * Fills the success banner, name, unit, last gate and last check-in from the response, and
     * stores identityId for the cancel button. An exception, such as from a missing nested object,
     * is only logged, leaving the fields filled up to that point.
     */
    private void setUserData(Owner owner) {

        try {
            if (owner.ownerResult.user.image != null) {
                loadUserImage((ImageView) findViewById(R.id.profilePic), owner.ownerResult.user.image);
            }

            scanResultView.setVisibility(View.VISIBLE);
            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.success_scan_bg));
            scanResult.setText(getString(R.string.owner_success_scan));
            inviteeName.setText(owner.ownerResult.user.name);

            if (owner.ownerResult.unit.unitName != null) {
                unit.setText(owner.ownerResult.unit.unitName);
            }

            identityId = owner.ownerResult.identityId;
            if (owner.ownerResult.lastGateScanned != null) {
                lastScannedGateNumber.setText(owner.ownerResult.lastGateScanned);
            }
            if (owner.ownerResult.lastCheckIn != null) {
                // The raw lastCheckIn value is turned into display text by
                // DateAndTimeUtils.getFullDate.
                lastDateIn.setText(DateAndTimeUtils.getFullDate(owner.ownerResult.lastCheckIn));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same display as the Owner overload, but the image and unit are read from the top level while
     * the name, id, last gate and check-in come from beachOwner. identityId takes beachOwner.id
     * here.
     */
    private void setUserData(BeachOwnerData owner) {

        try {
            if (owner.image != null) {
                loadUserImage((ImageView) findViewById(R.id.profilePic), owner.image);
            }

            scanResultView.setVisibility(View.VISIBLE);
            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.success_scan_bg));
            scanResult.setText(getString(R.string.owner_success_scan));
            inviteeName.setText(owner.beachOwner.name);

            if (owner.unit.unitName != null) {
                unit.setText(owner.unit.unitName);
            }

            identityId = owner.beachOwner.id;
            if (owner.beachOwner.lastGateScanned != null) {
                lastScannedGateNumber.setText(owner.beachOwner.lastGateScanned);
            }
            if (owner.beachOwner.lastCheckIn != null) {
                lastDateIn.setText(DateAndTimeUtils.getFullDate(owner.beachOwner.lastCheckIn));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records an owner pass on the server with the code, gate, user and pass types, the scan
     * timestamp, the car and passenger values and the community. What happens after a successful
     * response depends on the step mode and on isWalkingButtonClicked.
     */
    public void openGate(final String code, final String gateNumber, final String gateType,
                         final String userType, final String passType, final String carNumber,
                         final String numberOfPassengers, final boolean isWalkingButtonClicked) {

        // The progress bar is updated through runOnUiThread so the view is touched on the main
        // thread whichever thread calls openGate, including the GatePassManager callback.
        runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
        });


        GatePass.openGateForOwners(code, gateNumber, gateType, userType, passType, qrCodeTimestamp,
                carNumber, numberOfPassengers, communityId, new retrofit.Callback<Owner>() {
                    public void success(Owner owner, Response response) {
                        progressBar.setVisibility(View.GONE);
                        if (owner.status.equals(Constants.STATUS_SUCCESS)) {

                            // One-step mode: the owner details are filled here. For the car
                            // button, remote mode sends "open" over the socket and returns to the
                            // scanner, while local mode calls onOpenGateClicked and the return
                            // comes from openGateCallBack. For the walk button, a success sound
                            // plays and the screen returns.
                            if (!GateAppSettings.isOwnerTwoSteps(SharedPreferencesHelper.getGateSettings(), userType)) {

                                setUserData(owner);

                                if (!isWalkingButtonClicked) {
                                    if (SharedPreferencesHelper.isRemote()) {

                                        SocketsManager.sendMessage(gatePassManager.sendSignalToGate("open"));
                                        utils.navigateToScannerAfterTime(OwnerScreen.this);
                                    } else {
                                        gatePassManager.onOpenGateClicked();
                                    }
                                } else {
                                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", OwnerScreen.this);
                                    utils.navigateToScannerAfterTime(OwnerScreen.this);
                                }
                            } else {
                                // Two-step mode: only the walk button reacts here. A car request
                                // comes from openGateCallBack, which already played the sound and
                                // queued the return, so repeating them here is avoided.
                                if (isWalkingButtonClicked) {
                                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", OwnerScreen.this);
                                    utils.navigateToScannerAfterTime(OwnerScreen.this);
                                }
                            }
                        } else {
                            // Each rejection status gets its own sound (expired, already used, not
                            // allowed, unit rented, financially blocked), and any other status
                            // plays the generic error sound. All of them show the same error
                            // banner and return to the scanner.
                            if (owner.status.equals(Constants.CODE_EXPIRED)) {
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("code_expired", OwnerScreen.this);
                                scanResultView.setVisibility(View.VISIBLE);
                                scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                                scanResult.setText(getString(R.string.scan_error));
                                utils.navigateToScannerAfterTime(OwnerScreen.this);
                            } else if (owner.status.equals(Constants.FORBIDDEN)) {
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("already_used", OwnerScreen.this);
                                scanResultView.setVisibility(View.VISIBLE);
                                scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                                scanResult.setText(getString(R.string.scan_error));
                                utils.navigateToScannerAfterTime(OwnerScreen.this);
                            } else if (owner.status.equals(Constants.NOT_ALLOWED)) {
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", OwnerScreen.this);
                                scanResultView.setVisibility(View.VISIBLE);
                                scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                                scanResult.setText(getString(R.string.scan_error));
                                utils.navigateToScannerAfterTime(OwnerScreen.this);
                            } else if (owner.status.equals(Constants.UNIT_RENTED)) {
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("unit_rented", OwnerScreen.this);
                                scanResultView.setVisibility(View.VISIBLE);
                                scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                                scanResult.setText(getString(R.string.scan_error));
                                utils.navigateToScannerAfterTime(OwnerScreen.this);
                            } else if (owner.status.equals(Constants.FINANCIAL_BLOCKED)) {
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("financially_blocked", OwnerScreen.this);
                                scanResultView.setVisibility(View.VISIBLE);
                                scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                                scanResult.setText(getString(R.string.scan_error));
                                utils.navigateToScannerAfterTime(OwnerScreen.this);
                            } else {
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", OwnerScreen.this);
                                scanResultView.setVisibility(View.VISIBLE);
                                scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                                scanResult.setText(getString(R.string.scan_error));
                                utils.navigateToScannerAfterTime(OwnerScreen.this);
                            }
                        }
                    }


                    // Failure handling: 401 refreshes the token and repeats the same openGate call
                    // with identical arguments, and a failed refresh sends the user to the login
                    // screen. 403 adds the server's message dialog. Any other status shows only
                    // the error banner.
                    public void failure(RetrofitError error) {
                        progressBar.setVisibility(View.GONE);

                        if (ApiErrorHandler.getHttpStatusCode(error, OwnerScreen.this, getApplicationContext(), false, true) == 401) {

                            new Utils(getApplicationContext()).refreshToken(new retrofit.Callback<User>() {
                                @Override
                                public void success(User user, retrofit.client.Response response) {
                                    openGate(code, gateNumber, gateType, userType, passType,
                                            carNumber, numberOfPassengers, isWalkingButtonClicked);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                                    new Utils(getApplicationContext()).navigateToLoginScreenAfterTime();
                                }
                            });
                        } else if (ApiErrorHandler.getHttpStatusCode(error, OwnerScreen.this, getApplicationContext(), false, true) == 403) {
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            String response = ApiErrorHandler.errorBody(error);
                            try {
                                APIError apiError = new Gson().fromJson(response, APIError.class);

                                // The message is shown only when it is longer than one character.
                                // A parse error falls through to the general-error dialog.
                                if (apiError.message.length() > 1) {
                                    DialogHelper.showDialog(apiError.message, OwnerScreen.this, false, true, false, true);
                                }
                            } catch (Exception e) {

                                DialogHelper.showDialog(getString(R.string.general_error), OwnerScreen.this, false, true, false, true);
                            }

                        } else {
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                        }
                        // Queued for every failure status, including 401 while the token refresh
                        // is still running.
                        utils.navigateToScannerAfterTime(OwnerScreen.this);
                    }
                });
    }


    /**
     * The full URL is the image_base_url string resource followed by the relative path from the
     * response. Disk and memory caching are both off, so each scan fetches the image again. A
     * tenth-size thumbnail shows first, and the placeholder shows until it arrives.
     */
    private void loadUserImage(ImageView profilePic, String imageUrl) {

        Glide.with(getApplicationContext())
                .load(getApplication().getResources().getString(R.string.image_base_url) + imageUrl)
                .asBitmap()
                .placeholder(R.drawable.placeholder)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .thumbnail(0.1f)
                .into(profilePic);

    }


    /**
     * Reads the "InternetStatus" text from the broadcast. The network-error dialog appears unless
     * that text contains either the mobile-data or the wifi "enabled" phrase.
     */
    BroadcastReceiver mMyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String internetStatus = intent.getStringExtra("InternetStatus");
            if (!internetStatus.contains("Mobile data enabled") && !internetStatus.contains("Wifi enabled")) {
                DialogHelper.showDialog(getString(R.string.network_error), OwnerScreen.this, false, true, false, true);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is active only while the
        // screen is in the foreground.
        unregisterReceiver(mMyBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for the app's "my-event" broadcasts. In remote mode it also subscribes to gate
        // connection events on every resume.
        registerReceiver(mMyBroadcastReceiver, new IntentFilter("my-event"));

        if (SharedPreferencesHelper.isRemote()) {
            setGateConnectedRemotelyUI();
        }
    }

    /**
     * Holds the RxBus connection subscription so it can be replaced on resume and released in
     * onDestroy.
     */
    Disposable disposable;

    GatePassManager gatePassManager;


    /**
     * Called by GatePassManager once the gate has opened. It plays the confirmation sounds, clears
     * the open flag so the button works again, and queues the return to the scanner.
     */
    @Override
    public void openGateCallBack() {
        iCommunityGate.getInstance().getSoundManager().correctQRCode(OwnerScreen.this);
        isGateOpenRequested = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", OwnerScreen.this);
            }
        });
        // In two-step mode the pass is recorded only now, after the gate opened. Its
        // isWalkingButtonClicked is false, and in two-step mode the success path of openGate then
        // sends no second open signal, so the callback does not loop back into itself.
        if (GateAppSettings.isOwnerTwoSteps(SharedPreferencesHelper.getGateSettings(), userType)) {

            openGate(qrCode, SharedPreferencesHelper.getGateNumber(), SharedPreferencesHelper.getAppType(), userType, Constants.GateKeys.OWNER_GATE_PASS_TYPE,
                    carNumber.getText().toString().trim(), numberOfPassengers.getText().toString().trim(), false);
        }

        utils.navigateToScannerAfterTime(OwnerScreen.this);
    }

    /**
     * Called by GatePassManager after a rejection. It plays the wrong-code sound and clears the
     * flag so cancel can be pressed again.
     */
    @Override
    public void rejectCallBack() {
        iCommunityGate.getInstance().getSoundManager().wrongQRCode(OwnerScreen.this);
        isGateRejectedRequested = false;
    }


    /**
     * A connected event re-runs refreshGateActionsUI, which shows the footer only in two-step mode
     * once the owner is verified. A disconnected event plays the disconnect sound and hides the
     * footer. Both are posted to the main thread because they touch views.
     */
    private void setGateConnectedRemotelyUI() {
        // A resume replaces the previous subscription rather than adding one.
        if (disposable != null)
            disposable.dispose();
        disposable = RxBus
                .subscribe(connectionEvent -> {
                    if (connectionEvent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshGateActionsUI();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", OwnerScreen.this);
                                findViewById(R.id.footer_layout).setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the shared Utils release its handler resources, the same Utils used for the timed
        // scanner returns queued throughout this screen.
        utils.releaseHandlerResources();
        // The RxBus subscription is disposed here and when a resume replaces it, not in onPause.
        if (disposable != null) {
            disposable.dispose();
        }
    }

}
