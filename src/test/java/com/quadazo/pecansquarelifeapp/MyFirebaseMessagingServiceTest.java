/*
 * Robolectric tests that hand RemoteMessages straight to MyFirebaseMessagingService and call
 * onNewToken, then read back what the service left behind: the target fields in the DataManager
 * singleton, the fob id and device token in prefs, posted notifications and pending jobs. tap()
 * fires a notification's content intent, and the intent it starts is used to build SplashActivity
 * or MainActivity, showing the target reaches its screen through the extras alone. Token work is
 * run on the test thread by runTokenWork, and serverUser reads its effect back from the server.
 */
package com.quadazo.pecansquarelifeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.activity.SplashActivity;
import com.quadazo.pecansquarelifeapp.fcm.MyFirebaseMessagingService;
import com.quadazo.pecansquarelifeapp.fcm.UpdateDeviceTokenService;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.utils.DataManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Push messages handed to MyFirebaseMessagingService as the system would, their notification and
 * its tap, and the device token sent by UpdateDeviceTokenService to the stand-in server.
 */
public class MyFirebaseMessagingServiceTest extends AppTest {

    private MyFirebaseMessagingService service;

    @Before
    public void createService() {
        // Built fresh before each test; create() runs only onCreate, enough for the message and
        // token callbacks.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("x@fcm");
        // Arguments are read in key and value pairs, so an odd count runs past the end of the
        // array.
        for (int i = 0; i < keysAndValues.length; i += 2) builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        return builder.build();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Lists the notifications posted and not cancelled.
        return shadowOf(manager).getAllNotifications();
    }

    /** Taps the only notification and gives the activity intent it starts. */
    private static Intent tap() throws Exception {
        // Exactly one is required, so the one tapped is the one just posted.
        assertEquals(1, notifications().size());
        // Sending the PendingIntent makes Robolectric record the activity start on the
        // application, where the next line picks it up.
        notifications().get(0).contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The user's fields as the server keeps them (its answer to an empty users/me update). */
    private JsonObject serverUser(String token) throws Exception {
        // An empty JSON body sent with PUT to users/me changes no field, and the reply carries the
        // stored user.
        Request request = new Request.Builder().url(server.baseUrl() + "users/me").header("Authorization", "Bearer " + token)
                .put(RequestBody.create(MediaType.get("application/json"), "{}")).build();
        // try-with-resources closes the response after its body is read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), JsonObject.class).getAsJsonObject("user");
        }
    }

    private static Fragment awaitEventDetail(MainActivity main) {
        return await(() -> main.getSupportFragmentManager().findFragmentByTag("EventDetailFragment"));
    }

    @Test
    public void messagePostsNotificationWhoseTapOpensMainAtTheTarget() throws Exception {
        signIn("token-jane", 1);
        service.onMessageReceived(message("body", "Yoga moves to the pool", "category", "EVENT_UPDATED",
                "arn", "event:1", "item_type", "Event", "url", "https://example.com/yoga"));

        DataManager data = DataManager.getInstance();
        // The four stored fields are joined with | so that a single comparison checks them all.
        assertEquals("EVENT_UPDATED|event:1|Event|https://example.com/yoga",
                data.getCategory() + "|" + data.getArn() + "|" + data.getItemType() + "|" + data.getUrl());
        Notification notification = notifications().get(0);
        assertEquals("my_channel_01", notification.getChannelId());
        assertEquals(service.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yoga moves to the pool", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent open = tap();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("EVENT_UPDATED|event:1|Event|https://example.com/yoga", open.getStringExtra("category") + "|"
                + open.getStringExtra("arn") + "|" + open.getStringExtra("itemType") + "|" + open.getStringExtra("url"));
        // Clearing the singleton leaves the intent extras as the only source of the target.
        DataManager.getInstance().clearValues(); // the extras alone carry the target
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // The target event:1 opens an event detail whose event_id argument is 1.
        assertEquals(1, awaitEventDetail(main).getArguments().getInt("event_id"));
    }

    @Test
    public void fobIdsMessageStoresFirstFobIdAndPostsNothing() {
        // fob_ids is a JSON array; only its first element is kept.
        service.onMessageReceived(message("category", "ROLE_FOB_IDS_UPDATED", "fob_ids", "[\"FOB-9\",\"FOB-10\"]"));
        assertEquals("FOB-9", prefs().getFobID());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void newTokenIsStoredAndSentToServer() throws Exception {
        signIn("token-jane", 1);
        service.onNewToken("device-abc");
        assertEquals("device-abc", prefs().getDeviceToken());

        // Queued as a job (a background service start throws on API 26+), then its work is run.
        JobInfo job = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        // The queued job belongs to UpdateDeviceTokenService.
        assertEquals(UpdateDeviceTokenService.class.getName(), job.getService().getClassName());
        runTokenWork();
        assertTrue(prefs().isDeviceTokenUpdated());
        // The server's copy shows the token and the device type that were sent.
        JsonObject user = serverUser("token-jane");
        assertEquals("device-abc", user.get("device_token").getAsString());
        assertEquals("Android", user.get("device_type").getAsString());
    }

    @Test
    public void tapWithoutUserTokenOpensSplashWhichCarriesTheTargetToMain() throws Exception {
        // With no signIn, no user token is stored when the message comes in.
        service.onMessageReceived(message("body", "Yoga moves", "category", "EVENT_UPDATED", "arn", "event:1"));
        Intent open = tap();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

        DataManager.getInstance().clearValues(); // the app was not running: only the extras remain
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        // awaitStarted waits until the splash screen has started its next activity.
        Intent next = awaitStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // By the time main is started, a user token is stored.
        assertFalse(prefs().getUserToken().isEmpty());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(1, awaitEventDetail(main).getArguments().getInt("event_id"));
    }

    @Test
    public void tapWithUrlWithoutUserTokenOpensTheLinkFromSplash() throws Exception {
        service.onMessageReceived(message("body", "News", "url", "https://example.com/news"));
        // Android does not resume an activity that finishes in onCreate.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap()).create().get();
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
        // Opening the link also finishes the splash screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void missingAndEmptyFieldsAreClearedAndLeftOutOfTheExtras() throws Exception {
        signIn("token-jane", 1);
        service.onMessageReceived(message("body", "First", "category", "A", "arn", "event:1", "item_type", "Event",
                "url", "https://example.com/a"));
        ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The second message has no category and no url, and an empty item_type.
        service.onMessageReceived(message("body", "Second", "arn", "place:2", "item_type", ""));

        DataManager data = DataManager.getInstance();
        assertEquals("place:2", data.getArn());
        // Missing fields become null instead of keeping the first message's values.
        assertNull(data.getCategory());
        assertNull(data.getUrl());
        Intent open = tap();
        assertEquals("place:2", open.getStringExtra("arn"));
        assertFalse(open.hasExtra("category"));
        // The empty item_type is left out of the extras just like the missing fields.
        assertFalse(open.hasExtra("itemType"));
        assertFalse(open.hasExtra("url"));
    }

    @Test
    public void fobIdsEndAnyMessageWithACategoryButNotOneWithout() {
        prefs().setFobID("FOB-OLD");
        // With a category present, fob_ids is neither stored nor followed by a notification.
        service.onMessageReceived(message("body", "Roles", "category", "ROLE_UPDATED", "fob_ids", "[\"FOB-9\"]"));
        assertEquals("FOB-OLD", prefs().getFobID());
        assertTrue(notifications().isEmpty());

        // Without a category, the same fob_ids is still not stored, but a notification is posted.
        service.onMessageReceived(message("body", "Fobs", "fob_ids", "[\"FOB-9\"]"));
        assertEquals("FOB-OLD", prefs().getFobID());
        assertEquals(1, notifications().size());
    }

    @Test
    public void emptyTokenIsStoredButNotSent() {
        prefs().setDeviceToken("device-old");
        service.onNewToken("");
        assertEquals("", prefs().getDeviceToken());
        // No job is queued for an empty token.
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void unreachableServerLeavesTokenFlagUnset() {
        signIn("token-jane", 1);
        prefs().setDeviceToken("device-abc");
        // Port 1 on the loopback address, where the request fails, then ApiClient.setClient is
        // called so the client is built again after the property change.
        System.setProperty("server.url", "http://127.0.0.1:1/");
        ApiClient.setClient();
        runTokenWork();
        // A failed request leaves the token marked as not updated.
        assertFalse(prefs().isDeviceTokenUpdated());
    }

    /** Runs the token job's work on this thread, as JobIntentService's worker would. */
    private static void runTokenWork() {
        // onHandleWork is called by reflection on a service created through setupService, with an
        // empty intent.
        ReflectionHelpers.callInstanceMethod(Robolectric.setupService(UpdateDeviceTokenService.class),
                "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
    }
}
