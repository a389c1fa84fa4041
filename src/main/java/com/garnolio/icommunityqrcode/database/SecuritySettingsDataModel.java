/*
 * Plain holder for one settings-table row: an int id plus car number, date, inviter and invitee,
 * all kept as given with no checks.
 */
package com.garnolio.icommunityqrcode.database;

/**
 * One row of the "settings" table.
 */
public class SecuritySettingsDataModel {

    private int id;
    private String carNumber;
    private String date;
    private String inviter;
    private String invitee;

    /**
     * Empty constructor for building a row field by field through the setters.
     */
    public SecuritySettingsDataModel() {
    }

    /**
     * date is kept as a string in whatever form the row stores; nothing here parses it.
     */
    public SecuritySettingsDataModel(int id, String carNumber, String date, String inviter, String invitee) {
        this.id = id;
        this.carNumber = carNumber;
        this.date = date;
        this.inviter = inviter;
        this.invitee = invitee;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getInviter() {
        return inviter;
    }

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    public String getInvitee() {
        return invitee;
    }

    public void setInvitee(String invitee) {
        this.invitee = invitee;
    }
}
