/*
 * Turns each incoming GCM push into a system notification that opens MainActivity.
 * onMessageReceived reads the text, title and optional picture address from the message bundle,
 * parses the JSON in the custom field to find which screen a tap should open, fetches the picture
 * if there is one, and passes all of it to sendNotification, which packs the choice into intent
 * extras.
 */
package valtetec.wischual.com.jt.Support;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.squareup.picasso.Picasso;

import valtetec.wischual.com.jt.MainActivity;
import valtetec.wischual.com.jt.R;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String LOGTAG = MyGcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Expected to hold JSON with an object under key a that carries action and object_id; a
        // missing value makes the parse below throw, and the push then opens no particular screen.
        String custom = data.getString("custom");

        // Defaults used when the bundle lacks alert or title keys; the icon stays null unless
        // bicon is present.
        String message = "";
        String title = "Lumora";
        String icon = null;

        for (String key : data.keySet()) {
           Object value = data.get(key);

            if (key.equals("alert")){
                message = (String) value;
            }

            if (key.equals("title")){
                title = (String) value;
            }

            if (key.equals("bicon")){
                icon = (String) value;
            }

            // Every key is logged with its value and runtime type, including keys not used here.
            Log.d(LOGTAG, String.format("PUSH LOG: %s %s (%s)", key,
                    value.toString(), value.getClass().getName()));
        }

        String openCompanyId = null;
        String openProductId = null;
        String openStackId = null;
        boolean openPromos = false;
        boolean openBasket = false;
        try {
            // Throws JSONException when custom is not an object or has no a object; then all
            // targets below keep their defaults.
            JSONObject jo = new JSONObject(custom).getJSONObject("a");

            if (jo.has("action")){
                String action =jo.getString("action");

                String objectId = null;
                if (jo.has("object_id")){
                    objectId = jo.getString("object_id");
                }

                // Example: {"a":{"action":"open_product","object_id":"42"}} sets openProductId to
                // 42. Unknown actions leave all targets unset, and an action without object_id
                // yields a null id.
                if (action.equals("open_product")) {
                    openProductId = objectId;
                }else if (action.equals("open_company")){
                    openCompanyId = objectId;
                }else if (action.equals("open_stack")){
                    openStackId = objectId;
                }else if (action.equals("show_promos")){
                    openPromos = true;
                }else if (action.equals("show_basket")){
                    openBasket = true;
                }
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        if (icon != null){
            try {
                // Picasso's get() loads synchronously, which is allowed here because GCM delivers
                // on a background thread. If the download fails, the text notification is shown.
                Bitmap bitmap = Picasso.with(this).load(icon).get();
                sendNotification(title, message, openProductId, openCompanyId, openStackId, bitmap, openPromos, openBasket);
            } catch (IOException e) {
                e.printStackTrace();
                sendNotification(title, message, openProductId, openCompanyId, openStackId, null, openPromos, openBasket);
            }
        }else{
            sendNotification(title, message, openProductId, openCompanyId, openStackId, null, openPromos, openBasket);
        }
    }

    /**
     * Builds the tap intent and shows the notification, with the picture as large icon and big
     * picture when one was fetched, or as an auto-cancelling big-text notification with the
     * default sound otherwise.
     */
    private void sendNotification(String title, String message, String openProductId,
                                  String openCompanyId, String openStackId,
                                  Bitmap icon, boolean openPromos, boolean openBasket) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Each notification gets a unique data URI from the uptime clock, so PendingIntent does
        // not match an earlier pending intent, which compares data but not extras, and each tap
        // delivers its own extras.
        intent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
        intent.putExtra("PushMessage",message);
        if (openCompanyId != null) {
            intent.putExtra("PushOpenCompanyID", openCompanyId);
        }
        if (openProductId != null) {
            intent.putExtra("PushOpenProductID", openProductId);
        }
        if (openStackId != null){
            intent.putExtra("PushOpenStackID", openStackId);
        }
        if (openPromos){
            // Promos and basket requests carry an empty string as value, so the key alone marks
            // them.
            intent.putExtra("PushOpenPromos", "");
        }
        if (openBasket){
            intent.putExtra("PushOpenBasket", "");
        }

        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;

        if (icon != null){
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.app_icon)
                    .setLargeIcon(icon)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(icon)
                            .setSummaryText(message))
                    .setContentIntent(pendingIntent);
        }else{
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message)
                            .setBigContentTitle(title))
                    .setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed notification id of 0 means each new push replaces the previous notification
        // rather than stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
