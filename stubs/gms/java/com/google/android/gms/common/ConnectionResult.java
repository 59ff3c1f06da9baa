package com.google.android.gms.common;

/**
 * Plain stand-in for Google Play services' ConnectionResult (the real one needs the Play services
 * app): only the status code the app checks.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
