package com.google.android.gms.gcm;

/**
 * Plain stand-in for Google Play services' GoogleCloudMessaging (the real one needs the Play
 * services app): only the token scope the app asks for.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
