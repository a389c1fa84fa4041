package com.garnolio.icommunityqrcode.models;

/**
 * Error body the server sends with a refused request.
 */
public class APIError {
    public String message;
}
