/*
 * Static wrappers over ApisInterface.Verify that check a scanned code, send invite details, and
 * look up owner, guest or outlet data for a unit. Each builds a service with createService, passes
 * the saved access token first and returns its result asynchronously through the callback.
 */
package com.garnolio.icommunityqrcode.apis;

import com.garnolio.icommunityqrcode.apiResponse.Guest;
import com.garnolio.icommunityqrcode.apiResponse.Outlet;
import com.garnolio.icommunityqrcode.apiResponse.Owner;
import com.garnolio.icommunityqrcode.apiResponse.VerifyCode;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.RetrofitHandler;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import retrofit.Callback;

public class VerifyQR {
    public static void verifyCode(String code, Callback<VerifyCode> callback){
        ApisInterface.Verify service = RetrofitHandler.createService(ApisInterface.Verify.class);
        service.verify(SharedPreferencesHelper.getUserAccessToken(), code, callback);
    }
    /**
     * Sends the User model and expects a VerifyCode response, the same type returned by
     * verifyCode.
     */
    public static void sendInviteDetails(User user, Callback<VerifyCode> callback){
        ApisInterface.Verify service = RetrofitHandler.createService(ApisInterface.Verify.class);
        service.sendInviteDetails(SharedPreferencesHelper.getUserAccessToken(), user, callback);
    }
    public static void ownerData(String unitId, String gate, String communityId, Callback<Owner> callback){
        ApisInterface.Verify service = RetrofitHandler.createService(ApisInterface.Verify.class);
        // The service takes communityId before gate, the reverse of this method's parameter order,
        // so swapping them here would send each value in the other's place.
        service.ownerData(SharedPreferencesHelper.getUserAccessToken(), unitId, communityId, gate,callback);
    }
    public static void guestData(String unitId, String communityId, Callback<Guest> callback){
        ApisInterface.Verify service = RetrofitHandler.createService(ApisInterface.Verify.class);
        service.guestData(SharedPreferencesHelper.getUserAccessToken(), unitId, communityId, callback);
    }
    /**
     * Outlet lookups send no community id, only the unit and the outlet type string.
     */
    public static void outletData(String unitId, String outletType, Callback<Outlet> callback){
        ApisInterface.Verify service = RetrofitHandler.createService(ApisInterface.Verify.class);
        service.outletData(SharedPreferencesHelper.getUserAccessToken(), unitId, outletType, callback);
    }
}
