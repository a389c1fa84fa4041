/*
 * Holds a beach owner's picture, unit, id, name, last gate scanned and last check-in, all as
 * strings.
 */
package com.garnolio.icommunityqrcode.apiResponse;

public class BeachOwnerData {
    public String image;
    public Unit unit;
    public BeachOwner beachOwner;

    public static class BeachOwner {
        public String id;
        public String name;
        public String lastGateScanned;
        public String lastCheckIn;
    }
}
