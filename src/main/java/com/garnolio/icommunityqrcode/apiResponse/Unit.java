/*
 * The unit, by name, that an invitation or owner belongs to.
 */
package com.garnolio.icommunityqrcode.apiResponse;

public class Unit {
    public String unitName;
}
