/*
 * Gson writes it as a request body under its exact field names and reads the token refresh answer
 * into it, where only the two token fields have getters. Unset fields stay null and are left out
 * of the JSON, so one class serves requests that each need a different subset of fields.
 */
package com.garnolio.icommunityqrcode.models;

/**
 * Account request body (login, forgot password, token revoke, invite details) and the token
 * refresh answer.
 */
public class User {
    private String client_id;
    private String password;
    private String username;
    private String grant_type;
    private String device_token;
    private String platform;
    private String email;
    /**
     * Filled only when an answer is parsed; requests leave both tokens null.
     */
    private String access_token;
    private String refresh_token;

    public User() {
    }

    /**
     * The arguments follow the field order; all six are Strings, so two misplaced arguments still
     * compile and fill the wrong fields.
     */
    public User(String client_id, String password, String username, String grant_type, String device_token, String platform) {
        this.client_id = client_id;
        this.password = password;
        this.username = username;
        this.grant_type = grant_type;
        this.device_token = device_token;
        this.platform = platform;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDevice_token(String device_token) {
        this.device_token = device_token;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
