/*
 * One entry of the gateInvitations list, with its code, both people and the unit.
 */
package com.garnolio.icommunityqrcode.apiResponse;

public class InvitationItem {
    public String id;
    public String code;
    public Person invitee;
    public Person inviter;
    public String unitName;
    public String unitId;
    public int isUsed;
}
