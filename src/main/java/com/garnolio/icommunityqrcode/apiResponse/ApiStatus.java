/*
 * Gson target for the bare status answer of the gate reject and gate password calls.
 */
package com.garnolio.icommunityqrcode.apiResponse;

public class ApiStatus {
    public String status;
}
