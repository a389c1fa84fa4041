/*
 * Static wrappers that build a Retrofit AccountSettings service on each call and pass the request
 * model on with an asynchronous callback. Results arrive through the callback, not as return
 * values. Only revokeToken also sends the saved access token.
 */
package com.garnolio.icommunityqrcode.apis;

import com.garnolio.icommunityqrcode.apiResponse.UserData;
import com.garnolio.icommunityqrcode.apiResponse.VerifyCode;
import com.garnolio.icommunityqrcode.models.RefreshToken;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.RetrofitHandler;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import retrofit.Callback;

public class AccountSettingsApis {
    public static void login(User user, Callback<UserData> callback){
        // login, revokeToken and refreshToken are built by createAuthService, but forgetPassword is
        // built by createService. Keep each call on the factory it uses.
        ApisInterface.AccountSettings service = RetrofitHandler.createAuthService(ApisInterface.AccountSettings.class);
        service.login(user, callback);
    }

    public static void forgetPassword(User user, Callback<VerifyCode> callback){
        ApisInterface.AccountSettings service = RetrofitHandler.createService(ApisInterface.AccountSettings.class);
        service.forgetPassword(user, callback);
    }

    public static void revokeToken(User user, Callback<VerifyCode> callback){
        ApisInterface.AccountSettings service = RetrofitHandler.createAuthService(ApisInterface.AccountSettings.class);
        // The access token is read from SharedPreferencesHelper when this runs, so a token must
        // already be saved for the revoke request to carry one.
        service.revokeToken(SharedPreferencesHelper.getUserAccessToken(), user, callback);
    }

    public static void refreshToken(RefreshToken refreshToken, Callback<User> callback){
        ApisInterface.AccountSettings service = RetrofitHandler.createAuthService(ApisInterface.AccountSettings.class);
        // Posts the RefreshToken model and delivers a User to the callback.
        service.refreshToken(refreshToken, callback);
    }
}
