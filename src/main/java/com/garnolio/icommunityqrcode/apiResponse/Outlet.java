/*
 * Answer of the outlet lookup and the outlet gate call: a status and the outlet user, with both
 * people, guest count, usage and date.
 */
package com.garnolio.icommunityqrcode.apiResponse;

public class Outlet {
    public String status;
    public OutletUser outletUser;

    public static class OutletUser {
        public Person invitee;
        public Person inviter;
        public int guestsNumber;
        public int numberOfUsage;
        public String invitationDate;
    }
}
