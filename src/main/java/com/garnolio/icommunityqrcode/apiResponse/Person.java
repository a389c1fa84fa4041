package com.garnolio.icommunityqrcode.apiResponse;

/**
 * Invitee or inviter of an invitation, and the owner of an identity.
 */
public class Person {
    public String name;
    public String passType;
    public String image;
}
