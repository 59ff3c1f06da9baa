package com.google.android.gms.ads;

/**
 * Plain stand-in for Google Play services' AdRequest (the real one needs the Play services app):
 * the Builder builds an empty request.
 */
public final class AdRequest {

    AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
