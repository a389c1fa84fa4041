/*
 * JSON body of refreshToken; Gson writes the private fields under their exact snake_case names, so
 * renaming a field renames its key in the request.
 */
package com.garnolio.icommunityqrcode.models;

/**
 * Body of the token refresh request.
 */
public class RefreshToken {
    /**
     * Only setters exist: a field left unset stays null, and Gson leaves it out of the JSON.
     */
    private String client_id;
    private String client_secret;
    private String grant_type;
    private String refresh_token;
    private String device_token;
    private String platform;

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public void setClient_secret(String client_secret) {
        this.client_secret = client_secret;
    }

    public void setGrant_type(String grant_type) {
        this.grant_type = grant_type;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public void setDevice_token(String device_token) {
        this.device_token = device_token;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
