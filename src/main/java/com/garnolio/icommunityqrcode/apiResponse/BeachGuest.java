/*
 * Gson target for the beach gate answer: a message and the invitation, with its unit and one item
 * per invitee.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import java.util.List;

public class BeachGuest {
    public String message;
    public BeachInvitation beachInvitation;

    public static class BeachInvitation {
        public String invitationId;
        public Unit unit;
        public List<BeachInvitationItem> beachInvitationItems;
    }

    public static class BeachInvitationItem {
        public Person invitee;
        public Person inviter;
        /**
         * Each item also names its inviter and how often it was used.
         */
        public int numberOfUsage;
    }
}
