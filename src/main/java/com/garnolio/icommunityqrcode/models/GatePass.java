package com.garnolio.icommunityqrcode.models;

/**
 * Body of the gate password check and of a pass rejection.
 */
public class GatePass {
    private String id;
    private String note;
    private String user_type;
    private String password;

    public void setId(String id) {
        this.id = id;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
