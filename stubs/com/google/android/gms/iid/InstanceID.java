/*
 * Stand-in for Google Play services' instance ID: hands out a push token of its own, made once per
 * app instance, in place of one registered with Google's push servers.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.util.UUID;

public class InstanceID {

    private static InstanceID instance;
    private final String id = UUID.randomUUID().toString();

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope) throws java.io.IOException {
        return scope + ":" + authorizedEntity + ":" + id;
    }
}
