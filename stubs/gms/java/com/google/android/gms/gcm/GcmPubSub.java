package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Plain stand-in for Google Play services' GcmPubSub (the real one needs the Play services app):
 * subscribe keeps the topic.
 */
public class GcmPubSub {

    private static GcmPubSub instance;

    private final Set<String> topics = new HashSet<>();

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub();
        }
        return instance;
    }

    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        // Only keeps the topic; the real one calls the server.
        topics.add(topic);
    }
}
