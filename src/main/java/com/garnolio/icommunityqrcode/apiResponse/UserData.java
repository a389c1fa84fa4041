/*
 * Filled by Gson from the login answer; only the two token fields are renamed, so every other
 * field needs its JSON key to match its name exactly, as member_id and comm_settings do.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Login answer: the session tokens and the gate account's settings.
 */
public class UserData {
    public String message;
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("refresh_token")
    public String refreshToken;
    public String name;
    public String communityId;
    public String member_id;
    public String gatePassword;
    public int comm_settings;
    /**
     * A key missing from the answer leaves isRemote false and gateAction 0.
     */
    public boolean isRemote;
    public int gateAction;
    public String gateType;
    public String appType;
    public ArrayList<String> communities;
}
