package valtetec.wischual.com.jt.Support;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Reacts to InstanceID token rotation by rerunning registration, so the app receives the new
 * token.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated; starts the registration service again
     * to obtain the new token.
     */
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
