/*
 * Shows a scanned guest QR pass and drives the gate for it. The scan arrives as JSON in the
 * "scanResult" intent extra. After a community and network check, two-step mode looks the guest up
 * with guestData and waits for the guard to fill in the car, passenger and remark fields and press
 * a footer button. One-step mode calls openGate at once and opens the gate when the server
 * accepts. Gate signals go through SocketsManager when the app is set as remote, or through
 * GatePassManager, which answers in openGateCallBack and rejectCallBack; the request flags and
 * isUserShouldEnter are shared by the click listener, those callbacks and the remote connection
 * subscription.
 */
package com.garnolio.icommunityqrcode.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.apiResponse.BeachGuest;
import com.garnolio.icommunityqrcode.apiResponse.Guest;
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

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GuestScreen extends AbstractActivity implements GatePassManager.ICallback {
    /**
     * Labels filled from the server's guest record by setUserData or setBeachUserData; scanResult
     * is the banner text, and its view's background colour marks success or error.
     */
    TextView inviteeName, unit, inviterName, lastGateScanned, lastDateScanned, numberOfEntrance, scanResult;
    /**
     * Fixed user type sent with gate rejections and passed as a fixed argument to openGate from
     * setScreenViews and the small-gate button.
     */
    String userType = "5";

    /**
     * Form inputs shown only in two-step mode; openGateCallBack reads car number, remarks and
     * passenger count from them when it records the pass, while the gate number it sends comes
     * from SharedPreferencesHelper.
     */
    EditText numberOfPassengers, carNumber, notices, gateNumber;
    ProgressBar progressBar;
    RelativeLayout scanResultView;
    String qrCode, invitationId;
    /**
     * Recomputed from the stored gate action at the start of every openGate call, so its initial
     * value is never sent.
     */
    String isUsedCountable = null;
    /**
     * Invitation id used for rejections; it starts as the id in the QR JSON and is replaced by the
     * server's id whenever setUserData or setBeachUserData get that far.
     */
    private String qrInvitationId;
    /**
     * Community from the QR; it is checked against known communities and sent with the guestData
     * and openGate requests. A null value skips the community check.
     */
    String communityId;
    GatePassManager gatePassManager;
    /**
     * isGateOpenRequested and isGateRejectedRequested block repeated taps until openGateCallBack
     * or rejectCallBack clears them; isUserShouldEnter controls the footer and becomes true only
     * after a successful guestData lookup.
     */
    boolean isGateRejectedRequested, isGateOpenRequested, isUserShouldEnter;
    private Utils utils;
    /**
     * RxBus subscription for remote gate connection events; it is replaced on each resume and
     * disposed in onDestroy.
     */
    Disposable disposable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_screen);
        // The activity is passed as both context and callback, so gate results from the manager
        // come back to openGateCallBack and rejectCallBack.
        gatePassManager = new GatePassManager(this, this);
        // Kept as a field so its handler resources can be released in onDestroy.
        utils = new Utils(getApplicationContext());
        setScreenViews();
    }

    private void setScreenViews() {
        findViewById(R.id.more).setVisibility(View.GONE);
        ImageView cancelOpenGateImageView = (ImageView) findViewById(R.id.cancel);
        // Tints the footer actions: red for cancel, dark blue for the small gate, green for the
        // big gate.
        cancelOpenGateImageView.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);

        ImageView openSmallGateImageView = (ImageView) findViewById(R.id.openSmallGate);
        openSmallGateImageView.setColorFilter(getResources().getColor(R.color.dark_blue), PorterDuff.Mode.SRC_IN);

        ImageView openBigGateImageView = (ImageView) findViewById(R.id.openBigGate);
        openBigGateImageView.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        inviteeName = (TextView) findViewById(R.id.inviteeName);
        unit = (TextView) findViewById(R.id.unit);
        inviterName = (TextView) findViewById(R.id.inviterName);
        lastGateScanned = (TextView) findViewById(R.id.lastGateScanned);
        lastDateScanned = (TextView) findViewById(R.id.lastDateScanned);
        numberOfPassengers = (EditText) findViewById(R.id.numberOfPassengers);
        numberOfEntrance = (TextView) findViewById(R.id.numberOfEntrance);
        carNumber = (EditText) findViewById(R.id.carNumber);
        scanResultView = (RelativeLayout) findViewById(R.id.scanResultView);
        scanResult = (TextView) findViewById(R.id.scanResultText);
        notices = (EditText) findViewById(R.id.remarks);
        gateNumber = (EditText) findViewById(R.id.gateNumber);
        findViewById(R.id.openBigGate).setOnClickListener(gateActionsClickListener);
        findViewById(R.id.openSmallGate).setOnClickListener(gateActionsClickListener);
        findViewById(R.id.cancel).setOnClickListener(gateActionsClickListener);
        // The footer starts hidden; only refreshGateActionsUI with isUserShouldEnter set can show
        // it again.
        findViewById(R.id.footer_layout).setVisibility(View.GONE);

        Gson gson = new GsonBuilder().create();
        try {
            // A missing extra makes Gson return null, so the screen stays empty; malformed JSON
            // throws and lands in the catch below.
            QRData gateScannedData = gson.fromJson(getIntent().getStringExtra("scanResult"), QRData.class);
            if (gateScannedData != null) {
                qrCode = gateScannedData.code;
                qrInvitationId = gateScannedData.invitationId;
                communityId = gateScannedData.communityId;
                // A QR without a community id skips this check. An unknown id gets a denied dialog
                // and an error sound, and the screen returns to the scanner after a delay.
                if (communityId != null) {
                    if (!Utils.isCommunityIdExists(gateScannedData.communityId)) {
                        findViewById(R.id.footer_layout).setVisibility(View.GONE);
                        // The dialog is skipped if the activity is already finishing, since a
                        // dialog cannot be attached to a closing window.
                        if (!isFinishing()) {
                            DialogHelper.showDialog(getString(R.string.denied), GuestScreen.this, false, true, false, true);
                        }
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", GuestScreen.this);
                        new Utils(getApplicationContext()).navigateToScannerAfterTime(GuestScreen.this);
                        return;
                    }
                }
                // Without a network only the error banner is shown: no request is sent and no
                // return to the scanner is scheduled from here.
                if (!NetworkUtil.checkNetwork(getApplicationContext())) {
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.network_error));
                } else {

                    // Two-step mode looks the guest up first and waits for a footer button.
                    // One-step mode hides the form and records the pass straight away, opening the
                    // gate only after the server accepts.
                    if (GateAppSettings.isGuestTwoSteps(SharedPreferencesHelper.getGateSettings())) {
                        guestData(qrCode);
                    } else {
                        findViewById(R.id.carNumberLayout).setVisibility(View.GONE);
                        findViewById(R.id.gateNumberLayout).setVisibility(View.GONE);
                        findViewById(R.id.numberOfPassengersLayout).setVisibility(View.GONE);
                        findViewById(R.id.remarksLayout).setVisibility(View.GONE);
                        // In remote mode with no gate connection, only a sound plays and no
                        // request is made. isUserShouldEnter is still false, so a later
                        // reconnection event does not show the footer either.
                        if (SharedPreferencesHelper.isRemote() && !SocketsManager.isGateConnected) {
                            if (!isFinishing()) {
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", GuestScreen.this);
                            }
                            return;
                        }

                        // isWalkingButtonClicked is false here, so a successful response makes
                        // openGate send the open signal or call onOpenGateClicked.
                        openGate(qrCode, SharedPreferencesHelper.getGateNumber(), "in", userType, Constants.GateKeys.GUEST_PASS_TYPE, false);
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
                case R.id.openSmallGate:
                    // Small gate: records the pass with isWalkingButtonClicked true, so on success
                    // openGate plays the success sound and returns to the scanner without sending
                    // any gate signal.
                    openGate(qrCode, SharedPreferencesHelper.getGateNumber(), "in", userType, Constants.GateKeys.GUEST_PASS_TYPE, true);
                    break;
                case R.id.openBigGate:
                    // Guarded so repeated taps send one open request until openGateCallBack clears
                    // the flag. In two-step mode the pass is recorded by openGateCallBack after
                    // this, not here.
                    if (!isGateOpenRequested) {
                        isGateOpenRequested = true;
                        if (SharedPreferencesHelper.isRemote()) {
                            SocketsManager.sendMessage(gatePassManager.sendSignalToGate("open"));
                        } else {
                            gatePassManager.onOpenGateClicked();
                        }
                    }
                    break;
                case R.id.cancel:
                    // The close signal goes to the socket on every tap, remote or not, before the
                    // guarded rejection; rejectCallBack clears the guard.
                    SocketsManager.sendMessage(gatePassManager.sendSignalToGate("close"));
                    if (!isGateRejectedRequested) {
                        isGateRejectedRequested = true;
                        gatePassManager.onRejectGatePassClicked(GuestScreen.this, qrInvitationId, userType, getApplicationContext());
                    }
                    break;
            }
        }
    };

    /**
     * Footer visibility follows isUserShouldEnter, so callers set that flag first and then call
     * this.
     */
    void refreshGateActionsUI() {
        if (isUserShouldEnter) {
            findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.footer_layout).setVisibility(View.GONE);
        }
    }


    /**
     * Fills the labels from a guest record. The nested objects are read without null checks, so a
     * missing one throws inside the try: the labels after that point stay unchanged while the
     * success banner above still shows.
     */
    private void setUserData(Guest guestData) {
        scanResultView.setVisibility(View.VISIBLE);
        scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.success_scan_bg));
        scanResult.setText(getString(R.string.owner_success_scan));
        try {
            inviteeName.setText(guestData.guestResult.invitee.name);
            inviterName.setText(guestData.guestResult.inviter.name);
            if (guestData.guestResult.unitName != null) {
                unit.setText(guestData.guestResult.unitName);
            }
            if (guestData.guestResult.gateNumber != null) {
                lastGateScanned.setText(guestData.guestResult.gateNumber);
            }
            // Replaces the QR's invitation id with the server's, so a later cancel rejects this
            // record.
            qrInvitationId = guestData.guestResult.id;
            numberOfEntrance.setText(String.valueOf(guestData.guestResult.usedNumber));
            lastDateScanned.setText(DateAndTimeUtils.getFullDate(guestData.guestResult.lastDateUsed));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like setUserData for a beach invitation, but the names and usage count come from the
     * first invitation item only. An empty item list throws on the first get, which is caught, so
     * only the banner changes.
     */
    private void setBeachUserData(BeachGuest beachGuestData) {
        scanResultView.setVisibility(View.VISIBLE);
        scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.success_scan_bg));
        scanResult.setText(getString(R.string.owner_success_scan));
        try {
            inviteeName.setText(beachGuestData.beachInvitation.beachInvitationItems.get(0).invitee.name);
            inviterName.setText(beachGuestData.beachInvitation.beachInvitationItems.get(0).inviter.name);
            if (beachGuestData.beachInvitation.unit.unitName != null) {
                unit.setText(beachGuestData.beachInvitation.unit.unitName);
            }
            qrInvitationId = beachGuestData.beachInvitation.invitationId;
            numberOfEntrance.setText(String.valueOf(beachGuestData.beachInvitation.beachInvitationItems.get(0).numberOfUsage));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-step lookup. On success the footer is shown even when guestResult is empty, and labels
     * are filled only when it is present. A non-success status plays an error sound and shows the
     * error banner but leaves isUserShouldEnter as it was.
     */
    public void guestData(final String code) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();

        VerifyQR.guestData(code, communityId, new Callback<Guest>() {
            @Override
            public void success(Guest guestData, Response response) {
                progressBar.setVisibility(View.GONE);
                if (guestData.status.equals(Constants.STATUS_SUCCESS)) {
                    isUserShouldEnter = true;
                    refreshGateActionsUI();
                    if (guestData.guestResult == null) {
                        return;
                    }
                    setUserData(guestData);
                } else {
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", GuestScreen.this);
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.scan_error));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                scanResultView.setVisibility(View.VISIBLE);
                scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                scanResult.setText(getString(R.string.scan_error));
                isUserShouldEnter = false;
                progressBar.setVisibility(View.GONE);
                // A 401 refreshes the token and retries the whole lookup with the same code; if
                // the refresh fails, the guard is sent to login. Meanwhile the footer is hidden by
                // the refreshGateActionsUI call at the end.
                if (ApiErrorHandler.getHttpStatusCode(error, GuestScreen.this, getApplicationContext(), false, false) == 401) {
                    new Utils(getApplicationContext()).refreshToken(new Callback<User>() {
                        @Override
                        public void success(User user, Response response) {
                            guestData(code);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                            utils.navigateToLoginScreenAfterTime();
                        }
                    });
                } else {
                    // A 403 shows the server's own message when it is longer than one character. A
                    // body that does not parse, or has no message, throws and falls back to the
                    // general error dialog; a message of zero or one character shows no dialog.
                    if (ApiErrorHandler.getHttpStatusCode(error, GuestScreen.this, getApplicationContext(), false, false) == 403) {
                        String errorBody = ApiErrorHandler.errorBody(error);
                        try {
                            APIError apiError = new Gson().fromJson(errorBody, APIError.class);
                            if (apiError.message.length() > 1) {
                                DialogHelper.showDialog(apiError.message, GuestScreen.this, false, true, false, true);
                            }
                        } catch (Exception e) {
                            DialogHelper.showDialog(getString(R.string.general_error), GuestScreen.this, false, true, false, true);
                        }
                    } else if (ApiErrorHandler.getHttpStatusCode(error, GuestScreen.this, getApplicationContext(), false, false) == 404) {
                        DialogHelper.showDialog(getString(R.string.not_found), GuestScreen.this, false, true, false, true);
                    } else {
                        DialogHelper.showDialog(getString(R.string.general_error), GuestScreen.this, false, true, false, true);
                    }
                }
                // isUserShouldEnter was cleared above, so every failure path hides the footer.
                refreshGateActionsUI();
            }
        });
    }

    /**
     * Records a guest pass through GatePass.openGateForGuests and reacts to the status. When the
     * gate is opened locally through GatePassManager, or the call comes from openGateCallBack in
     * two-step mode, no return to the scanner is scheduled here, because openGateCallBack
     * schedules it; every other outcome schedules it here.
     */
    public void openGate(final String code, final String gateNumber, final String carNumber, final String notices, final String numberOfPassengers, final boolean isWalkingButtonClicked) {
        // runOnUiThread lets openGate be called from any thread; on the UI thread the runnable
        // runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
            }
        });
        // A countable gate sends isUsedCountable as null. Every other gate action sends "0".
        if (SharedPreferencesHelper.gateAction() == Constants.gateAction.COUNTABLE_GATE) {
            isUsedCountable = null;
        } else {
            isUsedCountable = String.valueOf(Constants.gateAction.NON_COUNTABLE_GATE);
        }


        GatePass.openGateForGuests(code, gateNumber,
                numberOfPassengers,
                notices,
                carNumber,
                isUsedCountable,
                communityId, new Callback<Guest>() {
                    @Override
                    public void success(Guest openGate, Response response) {
                        progressBar.setVisibility(View.GONE);
                        // Success in one-step mode fills the labels from the response and opens
                        // the gate unless the small-gate button started this call. Remote opening
                        // sends the socket signal and navigates at once; local opening waits for
                        // openGateCallBack, which plays the sound and navigates.
                        if (openGate.status.equals(Constants.STATUS_SUCCESS)) {
                            progressBar.setVisibility(View.GONE);
                            if (!GateAppSettings.isGuestTwoSteps(SharedPreferencesHelper.getGateSettings())) {
                                setUserData(openGate);
                                if (!isWalkingButtonClicked) {
                                    if (SharedPreferencesHelper.isRemote()) {
                                        SocketsManager.sendMessage(gatePassManager.sendSignalToGate("open"));
                                        utils.navigateToScannerAfterTime(GuestScreen.this);
                                    } else {
                                        gatePassManager.onOpenGateClicked();
                                    }

                                } else {
                                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", GuestScreen.this);
                                    utils.navigateToScannerAfterTime(GuestScreen.this);
                                }
                            } else {
                                // In two-step mode a call without the walking flag comes only from
                                // openGateCallBack, which plays the sound and navigates itself, so
                                // only the small-gate path needs them here.
                                if (isWalkingButtonClicked) {
                                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", GuestScreen.this);
                                    utils.navigateToScannerAfterTime(GuestScreen.this);
                                }
                            }
                        } else if (openGate.status.equals(Constants.FORBIDDEN)) {
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("already_used", GuestScreen.this);
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            utils.navigateToScannerAfterTime(GuestScreen.this);
                        } else {
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", GuestScreen.this);
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            utils.navigateToScannerAfterTime(GuestScreen.this);
                            // Error occurred
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        progressBar.setVisibility(View.GONE);
                        // A 401 refreshes the token and retries with identical arguments. The
                        // return to the scanner at the end is still scheduled on every failure
                        // path, including this one.
                        if (ApiErrorHandler.getHttpStatusCode(error, GuestScreen.this, getApplicationContext(), false, false) == 401) {
                            new Utils(getApplicationContext()).refreshToken(new Callback<User>() {
                                @Override
                                public void success(User user, Response response) {
                                    openGate(code, gateNumber, carNumber, notices, numberOfPassengers, isWalkingButtonClicked);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                                    new Utils(getApplicationContext()).navigateToLoginScreenAfterTime();
                                }
                            });
                        } else {
                            // A 403 shows the error banner plus the server's message when it is
                            // longer than one character; an unparsable body or a missing message
                            // falls back to the general error dialog. Other codes show the scan
                            // error as both banner and dialog.
                            if (ApiErrorHandler.getHttpStatusCode(error, GuestScreen.this,
                                    getApplicationContext(), false, false) == 403) {
                                scanResultView.setVisibility(View.VISIBLE);
                                scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                                scanResult.setText(getString(R.string.scan_error));
                                String errorBody = ApiErrorHandler.errorBody(error);
                                try {
                                    APIError apiError = new Gson().fromJson(errorBody, APIError.class);
                                    if (apiError.message.length() > 1) {
                                        DialogHelper.showDialog(apiError.message, GuestScreen.this, false, true, false, true);
                                    }
                                } catch (Exception e) {

                                    DialogHelper.showDialog(getString(R.string.general_error), GuestScreen.this, false, true, false, true);
                                }
                            } else {
                                scanResultView.setVisibility(View.VISIBLE);
                                scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                                scanResult.setText(getString(R.string.scan_error));
                                DialogHelper.showDialog(getString(R.string.scan_error), GuestScreen.this, false, true, false, true);
                            }
                        }
                        utils.navigateToScannerAfterTime(GuestScreen.this);
                    }
                });

    }

    /**
     * Beach version of openGate. The outcome is read from the message field rather than status,
     * and NOT_ALLOWED is handled the same as any unknown value. In two-step mode a success does
     * nothing here; failures other than 401 show no banner or dialog, and every failure schedules
     * the return to the scanner.
     */
    public void openBeachForGuest(final String code, final String gateNumber, final String gateType, final boolean isWalkingButtonClicked) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
            }
        });

        GatePass.openBeachForGuests(code,
                gateNumber,
                gateType,
                new Callback<BeachGuest>() {
                    @Override
                    public void success(BeachGuest openBeach, Response response) {
                        progressBar.setVisibility(View.GONE);
                        if (openBeach.message.equals(Constants.STATUS_SUCCESS)) {
                            progressBar.setVisibility(View.GONE);
                            if (!GateAppSettings.isGuestTwoSteps(SharedPreferencesHelper.getGateSettings())) {
                                setBeachUserData(openBeach);
                                if (!isWalkingButtonClicked) {
                                    if (SharedPreferencesHelper.isRemote()) {
                                        SocketsManager.sendMessage(gatePassManager.sendSignalToGate("open"));
                                        utils.navigateToScannerAfterTime(GuestScreen.this);
                                    } else {
                                        gatePassManager.onOpenGateClicked();
                                    }

                                } else {
                                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", GuestScreen.this);
                                    utils.navigateToScannerAfterTime(GuestScreen.this);
                                }
                            }
                        } else if (openBeach.message.equals(Constants.FORBIDDEN)) {
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("already_used", GuestScreen.this);
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            utils.navigateToScannerAfterTime(GuestScreen.this);
                        } else if (openBeach.message.equals(Constants.NOT_ALLOWED)) {
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", GuestScreen.this);
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            utils.navigateToScannerAfterTime(GuestScreen.this);
                        } else {
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", GuestScreen.this);
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            utils.navigateToScannerAfterTime(GuestScreen.this);
                            // Error occurred
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        progressBar.setVisibility(View.GONE);
                        if (ApiErrorHandler.getHttpStatusCode(error, GuestScreen.this,
                                getApplicationContext(), false, true) == 401) {
                            new Utils(getApplicationContext()).refreshToken(new Callback<User>() {
                                @Override
                                public void success(User user, Response response) {
                                    openBeachForGuest(code, gateNumber, gateType, isWalkingButtonClicked);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                                    new Utils(getApplicationContext()).navigateToLoginScreenAfterTime();
                                }
                            });
                        }
                        utils.navigateToScannerAfterTime(GuestScreen.this);
                    }
                });
    }

    /**
     * GatePassManager callback, registered in onCreate. It clears the open guard and plays the
     * sounds; in two-step mode it records the pass only now, using the form's car number, remarks
     * and passenger count with the stored gate number. The return to the scanner is scheduled
     * right away, before that request answers.
     */
    @Override
    public void openGateCallBack() {
        iCommunityGate.getInstance().getSoundManager().correctQRCode(this);
        isGateOpenRequested = false;
        // Only the success sound is posted to the UI thread; the rest of this method runs on
        // whichever thread delivered the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", GuestScreen.this);
            }
        });
        if (GateAppSettings.isGuestTwoSteps(SharedPreferencesHelper.getGateSettings())) {
            openGate(qrCode, SharedPreferencesHelper.getGateNumber(), carNumber.getText().toString(), notices.getText().toString(), numberOfPassengers.getText().toString(), false);
        }

        utils.navigateToScannerAfterTime(GuestScreen.this);
    }

    /**
     * GatePassManager callback for a rejection: plays the wrong-code sound and lets the next
     * cancel tap request a rejection again.
     */
    @Override
    public void rejectCallBack() {
        iCommunityGate.getInstance().getSoundManager().wrongQRCode(this);
        isGateRejectedRequested = false;
    }

    private void setGateConnectedRemotelyUI() {
       // Connection events are posted to the UI thread before views are touched. When connected,
       // the footer goes back to what isUserShouldEnter allows. When disconnected, it is hidden
       // and a sound plays.
       // A resume replaces the previous subscription rather than adding one.
       if (disposable != null)
           disposable.dispose();
       // connectionEvent is the Boolean posted on the bus. In one-step mode isUserShouldEnter
       // never becomes true, so a reconnection leaves the footer hidden there.
       disposable = RxBus.subscribe(connectionEvent -> {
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
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", GuestScreen.this);
                        findViewById(R.id.footer_layout).setVisibility(View.GONE);
                    }
                });

            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only remote mode listens for connection events. The subscription is not disposed on
        // pause, so it stays active in the background until the next resume replaces it or
        // onDestroy disposes it.
        if (SharedPreferencesHelper.isRemote()) {
            setGateConnectedRemotelyUI();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases handler resources held by the utils field, which schedules most of this
        // screen's delayed returns to the scanner.
        utils.releaseHandlerResources();

        if (disposable != null) {
            disposable.dispose();
        }

    }
}
