/*
 * Turns Firebase Cloud Messaging data payloads into system notifications and keeps the device
 * token in step with the server. onMessageReceived copies the arn, url, item_type and category
 * keys into the shared DataManager. It handles a fob-id update without showing anything, and
 * otherwise passes the fields to sendNotification, which builds an intent carrying them as extras
 * and posts a high-priority notification. onNewToken stores a refreshed token in UserPreferences
 * and enqueues UpdateDeviceTokenService to send it. The preferences field is assigned in
 * onMessageReceived, so onNewToken fetches it itself when no message has arrived yet.
 */
package com.quadazo.pecansquarelifeapp.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.activity.SplashActivity;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.nordic.BLEUtils;
import com.quadazo.pecansquarelifeapp.utils.DataManager;

import org.json.JSONArray;
import org.json.JSONException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMessagingServic";
    private NotificationManager notificationManager;
    UserPreferences preferences;
    /**
     * Serves as both the notification id and its group key; sendNotification sets it again from
     * the clock on every call.
     */
    private int count = 0;
    DataManager dataManager = null;


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        BLEUtils.showLog(remoteMessage.toString());
        BLEUtils.showLog(remoteMessage.getData().toString());


        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        preferences = UserPreferences.getInstance();
        dataManager = DataManager.getInstance();

        // Runs before the setters below, which then store only the keys present in this message.
        dataManager.clearValues();


        // Only data-payload messages lead anywhere; a message whose data map is empty is logged
        // and goes no further.
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {

            String arn = "", category = "", message = "", url = "", itemType = "";
            if (remoteMessage.getData().containsKey("arn")) {
                arn = remoteMessage.getData().get("arn");
                dataManager.setArn(arn);

            }

            if (remoteMessage.getData().containsKey("url")) {
                url = remoteMessage.getData().get("url");
                dataManager.setUrl(url);
            }

            if (remoteMessage.getData().containsKey("item_type")) {
                itemType = remoteMessage.getData().get("item_type");
                dataManager.setItemType(itemType);
            }

            if (remoteMessage.getData().containsKey("category")) {
                category = remoteMessage.getData().get("category");
                dataManager.setCategory(category);

            }
            if (remoteMessage.getData().containsKey("body"))
                message = remoteMessage.getData().get("body");


            // A message with a category and a fob_ids key never shows a notification, because it
            // returns here whatever the category is. Only ROLE_FOB_IDS_UPDATED (in any letter
            // case) stores a value: the first element of the JSON array, so ["A1","B2"] stores
            // "A1". An empty array or text that does not parse throws JSONException, which is
            // caught and leaves the stored fob id unchanged.
            if (!TextUtils.isEmpty(category) &&
                    remoteMessage.getData().containsKey("fob_ids")) {
                if (category.equalsIgnoreCase("ROLE_FOB_IDS_UPDATED")) {
                    try {
                        JSONArray fobIds = new JSONArray(remoteMessage.getData().get("fob_ids"));
                        preferences.setFobID(fobIds.get(0).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }


            // A key can be present with a null value; TextUtils.isEmpty treats null as empty, so
            // each argument passed on is a non-null string, "" when the field is missing.
            String message_str = !TextUtils.isEmpty(message) ? message : "";
            String category_str = !TextUtils.isEmpty(category) ? category : "";
            String arn_str = !TextUtils.isEmpty(arn) ? arn : "";
            String url_str = !TextUtils.isEmpty(url) ? url : "";
            String item_type_str = !TextUtils.isEmpty(itemType) ? itemType : "";
            sendNotification(message_str, category_str, arn_str, url_str, item_type_str);
        }


    }

    private void sendNotification(final String message, final String category,
                                  final String arn, final String url,
                                  final String itemType) {


        // Buzzes for 500 ms as soon as a notification is being built, apart from the vibrate
        // pattern set on the notification itself.
        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(500);


        Class<?> activityClass;
        // A non-empty user token makes a tap open MainActivity; an empty or missing one opens
        // SplashActivity instead.
        if (!TextUtils.isEmpty(preferences.getUserToken()))
            activityClass = MainActivity.class;
        else activityClass = SplashActivity.class;


        Intent intent = new Intent(this, activityClass);
        // Extras are added only for non-empty fields, so the opened activity finds a key absent
        // rather than set to "".
        if (category != null && !TextUtils.isEmpty(category))
            intent.putExtra("category", category);
        if (arn != null && !TextUtils.isEmpty(arn))
            intent.putExtra("arn", arn);

        if (itemType != null && !TextUtils.isEmpty(itemType))
            intent.putExtra("itemType", itemType);

        if (url != null && !TextUtils.isEmpty(url))
            intent.putExtra("url", url);

        // PendingIntents are matched with Intent.filterEquals, which compares the action but not
        // the extras. With request code 0 and FLAG_UPDATE_CURRENT, a fixed action would make every
        // notification share one PendingIntent whose extras the newest message overwrites.
        intent.setAction(Long.toString(System.currentTimeMillis())); // ONLY FOR DIFFERENT PENDINGINTENT REQUEST
        // The int cast keeps only the low 32 bits of the millisecond clock, so the value can be
        // negative. Messages handled in different milliseconds get different ids and groups, so a
        // new notification does not replace the previous one.
        count = (int) System.currentTimeMillis() + 1;

        // If the chosen activity is already in the task, the activities above it are cleared
        // before it comes to the front with this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        /*
         * From API level 31 a PendingIntent must declare its mutability,
         * so FLAG_IMMUTABLE is added there.
         */
        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String channelName = getString(R.string.app_name);
        String channelId = "my_channel_01";

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentText(message)
                        .setChannelId(channelId)
                        .setGroup(count + "")
                        .setLights(Color.GREEN, 500, 500)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setVibrate(new long[]{500, 500})
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent);

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(message);
        mBuilder.setStyle(bigText);
        // From API 26 a notification on a channel that does not exist is not shown, so the channel
        // is created before notify. Creating an id that already exists does not reset the
        // importance the user may have changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        notificationManager.notify(count, mBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e(TAG, "NEW TOKEN-->" + token);

        if (preferences == null)
            preferences = UserPreferences.getInstance();

        preferences.setDeviceToken(token);

        if (!TextUtils.isEmpty(token)) {
            UpdateDeviceTokenService.enqueueWork(this, UpdateDeviceTokenService.class, 1001, new Intent());
        }

    }
}
