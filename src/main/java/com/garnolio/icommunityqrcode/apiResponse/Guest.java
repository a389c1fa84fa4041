/*
 * Answer of the guest lookup and the guest gate call: a status and the invitation found, with its
 * people, unit, gate and usage.
 */
package com.garnolio.icommunityqrcode.apiResponse;

public class Guest {
    public String status;
    public GuestResult guestResult;

    public static class GuestResult {
        public String id;
        public Person invitee;
        public Person inviter;
        public String unitName;
        public String gateNumber;
        public int usedNumber;
        public String lastDateUsed;
    }
}
