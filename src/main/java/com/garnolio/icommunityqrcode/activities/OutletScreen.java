/*
 * Shows the result of scanning an outlet QR code and lets the guard admit or reject the holder.
 * The code reads a JSON QR payload from the launching intent and, when the network is up, verifies
 * it with the server through outletData. On success it fills the views and immediately calls
 * openGate with one passenger. openGate records the pass on the server and then either sends an
 * "open" socket message in remote mode or hands off to GatePassManager, which reports back through
 * openGateCallBack or rejectCallBack. Both server calls repeat themselves after a successful token
 * refresh on a 401.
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
import com.garnolio.icommunityqrcode.apiResponse.Outlet;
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

/**
 * Acts as the GatePassManager callback target, so openGateCallBack and rejectCallBack are invoked
 * on this instance once the gate hardware or manager finishes an action.
 */
public class OutletScreen extends AbstractActivity implements GatePassManager.ICallback {
    RelativeLayout scanResultView;
    TextView lastDateScanned, lastGateScanned, scanResult, inviterName, inviteeName, unit, numberOfEntrance;
    EditText numberOfPassengers;
    EditText carNumber;
    EditText notices;
    /**
     * isUserShouldEnter is set by the verification result and drives refreshGateActionsUI. The two
     * request flags stop repeated button presses from sending duplicate open or reject requests
     * until a callback or failure clears them.
     */
    boolean isUserShouldEnter, isGateOpenRequested, isGateRejectedRequested;
    Disposable disposable;
    ProgressBar progressBar;
    String qrCode;
    EditText gateNumber;
    GatePassManager gatePassManager;
    /**
     * Default used only if QR parsing never runs; a parsed payload overwrites it with
     * qrData.userType, which may itself be null.
     */
    String userType = "5";

    String invitationId;

    String outletId;

    /**
     * Upper bound for the passenger count, filled from outletUser.guestsNumber in setUserData. It
     * stays 0 until verification succeeds, so before that any positive passenger count fails
     * checkForValidEntranceData.
     */
    int numberOfUsers;

    private Utils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_screen);
        utils = new Utils(getApplicationContext());
        // The activity is passed both as the context and as the ICallback listener.
        gatePassManager = new GatePassManager(OutletScreen.this, OutletScreen.this);
        setScreenViews();
    }

    private void setScreenViews() {
        findViewById(R.id.more).setVisibility(View.GONE);
        ImageView close = findViewById(R.id.cancel);
        close.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);

        ImageView openSmallGate = findViewById(R.id.openSmallGate);
        openSmallGate.setColorFilter(getResources().getColor(R.color.dark_blue), PorterDuff.Mode.SRC_IN);

        ImageView openBigGate = findViewById(R.id.openBigGate);
        openBigGate.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);
        progressBar = findViewById(R.id.progressBar);
        inviteeName = findViewById(R.id.inviteeName);
        unit = findViewById(R.id.unit);
        // The unit field is kept in the layout but hidden; nothing here sets its text.
        unit.setVisibility(View.INVISIBLE);
        inviterName = findViewById(R.id.inviterName);
        lastGateScanned = findViewById(R.id.lastGateScanned);
        lastDateScanned = findViewById(R.id.lastDateScanned);
        numberOfPassengers = findViewById(R.id.numberOfPassengers);
        numberOfEntrance = findViewById(R.id.numberOfEntrance);
        carNumber = findViewById(R.id.carNumber);
        scanResultView = findViewById(R.id.scanResultView);
        scanResult = findViewById(R.id.scanResultText);
        notices = findViewById(R.id.remarks);
        gateNumber = findViewById(R.id.gateNumber);
        findViewById(R.id.openBigGate).setOnClickListener(gateActionsClickListener);
        findViewById(R.id.openSmallGate).setOnClickListener(gateActionsClickListener);
        findViewById(R.id.cancel).setOnClickListener(gateActionsClickListener);
        // The action footer starts hidden; the code below only ever hides it again.
        findViewById(R.id.footer_layout).setVisibility(View.GONE);

        Gson gson = new GsonBuilder()
                .create();

        try {
            // A missing extra gives a null string, for which Gson returns null, so nothing
            // happens. Malformed JSON throws and is caught below, showing the general error toast.
            QRData qrData = gson.fromJson(getIntent().getStringExtra("scanResult"), QRData.class);
            if (qrData != null) {
                qrCode = qrData.code;
                outletId = qrData.outletId;
                invitationId = qrData.id;
                userType = qrData.userType;
                // When offline, only the error banner is shown; no server call is made and no
                // return to the scanner is scheduled.
                if (!NetworkUtil.checkNetwork(getApplicationContext())) {
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.network_error));
                } else {
                    outletData(qrCode);
                }
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * Handles the reject, open big gate and open small gate buttons.
     */
    View.OnClickListener gateActionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancel:
                    // The close signal is sent on every press of cancel. The reject request itself
                    // goes out only on the first press, until rejectCallBack clears
                    // isGateRejectedRequested.
                    SocketsManager.sendMessage(gatePassManager.sendSignalToGate("close"));
                    if (!isGateRejectedRequested) {
                        isGateRejectedRequested = true;
                        gatePassManager.onRejectGatePassClicked(OutletScreen.this, invitationId, userType, getApplicationContext());
                    }
                    break;
                case R.id.openBigGate:
                    // Validation runs before the flag is set, so a rejected entry does not lock
                    // the button.
                    if (!checkForValidEntranceData())
                        return;
                    if (!isGateOpenRequested) {
                        isGateOpenRequested = true;
                        // In remote mode only the socket signal is sent here. Otherwise the server
                        // call is made only when the gate settings ask for guest two-step entry.
                        if (SharedPreferencesHelper.isRemote()) {
                            SocketsManager.sendMessage(gatePassManager.sendSignalToGate("open"));
                        } else if (GateAppSettings.isGuestTwoSteps(SharedPreferencesHelper.getGateSettings()))
                            openGate(qrCode, SharedPreferencesHelper.getGateNumber(),
                                    carNumber.getText().toString(), notices.getText().toString(),
                                    Integer.valueOf(numberOfPassengers.getText().toString()), false);

                    }
                    break;
                // The walking gate passes a fixed count of 1 and true, so a successful response
                // plays a sound and shows a dialog instead of driving the gate through the manager
                // or socket.
                case R.id.openSmallGate:
                    if (!checkForValidEntranceData())
                        return;
                    openGate(qrCode, SharedPreferencesHelper.getGateNumber(),
                            carNumber.getText().toString(), notices.getText().toString(), 1, true);
            }
        }
    };

    /**
     * Only ever hides the footer: when isUserShouldEnter is true it leaves the current visibility
     * as it is.
     */
    void refreshGateActionsUI() {
        if (!isUserShouldEnter) {
            findViewById(R.id.footer_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Marks the scan as successful, then copies the invitation details into the views. They share
     * one try block, so a null nested object stops the remaining assignments. For example, a null
     * inviter leaves the invitee name set, but numberOfUsers keeps its previous value and the
     * entrance count and date are not updated.
     */
    private void setUserData(Outlet outlet) {
        scanResultView.setVisibility(View.VISIBLE);
        scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.success_scan_bg));
        scanResult.setText(getString(R.string.owner_success_scan));
        try {
            inviteeName.setText(outlet.outletUser.invitee.name);
            inviterName.setText(outlet.outletUser.inviter.name);
            numberOfUsers = outlet.outletUser.guestsNumber;
            numberOfEntrance.setText(String.valueOf(outlet.outletUser.numberOfUsage));
            // The invitation date is shown in the last-scanned-date view after formatting by
            // DateAndTimeUtils.
            lastDateScanned.setText(DateAndTimeUtils.getFullDate(outlet.outletUser.invitationDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns false after showing a dialog when the passenger field is empty or exceeds
     * numberOfUsers. With numberOfUsers = 3, "4" fails, "3" passes and "" fails on the first
     * check.
     */
    private Boolean checkForValidEntranceData() {
        if (numberOfPassengers.getText().toString().length() < 1) {
            // number of passengers is required
            DialogHelper.showDialog(getString(R.string.number_of_passengers_empty_error), OutletScreen.this, false, false, false, true);
            return false;
        }

        if (Integer.valueOf(numberOfPassengers.getText().toString()) > numberOfUsers) {
            // more passengers than the invitation allows
            DialogHelper.showDialog(getString(R.string.number_of_passengers_empty_error), OutletScreen.this, false, false, false, true);
            return false;
        }
        return true;
    }

    /**
     * Asks the server to verify the scanned code for outletId and routes the outcome: success
     * fills the screen and opens the gate, while any other status or a failure shows the error
     * banner and schedules a return to the scanner.
     */
    public void outletData(final String code) {
        progressBar.setVisibility(View.VISIBLE);
        // bringToFront keeps the spinner above the result views in the RelativeLayout.
        progressBar.bringToFront();
        VerifyQR.outletData(code, outletId, new Callback<Outlet>() {
            @Override
            public void success(Outlet outletUser, Response response) {
                progressBar.setVisibility(View.GONE);
                // Any status other than Constants.STATUS_SUCCESS is treated as an invalid scan.
                if (outletUser.status.equals(Constants.STATUS_SUCCESS)) {
                    isUserShouldEnter = true;
                    refreshGateActionsUI();
                    // A successful status with no outletUser refreshes the footer state but shows
                    // no data and opens nothing; the screen then stays as it is.
                    if (outletUser.outletUser == null)
                        return;
                    setUserData(outletUser);
                    // Verification leads straight into opening the gate for one passenger. Passing
                    // false sends the result to the gate, not to the walking-gate dialog.
                    openGate(qrCode, SharedPreferencesHelper.getGateNumber(),
                            carNumber.getText().toString(), notices.getText().toString(), 1, false);

                } else {
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", OutletScreen.this);
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.scan_error));
                    utils.navigateToScannerAfterTime(OutletScreen.this);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The error sound and the delayed return to the scanner are started before the
                // status code is examined, so they also happen on the 401 path while the token
                // refresh is running.
                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", OutletScreen.this);
                utils.navigateToScannerAfterTime(OutletScreen.this);
                scanResultView.setVisibility(View.VISIBLE);
                scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                scanResult.setText(getString(R.string.scan_error));
                // Clearing this flag makes the refreshGateActionsUI call at the end of this method
                // hide the footer.
                isUserShouldEnter = false;
                progressBar.setVisibility(View.GONE);
                // A 401 refreshes the token and reruns the whole verification with the same code.
                // If the refresh fails, a toast is shown, and the login screen opens 2 seconds
                // later.
                if (ApiErrorHandler.getHttpStatusCode(error, OutletScreen.this, getApplicationContext(), false, false) == 401) {
                    // A successful refresh reruns outletData with the same code, repeating the
                    // progress display and the whole result handling.
                    new Utils(getApplicationContext()).refreshToken(new Callback<User>() {
                        @Override
                        public void success(User user, Response response) {
                            outletData(code);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                            new Utils(getApplicationContext()).navigateToLoginScreenAfterTime();
                        }
                    });
                } else if (ApiErrorHandler.getHttpStatusCode(error, OutletScreen.this, getApplicationContext(), false, false) == 403) {
                    // A 403 body is parsed as APIError, and its message is shown only when it is
                    // longer than one character. An empty body or a null message throws inside the
                    // try block and falls back to the general error dialog.
                    final String errorBody = ApiErrorHandler.errorBody(error);
                    try {
                        final APIError apiError = new Gson().fromJson(errorBody, APIError.class);
                        if (apiError.message.length() > 1) {
                            DialogHelper.showDialog(apiError.message, OutletScreen.this, false, true, false, true);
                        }
                    } catch (Exception e) {
                        DialogHelper.showDialog(getString(R.string.general_error), OutletScreen.this, false, true, false, true);
                    }
                } else if (ApiErrorHandler.getHttpStatusCode(error, OutletScreen.this, getApplicationContext(), false, false) == 404) {
                    // A 404 gets its own not-found message. Every other status shows the general
                    // error.
                    DialogHelper.showDialog(getString(R.string.not_found), OutletScreen.this, false, true, false, true);
                } else {
                    DialogHelper.showDialog(getString(R.string.general_error), OutletScreen.this, false, true, false, true);
                }

                refreshGateActionsUI();
            }
        });
    }


    /**
     * Records the entry on the server for the current invitationId with the given gate, count,
     * remarks and car number. The code argument is not part of the request; it is only passed on
     * when the call is repeated after a token refresh. isWalkingButtonClicked decides whether
     * success drives the gate or just confirms.
     */
    public void openGate(final String code, final String gateNumber, final String carNumber,
                         final String remarks, final int numberOfPassengers, final boolean isWalkingButtonClicked) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so the spinner is safe to show from either caller.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
            }
        });
        GatePass.openGateForOutletUser(invitationId, gateNumber, numberOfPassengers, remarks, carNumber, new Callback<Outlet>() {
            @Override
            public void success(Outlet outletUser, Response response) {
                progressBar.setVisibility(View.GONE);
                if (outletUser.status.equals(Constants.STATUS_SUCCESS)) {
                    progressBar.setVisibility(View.GONE);
                    // For a vehicle entry, remote mode sends the socket signal and schedules the
                    // return itself. Local mode leaves that to openGateCallBack after
                    // GatePassManager finishes.
                    if (!isWalkingButtonClicked) {
                        if (SharedPreferencesHelper.isRemote()) {
                            SocketsManager.sendMessage(gatePassManager.sendSignalToGate("open"));
                            utils.navigateToScannerAfterTime(OutletScreen.this);
                        } else {
                            gatePassManager.onOpenGateClicked();
                        }
                    } else {
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", OutletScreen.this);
                        DialogHelper.showDialog(getString(R.string.scanning_success), OutletScreen.this, false, true, false, false);
                        utils.navigateToScannerAfterTime(OutletScreen.this);
                    }
                } else {
                    // Clearing the flag lets the guard press the big-gate button again after a
                    // rejected entry.
                    isGateOpenRequested = false;
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", OutletScreen.this);
                    DialogHelper.showDialog(getString(R.string.scan_error), OutletScreen.this, false, false, false, true);
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.scan_error));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Cleared before any branching, so the button is usable again even while a token
                // refresh is in progress.
                isGateOpenRequested = false;
                progressBar.setVisibility(View.GONE);
                if (ApiErrorHandler.getHttpStatusCode(error, OutletScreen.this, getApplicationContext(), false, false) == 401) {
                    new Utils(getApplicationContext()).refreshToken(new Callback<User>() {
                        @Override
                        public void success(User user, Response response) {
                            // Repeats with exactly the original arguments, so the retry takes the
                            // same walking or vehicle path.
                            openGate(code, gateNumber, carNumber, remarks, numberOfPassengers, isWalkingButtonClicked);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                            new Utils(getApplicationContext()).navigateToLoginScreenAfterTime();
                        }
                    });
                } else if (ApiErrorHandler.getHttpStatusCode(error, OutletScreen.this, getApplicationContext(), false, false) == 403) {
                    // The 403 branch shows the error banner and then the server's message, with
                    // the same parsing fallback as in outletData.
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.scan_error));
                    final String errorBody = ApiErrorHandler.errorBody(error);
                    try {
                        final APIError apiError = new Gson().fromJson(errorBody, APIError.class);
                        if (apiError.message.length() > 1) {
                            DialogHelper.showDialog(apiError.message, OutletScreen.this, false, true, false, true);
                        }
                    } catch (Exception e) {
                        DialogHelper.showDialog(getString(R.string.general_error), OutletScreen.this, false, false, false, true);
                    }
                } else {
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.scan_error));
                    DialogHelper.showDialog(getString(R.string.scan_error), OutletScreen.this, false, false, false, true);
                }
            }
        });
    }

    /**
     * Invoked by GatePassManager once a local gate open completes. It plays the confirmation
     * sounds, re-enables the big-gate button and schedules the return to the scanner.
     */
    @Override
    public void openGateCallBack() {
        iCommunityGate.getInstance().getSoundManager().correctQRCode(this);
        isGateOpenRequested = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This sound is posted to the UI thread, while correctQRCode above is called
                // directly on the callback's thread.
                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", OutletScreen.this);
            }
        });
        utils.navigateToScannerAfterTime(OutletScreen.this);
    }

    @Override
    public void rejectCallBack() {
        iCommunityGate.getInstance().getSoundManager().wrongQRCode(this);
        isGateRejectedRequested = false;
    }

    private void setGateConnectedRemotelyUI() {
        // The bus reports the remote gate connection. true refreshes the actions. false plays the
        // disconnect sound and hides the footer. Both run on the UI thread.
        // A resume replaces the previous subscription rather than adding one.
        if (disposable != null)
            disposable.dispose();
        // connectionEvent is treated as a boolean connection state from RxBus. Each branch posts
        // its view work to the UI thread because the event may arrive on another thread.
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
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", OutletScreen.this);
                        findViewById(R.id.footer_layout).setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only remote-mode gates report connection state, so the bus subscription is made only
        // then.
        if (SharedPreferencesHelper.isRemote())
            setGateConnectedRemotelyUI();
    }

    @Override
    protected void onDestroy() {
        // Frees the handler resources held by Utils and disposes of the bus subscription, so
        // connection events no longer reach a destroyed activity.
        super.onDestroy();
        utils.releaseHandlerResources();
        if (disposable != null)
            disposable.dispose();
    }
}
