/*
 * Describes the server's endpoints as Retrofit 1 interfaces in three groups: account, code lookup
 * and gate passage. Each void method with a trailing Callback is sent asynchronously; Retrofit
 * builds the request from the annotations and hands the parsed answer or the error to that
 * callback. @Body objects go out as JSON, @FormUrlEncoded methods send their @Field values as a
 * form, and @Path and @Query fill the URL.
 */
package com.garnolio.icommunityqrcode.apis;

import com.garnolio.icommunityqrcode.apiResponse.ApiStatus;
import com.garnolio.icommunityqrcode.apiResponse.BeachGuest;
import com.garnolio.icommunityqrcode.apiResponse.Guest;
import com.garnolio.icommunityqrcode.apiResponse.Invitations;
import com.garnolio.icommunityqrcode.apiResponse.Outlet;
import com.garnolio.icommunityqrcode.apiResponse.Owner;
import com.garnolio.icommunityqrcode.apiResponse.UserData;
import com.garnolio.icommunityqrcode.apiResponse.VerifyCode;
import com.garnolio.icommunityqrcode.models.RefreshToken;
import com.garnolio.icommunityqrcode.models.User;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The community server's REST calls. Every call but login, password reset and token refresh
 * carries the access token in the Authorization header.
 */
public interface ApisInterface {

    interface AccountSettings {
        /**
         * Same path as refreshToken; the server tells the two apart by the body's fields, and here
         * the answer parses as UserData.
         */
        @POST("/oauth/token")
        void login(@Body User user, Callback<UserData> callback);

        @POST("/password/forget")
        void forgetPassword(@Body User user, Callback<VerifyCode> callback);

        /**
         * The header value is sent exactly as given, so any scheme prefix must already be part of
         * the string.
         */
        @POST("/oauth/revoke")
        void revokeToken(@Header("Authorization") String accessToken, @Body User user, Callback<VerifyCode> callback);

        /**
         * The answer parses into User, whose getters give the new access_token and refresh_token.
         */
        @POST("/oauth/token")
        void refreshToken(@Body RefreshToken refreshToken, Callback<User> callback);
    }

    interface Verify {
        /**
         * Sends code as a form field, not as JSON.
         */
        @FormUrlEncoded
        @POST("/verify")
        void verify(@Header("Authorization") String accessToken, @Field("code") String code, Callback<VerifyCode> callback);

        @POST("/invites")
        void sendInviteDetails(@Header("Authorization") String accessToken, @Body User user, Callback<VerifyCode> callback);

        /**
         * {code} is filled from code and URL-encoded; a null code makes Retrofit reject the call,
         * while a null query value leaves that parameter out.
         */
        @GET("/owners/{code}")
        void ownerData(@Header("Authorization") String accessToken, @Path("code") String code, @Query("community_id") String communityId,
                       @Query("timestamp") String timestamp, Callback<Owner> callback);

        /**
         * Like ownerData but without the timestamp.
         */
        @GET("/guests/{code}")
        void guestData(@Header("Authorization") String accessToken, @Path("code") String code, @Query("community_id") String communityId,
                       Callback<Guest> callback);

        /**
         * Scoped by outlet_id rather than community_id.
         */
        @GET("/outlets/{code}")
        void outletData(@Header("Authorization") String accessToken, @Path("code") String code, @Query("outlet_id") String outletId,
                        Callback<Outlet> callback);
    }

    interface GatePass {
        /**
         * Every value is a String, so the caller formats used itself; a null field is left out of
         * the form.
         */
        @FormUrlEncoded
        @POST("/gate/guests")
        void openGateForGuests(@Header("Authorization") String accessToken, @Field("gate_number") String gateNumber, @Field("code") String code,
                               @Field("pass_type") String passType, @Field("remarks") String remarks, @Field("car_number") String carNumber,
                               @Field("used") String used, @Field("community_id") String communityId, Callback<Guest> callback);

        /**
         * The gate goes in a field named gate here, not gate_number.
         */
        @FormUrlEncoded
        @POST("/beach/guests")
        void openBeachForGuests(@Header("Authorization") String accessToken, @Field("code") String code, @Field("pass_type") String passType,
                                @Field("gate") String gate, @Field("community_id") String communityId, Callback<BeachGuest> callback);

        /**
         * number_of_passengers is an int here and a String in openGateForOwners; both reach the
         * server as form text.
         */
        @FormUrlEncoded
        @POST("/gate/outlets")
        void openGateForOutletUsers(@Header("Authorization") String accessToken, @Field("gate_number") String gateNumber, @Field("id") String id,
                                    @Field("number_of_passengers") int numberOfPassengers, @Field("remarks") String remarks,
                                    @Field("car_number") String carNumber, Callback<Outlet> callback);

        /**
         * Ten String arguments in a row: a swapped pair still compiles and sends values under the
         * wrong keys, so callers must keep this order.
         */
        @FormUrlEncoded
        @POST("/gate/owners")
        void openGateForOwners(@Header("Authorization") String accessToken, @Field("gate_number") String gateNumber, @Field("code") String code,
                               @Field("gate_type") String gateType, @Field("user_type") String userType, @Field("pass_type") String passType,
                               @Field("timestamp") String timestamp, @Field("car_number") String carNumber,
                               @Field("number_of_passengers") String numberOfPassengers, @Field("community_id") String communityId,
                               Callback<Owner> callback);

        /**
         * The model is fully qualified because the nested interface GatePass hides the class of
         * the same name inside this file.
         */
        @POST("/gate/reject")
        void rejectGatePass(@Header("Authorization") String accessToken, @Body com.garnolio.icommunityqrcode.models.GatePass gatePass,
                            Callback<ApiStatus> callback);

        @POST("/gate/password")
        void verifyGatePassword(@Header("Authorization") String accessToken, @Body com.garnolio.icommunityqrcode.models.GatePass gatePass,
                                Callback<ApiStatus> callback);

        /**
         * used is sent as the text true or false.
         */
        @GET("/gate/invitations")
        void gateInvitations(@Header("Authorization") String accessToken, @Query("unit") String unit, @Query("used") boolean used,
                             Callback<Invitations> callback);
    }
}
