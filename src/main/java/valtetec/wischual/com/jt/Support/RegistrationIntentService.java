/*
 * Obtains a GCM registration token for the sender id in the app's resources and hands it to the
 * rest of the app as a local PushTokenObtained broadcast with the token in the Token extra. As an
 * IntentService it makes the blocking token request on a worker thread, and the token-refresh
 * listener starts it again whenever the token changes.
 */
package valtetec.wischual.com.jt.Support;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import valtetec.wischual.com.jt.R;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String LOGTAG = RegistrationIntentService.class.getSimpleName();

    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        // The log tag also names the worker thread.
        super(LOGTAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        PreferenceManager.getDefaultSharedPreferences(this);
        try {
            Log.d(LOGTAG, "Start gcm registration");

            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.d(LOGTAG, "GCM Registration Token obtained");

            // Hand the token to the app via a local broadcast
            Intent registrationComplete = new Intent("PushTokenObtained");
            registrationComplete.putExtra("Token", token);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

        } catch (Exception e) {
            // Any failure is only logged, so no broadcast is sent for that attempt.
            Log.d(LOGTAG, "Failed to complete token refresh", e);
        }
    }


    /**
     * Subscribes the token to /topics/ plus each name in TOPICS; a failed subscription stops the
     * loop and surfaces as IOException.
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
