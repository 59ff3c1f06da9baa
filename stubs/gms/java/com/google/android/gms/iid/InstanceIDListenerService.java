package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plain stand-in for Google Play services' InstanceIDListenerService (the real one needs the Play
 * services app): a Service whose onTokenRefresh() the push host calls; subclasses override it.
 */
public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
