/*
 * Answer of the owner lookup and the owner gate call: a status and the owner's identity id,
 * person, unit, last gate and check-in.
 */
package com.garnolio.icommunityqrcode.apiResponse;

public class Owner {
    public String status;
    public OwnerResult ownerResult;

    public static class OwnerResult {
        public String identityId;
        public Person user;
        public Unit unit;
        public String lastGateScanned;
        public String lastCheckIn;
    }
}
