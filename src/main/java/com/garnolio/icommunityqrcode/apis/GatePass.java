/*
 * Static wrappers over ApisInterface.GatePass for opening gates for guests, beach guests, outlet
 * users and owners, for rejecting or verifying a gate pass, and for listing a unit's invitations.
 * Each method builds a service with createService and puts the saved access token first. All
 * results come back through Retrofit callbacks.
 */
package com.garnolio.icommunityqrcode.apis;

import com.garnolio.icommunityqrcode.apiResponse.ApiStatus;
import com.garnolio.icommunityqrcode.apiResponse.BeachGuest;
import com.garnolio.icommunityqrcode.apiResponse.Guest;
import com.garnolio.icommunityqrcode.apiResponse.Invitations;
import com.garnolio.icommunityqrcode.apiResponse.Outlet;
import com.garnolio.icommunityqrcode.apiResponse.Owner;
import com.garnolio.icommunityqrcode.retrofit.RetrofitHandler;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import retrofit.Callback;

public class GatePass {
    public static void openGateForGuests(String invitationId, String gateNumber, String passType, String remarks, String carNumber,
                                      String used, String communityId, Callback<Guest> callback){
        ApisInterface.GatePass service = RetrofitHandler.createService(ApisInterface.GatePass.class);
        // The service takes gateNumber before invitationId, the reverse of this method's
        // parameters, so keep the mapping when adding arguments.
        service.openGateForGuests(SharedPreferencesHelper.getUserAccessToken(), gateNumber, invitationId, passType, remarks, carNumber, used, communityId, callback);
    }

    public static void openBeachForGuests(String invitationCode,String passType, String gate, Callback<BeachGuest> callback){
        ApisInterface.GatePass service = RetrofitHandler.createService(ApisInterface.GatePass.class);
        // The community id comes from saved preferences here, while openGateForGuests and
        // openGateForOwners receive it from the caller.
        service.openBeachForGuests(SharedPreferencesHelper.getUserAccessToken(), invitationCode, passType, gate, SharedPreferencesHelper.getCommunityId(), callback);
    }

    public static void openGateForOutletUser(String ownerId, String gateNumber, int remarksKey, String remarks, String carNumber, Callback<Outlet> callback){
        ApisInterface.GatePass service = RetrofitHandler.createService(ApisInterface.GatePass.class);
        // An int remarksKey travels beside the free-text remarks, with gateNumber placed ahead of
        // ownerId.
        service.openGateForOutletUsers(SharedPreferencesHelper.getUserAccessToken(), gateNumber, ownerId, remarksKey, remarks, carNumber, callback);
    }

    public static void openGateForOwners(String ownerId, String gateNumber, String tag, String usedFor, String passType, String remarks, String carNumber,
                                         String numberOfPassenger, String communityId, Callback<Owner> callback){
        ApisInterface.GatePass service = RetrofitHandler.createService(ApisInterface.GatePass.class);
        // Again gateNumber comes before ownerId, and the remaining nine values follow in the order
        // the service declares them.
        service.openGateForOwners(SharedPreferencesHelper.getUserAccessToken(), gateNumber, ownerId, tag, usedFor, passType, remarks, carNumber, numberOfPassenger, communityId, callback);
    }

    /**
     * The model type is fully qualified because this class's own name, GatePass, hides the
     * imported model name.
     */
    public static void rejectGatePass(com.garnolio.icommunityqrcode.models.GatePass gatePassDTO, Callback<ApiStatus> callback){
        ApisInterface.GatePass service = RetrofitHandler.createService(ApisInterface.GatePass.class);
        service.rejectGatePass(SharedPreferencesHelper.getUserAccessToken(), gatePassDTO, callback);
    }
    public static void verifyGatePassword(com.garnolio.icommunityqrcode.models.GatePass gatePassDTO, Callback<ApiStatus> callback){
        ApisInterface.GatePass service = RetrofitHandler.createService(ApisInterface.GatePass.class);
        service.verifyGatePassword(SharedPreferencesHelper.getUserAccessToken(), gatePassDTO, callback);
    }

    /**
     * isUsed is forwarded unchanged as a boolean filter alongside the unit number.
     */
    public static void gateInvitations(String unitNumber, boolean isUsed, Callback<Invitations> callback){
        ApisInterface.GatePass service = RetrofitHandler.createService(ApisInterface.GatePass.class);
        service.gateInvitations(SharedPreferencesHelper.getUserAccessToken(),unitNumber, isUsed, callback);
    }

}
