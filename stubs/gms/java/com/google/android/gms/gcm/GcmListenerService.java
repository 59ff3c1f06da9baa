package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Plain stand-in for Google Play services' GcmListenerService (the real one needs the Play services
 * app): a Service whose onMessageReceived(from, data) the push host calls; subclasses override it.
 */
public class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
