/*
 * Message-only answer of the verify, forgot password, token revoke and invite details calls.
 */
package com.garnolio.icommunityqrcode.apiResponse;

public class VerifyCode {
    public String message;
}
