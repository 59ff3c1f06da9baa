package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Plain stand-in for Google Play services' InstanceID (the real one needs the Play services app):
 * it issues one token per install and keeps it in the app's SharedPreferences, so the same token
 * is returned until the app's data is deleted.
 */
public class InstanceID {

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = preferences.getString(key, null);
        if (token == null) {
            // A local random UUID; the real token comes from a server.
            token = UUID.randomUUID().toString();
            preferences.edit().putString(key, token).commit();
        }
        return token;
    }
}
