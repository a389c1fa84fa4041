/*
 * Gathers helpers for the gate app's screens: email validation, storing the login response, token
 * refresh, navigation between the scanner and result screens, and a logout flow guarded by
 * dialogs. Stored values go through the static SharedPreferencesHelper methods, so that helper
 * must be initialized first. navigateToScanResultScreen routes scanned text to an outlet, owner,
 * guest or error screen. Delayed navigation keeps its Handler on the instance, and
 * releaseHandlerResources later works on that Handler. Logout is reached either after a failed
 * token refresh or after two confirmation dialogs and a username check.
 */
package com.garnolio.icommunityqrcode.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.activities.GuestScreen;
import com.garnolio.icommunityqrcode.activities.LauncherScreen;
import com.garnolio.icommunityqrcode.activities.OutletScreen;
import com.garnolio.icommunityqrcode.activities.OwnerScreen;
import com.garnolio.icommunityqrcode.activities.ScannerScreen;
import com.garnolio.icommunityqrcode.activities.ScanningErrorScreen;
import com.garnolio.icommunityqrcode.apiResponse.QRData;
import com.garnolio.icommunityqrcode.apiResponse.UserData;
import com.garnolio.icommunityqrcode.apis.AccountSettingsApis;
import com.garnolio.icommunityqrcode.cipher.CipherDecryption;
import com.garnolio.icommunityqrcode.models.RefreshToken;
import com.garnolio.icommunityqrcode.models.User;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 Utils is a helper class that handles some util functions.
 */

public class Utils{

    /**
     * Used for toasts and string lookups in the instance methods.
     */
    private Context context;
   /**
    * Set by navigateToScannerAfterTime and read by releaseHandlerResources; each scheduling call
    * replaces it, so only the latest Handler is reachable.
    */
   Handler handler;

    public Utils(Context context){
        this.context = context;
    }

    /**
     Check if the entered email is valid or not
     @return - return isValid variable equal true if the entered email is valid, else it will return isValid variable equal false.
    */
    public boolean isEmailValid(String email){

        boolean isValid = false;

        if (Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches())isValid= true;
        else Toast.makeText(context, context.getString(R.string.valid_email), Toast.LENGTH_SHORT).show();

        return isValid;

    }

    /*
    This method is to make user log out of the app.
     */
    public void navigateToLoginScreen(){
        ApiUtils.logout(context);
    }

    /**
     * Logs out 2000 ms later on the main thread, so that a toast shown just before is seen first.
     */
    public void navigateToLoginScreenAfterTime(){
        new Handler(Looper.getMainLooper()).postDelayed(this::navigateToLoginScreen, 2000);
    }

    /**
     * Writes each field of the login response to preferences; the gate number is saved from
     * data.name, the same value stored as the username.
     */
    public void saveUserData(UserData data, String email){
        try {

            SharedPreferencesHelper.saveUsername(data.name);
            SharedPreferencesHelper.saveUserAccessToken(data.accessToken);
            SharedPreferencesHelper.saveRefreshToken(data.refreshToken);
            SharedPreferencesHelper.saveUserEmail(email);
            //save community id in shared preferences
            SharedPreferencesHelper.saveCommunityId(data.communityId);

            //Save user Id in shared preferences
            SharedPreferencesHelper.saveUserId(data.member_id);

            //save gate password in shared preferences
            SharedPreferencesHelper.saveGatePassword(data.gatePassword);

            //save gate settings
            SharedPreferencesHelper.saveGateSettings(data.comm_settings);

            //Save gate name
            SharedPreferencesHelper.saveGateNumber(data.name);

            //set if gate is remote
            SharedPreferencesHelper.setRemoteConnection(data.isRemote);

            //set the gate action
            SharedPreferencesHelper.saveGateAction(data.gateAction);

            //set gate type
            SharedPreferencesHelper.saveGateType(data.gateType);

            //set app type
            SharedPreferencesHelper.saveAppType(data.appType);

            // A null list leaves the previously stored communities untouched.
            if (data.communities!=null){
                SharedPreferencesHelper.saveCommunitiesArray(data.communities);
            }


        }catch (Exception e){
            // An exception stops the remaining saves, while values already applied stay stored; a
            // null data object ends up here at the first save.
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.general_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the refresh request from the stored refresh and device tokens. On success the new
     * tokens are stored before the caller retries.
     */
    public void refreshToken(final Callback<User> callback){

        RefreshToken refreshToken = new RefreshToken();
        refreshToken.setClient_id("YOUR_CLIENT_ID");
        refreshToken.setClient_secret("YOUR_CLIENT_SECRET");
        refreshToken.setGrant_type(Constants.REFRESH_TOKEN);
        refreshToken.setRefresh_token(SharedPreferencesHelper.getRefreshToken());
        refreshToken.setDevice_token(SharedPreferencesHelper.getDeviceToken());
        refreshToken.setPlatform(Constants.ANDROID_PLATFORM);

        AccountSettingsApis.refreshToken(refreshToken, new Callback<User>(){

            @Override
            public void success(User user, Response response) {
                SharedPreferencesHelper.saveUserAccessToken(user.getAccess_token());
                SharedPreferencesHelper.saveRefreshToken(user.getRefresh_token());
                callback.success(user, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // The caller's failure handler runs first, then the toast, then logout 2000 ms
                // later on the main thread.
                callback.failure(error);
                Toast.makeText(context, context.getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                navigateToLoginScreenAfterTime();
            }
        });
    }

    /**
     * NEW_TASK lets a non-Activity context start the screen, and CLEAR_TOP reuses an existing
     * ScannerScreen in the task and closes the screens above it.
     */
    public static void navigateToScannerScreen(Context context){
        Intent scanningResultPage = new Intent(context, ScannerScreen.class);
        scanningResultPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(scanningResultPage);
    }

    /**
     * Uses the same flags as the scanner navigation, applied to the launcher.
     */
    public static void navigateToLauncherScreen(Context context){
        Intent i = new Intent(context, LauncherScreen.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    public void navigateToScannerAfterTime(Activity activity) {


        // The Handler is created on the UI thread, so its no-argument constructor binds it to the
        // main looper. postDelayed reads the integer resource as milliseconds.
        activity.runOnUiThread(() -> {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigateToScannerScreen(activity);
                }
            }, activity.getResources().getInteger(R.integer.number_of_seconds_before_scanning));
        });
    }

    /**
     * Does nothing when no delayed navigation was ever scheduled on this instance.
     */
    public void releaseHandlerResources() {
        if (handler == null) {
            return;
        }
        // Drops pending messages whose what code is 0 and queues a fresh empty what-0 message 2000
        // ms later.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 2000);

    }

    /**
     * Opens the system Bluetooth settings screen with a plain intent and no extra flags.
     */
    static void navigateToBluetoothSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        context.startActivity(intent);
    }

    public static void navigateToScanResultScreen(String qrText, Context context){

        // Without a network the error dialog is shown and the method returns, even when the text
        // is null.
        if(!NetworkUtil.checkNetwork(context)) {
            if (!NetworkUtil.checkNetwork(context)) {
                DialogHelper.showDialog(context.getString(R.string.network_error), context, false, false, false, true);
            }
            return;}
        // A null result opens no screen.
        if (qrText==null)return;

        Intent intent;

        // Text containing Constants.USER_TYPE is parsed as QRData; text that isn't JSON is ignored
        // like null text. Type "6" opens OutletScreen. A timestamp or type "8" opens OwnerScreen.
        // Any other parsed code, one without a type too, opens the error screen with the
        // no-timestamp message. Text without USER_TYPE opens GuestScreen.
        if (qrText.contains(Constants.USER_TYPE)) {
            QRData qrData;
            try {
                qrData = new GsonBuilder().create().fromJson(qrText, QRData.class);
            } catch (JsonSyntaxException e) {
                return;
            }

            if ("6".equals(qrData.userType))intent = new Intent(context, OutletScreen.class);
            else if (qrData.timestamp != null || "8".equals(qrData.userType)) {
                intent = new Intent(context, OwnerScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent = new Intent(context, ScanningErrorScreen.class);
                intent.putExtra("should show error message title", context.getString(R.string.scanner_code_with_no_timestamp_error_title));
                intent.putExtra("should show error message", context.getString(R.string.scanner_code_with_no_timestamp_error_body));
            }

        }else {
            intent = new Intent(context, GuestScreen.class);
            intent.putExtra("user_type", "guest user");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Every route carries the raw scanned text under "scanResult".
        intent.putExtra("scanResult", qrText);
        // Added on all routes, so CLEAR_TOP also ends up on the outlet and error screens, and
        // NEW_TASK allows a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Returns true only when the content decrypts and its text, after UTF-8 decoding and removal
     * of every backslash, parses as a JSON object. Removing backslashes turns escaped quotes back
     * into plain ones, so {\"a\":1} becomes {"a":1}. Any exception from decryption or parsing
     * yields false.
     */
    public static boolean isJsonContent(String content) {
        try{
            new JSONObject(new String(new CipherDecryption().decrypt(content), "UTF-8").replace("\\", ""));
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * First of three steps: this dialog, then a second confirmation, then the username check; "No"
     * at either dialog only dismisses it. setCancelable(false) stops back presses and outside taps
     * from closing it.
     */
    public static void showLogoutAlertDialog(Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.logout_dialog_title))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.logout_dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        showLogoutConfirmationAlertDialog(activity);
                    }
                })
                .setNegativeButton(activity.getString(R.string.logout_dialog_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private static void showLogoutConfirmationAlertDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.logout_confirmation_title))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.logout_dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        showUserNameVerificationAlertDialog(activity);
                    }
                })
                .setNegativeButton(activity.getString(R.string.logout_dialog_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The typed name must match the stored username before logout runs.
     */
    public static void showUserNameVerificationAlertDialog(Activity activity){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alert_dialog_custom_ui, null);
        dialogBuilder.setView(dialogView);

        Button submit_btn = (Button) dialogView.findViewById(R.id.submit);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.alert_cancel_btn);
        EditText userName = (EditText) dialogView.findViewById(R.id.userName);

        submit_btn.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {

                                               // Empty input is ignored without any message.
                                               if (userName.getText().toString().isEmpty())return;

                                               // Whitespace is removed and letters are lowercased
                                               // on both sides, so "Gate One" matches "gateone".
                                               if (userName.getText().toString().replaceAll("\\s","")
                                                       .toLowerCase().equals(SharedPreferencesHelper.getUserName().replaceAll("\\s", "").toLowerCase())) {
                                                   ApiUtils.logout(activity);
                                               } else {
                                                   Toast.makeText(activity, activity.getString(R.string.logout_username_error), Toast.LENGTH_LONG).show();
                                               }
                                           }
                                       }
        );

        // The message is formatted with the stored email.
        dialogBuilder.setMessage(activity.getString(R.string.username_verification_dialog_message, SharedPreferencesHelper.getUserEmail())).setCancelable(false);
        AlertDialog alertDialog = dialogBuilder.create();

        // Cancel closes the dialog through cancel(), which still works although
        // setCancelable(false) blocks back presses and outside taps.
        cancelBtn.setOnClickListener(v -> alertDialog.cancel());

        alertDialog.show();
    }

    public static boolean isCommunityIdExists(String communityId){
        // String.split drops trailing empty strings, so the stored "a,b," yields ["a", "b"].
        String[] alreadyExistingCommunities = SharedPreferencesHelper.getCommunities().split(",");

        for (String id : alreadyExistingCommunities) {
            // Matching is exact and case-sensitive, and a null id never matches because
            // equals(null) is false.
            if (id.equals(communityId)) {
                return true;
            }
        }

        return false;
    }
}
