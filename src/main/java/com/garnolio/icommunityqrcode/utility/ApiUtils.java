/*
 * Holds two server calls that recover from expired sessions: on an HTTP 401 each asks Utils to
 * refresh the token and repeats the request. logout revokes the device token, clears the stored
 * session and opens the login screen; rejectGatePass sends a rejection note and returns to the
 * scanner. Callbacks run asynchronously, so code after a request does not wait for its answer.
 */
package com.garnolio.icommunityqrcode.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.activities.LoginScreen;
import com.garnolio.icommunityqrcode.apiResponse.ApiStatus;
import com.garnolio.icommunityqrcode.apiResponse.VerifyCode;
import com.garnolio.icommunityqrcode.apis.AccountSettingsApis;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.models.GatePass;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ApiUtils {

    // logout then navigate to login page; the context may be the application's
    public static void logout(final Context context) {
        // ApiErrorHandler receives null here when logout is called with a non-Activity context.
        final Activity activity = context instanceof Activity ? (Activity) context : null;

        // Offline, nothing is revoked or cleared: only a toast is shown and the session stays
        // stored.
        if (NetworkUtil.checkNetwork(context)) {
            final SharedPreferences myPrefs;
            // The token and email are read into member now, before the preferences are cleared
            // below; the asynchronous revoke and its retry reuse these values.
            final User member = new User();
            member.setPlatform(Constants.ANDROID_PLATFORM);
            member.setDevice_token(SharedPreferencesHelper.getDeviceToken());
            member.setEmail(SharedPreferencesHelper.getUserEmail());
            AccountSettingsApis.revokeToken(member, new Callback<VerifyCode>() {

                @Override
                public void success(VerifyCode verifyCode, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {

                    ApiErrorHandler.getHttpStatusCode(error, activity, context, false, false);
                    // On 401 the token is refreshed and the revoke retried once; if that retry
                    // fails the user is told to log in and sent to the login screen after a delay.
                    if (ApiErrorHandler.getHttpStatusCode(error, activity, context, false, false) == 401) {

                        Utils utils = new Utils(context);
                        utils.refreshToken(new Callback<User>() {

                            @Override
                            public void success(User user, Response response) {

                                AccountSettingsApis.revokeToken(member, new Callback<VerifyCode>() {

                                    @Override
                                    public void success(VerifyCode verifyCode, Response response) {

                                    }

                                    @Override
                                    public void failure(RetrofitError error) {

                                        ApiErrorHandler.getHttpStatusCode(error, activity, context, false, false);
                                        Toast.makeText(context, context.getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                                        utils.navigateToLoginScreenAfterTime();
                                    }
                                });
                            }

                            @Override
                            public void failure(RetrofitError error) {

                                // A failed refresh is only passed to ApiErrorHandler; logout has
                                // already moved on to the login screen.
                                ApiErrorHandler.getHttpStatusCode(error, activity, context, false, false);
                            }
                        });
                    }
                }
            });

            // Runs right after the revoke is queued, without waiting for its result.
            myPrefs = context.getSharedPreferences("UserDataConf", Context.MODE_PRIVATE);
            myPrefs.edit().remove("access_token").apply();
            myPrefs.edit().remove("refresh_token").apply();
            myPrefs.edit().remove("gate_settings").apply();

            myPrefs.edit().remove("user_id").apply();
            myPrefs.edit().remove("community_id").apply();
            myPrefs.edit().remove("comm_settings").apply();
            myPrefs.edit().remove("device_connected").apply();

            myPrefs.edit().remove("gate_settings").apply();
            myPrefs.edit().remove("gate_action").apply();
            myPrefs.edit().remove("email").apply();
            myPrefs.edit().remove("device_token").apply();
            myPrefs.edit().remove("name").apply();
            myPrefs.edit().remove("gate_password").apply();
            myPrefs.edit().remove("gate_connection_settings").apply();
            myPrefs.edit().remove("gate_number").apply();
            myPrefs.edit().remove("gate_type").apply();
            myPrefs.edit().remove("communities").apply();

            myPrefs.edit().apply();

            Intent gotoLogin = new Intent(context, LoginScreen.class);
            // Needed because the context may not be an Activity, and Android requires a new task
            // to start an activity from such a context.
            gotoLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(gotoLogin);
        } else {
            Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }

    // add the rejection reason in the server
    static void rejectGatePass(final String reasons, final String id, final String userType, final PopupWindow popupWindow, final Activity activity, final Context context, final GatePassManager.ICallback callback) {
        final GatePass gatePass = new GatePass();
        gatePass.setId(id);
        gatePass.setNote(reasons);
        gatePass.setUser_type(userType);
        // Fully qualified because the models GatePass class is imported under the same simple
        // name.
        com.garnolio.icommunityqrcode.apis.GatePass.rejectGatePass(gatePass, new Callback<ApiStatus>() {
            @Override
            public void success(ApiStatus apiStatus, Response response) {
                // Only success dismisses the popup; on other failures the scanner screen opens
                // without dismissing it here.
                popupWindow.dismiss();
                callback.rejectCallBack();
                Utils.navigateToScannerScreen(context);
            }

            @Override
            public void failure(RetrofitError error) {
                // Runs before the 401 check, so each failed attempt, including a retried one,
                // calls rejectCallBack.
                callback.rejectCallBack();
                // get unauthorized code 401
                if (ApiErrorHandler.getHttpStatusCode(error, activity, context, false, false) == 401) {
                    final Utils utils = new Utils(context);
                    // tokens expired
                    utils.refreshToken(new Callback<User>() {
                        @Override
                        public void success(User user, Response response) {
                            // Retries with the same arguments; a retry that again gets 401
                            // refreshes again, and a success dismisses the popup and returns to
                            // the scanner.
                            rejectGatePass(reasons, id, userType, popupWindow, activity, context, callback);
                        }

                        @Override
                        public void failure(RetrofitError error) {

                            Toast.makeText(context, context.getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                            utils.navigateToLoginScreenAfterTime();
                        }
                    });
                } else {
                    Utils.navigateToScannerScreen(context);
                }
            }
        });
    }
}
