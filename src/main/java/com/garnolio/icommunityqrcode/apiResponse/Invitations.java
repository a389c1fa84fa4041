/*
 * Answer of gateInvitations: a status and the list of invitations.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import java.util.ArrayList;

public class Invitations {
    public String status;
    public ArrayList<InvitationItem> invitations;
}
