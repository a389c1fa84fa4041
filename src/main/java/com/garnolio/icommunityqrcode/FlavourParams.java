/*
 * Holds fixed boolean switches for this build variant; all five are true except the one that hides
 * notifications.
 */
package com.garnolio.icommunityqrcode;

public class FlavourParams {
    public static final boolean SHOULD_SEARCH_COMMUNITY_ARRAY_OWNER = true;
    public static final boolean SHOULD_SEARCH_COMMUNITY_ARRAY_GUEST = true;
    public static final boolean SHOULD_CONNECT_TO_MICRO_CONTROLLER_HOTSPOT = true;
    public static final boolean IS_GATE = true;
    public static final boolean SHOULD_HIDE_NOTIFICATIONS = false;
}
