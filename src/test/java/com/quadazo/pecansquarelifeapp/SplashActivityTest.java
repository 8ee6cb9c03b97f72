/*
 * Robolectric tests of SplashActivity, run against the StandInServer through AppTest's server,
 * prefs and waiting helpers. Each test seeds the preferences or the server's data, starts the
 * splash with start(), and then checks which intent it launches and which dialog or toast it
 * shows. It also checks which user type ends up in the static Constants.user and which token is
 * left in the preferences. The cases are a newer listed version, an unreachable and a refusing
 * server, a stored member or guest session, a pending password reset, and a start from a
 * notification.
 */
package com.quadazo.pecansquarelifeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.activity.ResetPasswordActivity;
import com.quadazo.pecansquarelifeapp.activity.SplashActivity;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.stub.StandInServer;
import com.quadazo.pecansquarelifeapp.utils.Constants;
import com.quadazo.pecansquarelifeapp.utils.DataManager;
import com.quadazo.pecansquarelifeapp.utils.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The version check, the start's routing and a start from a notification.
 */
public class SplashActivityTest extends AppTest {

    /**
     * setup() drives the activity through create, start and resume, so work begun after onCreate
     * also runs; the notification test builds its splash by hand to stop at create.
     */
    private SplashActivity start() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * Only valid for explicit intents: an intent without a component makes getComponent() return
     * null, and the call then throws.
     */
    private static void assertOpensMain(Intent next) {
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void newerVersionShowsUpdateDialogThatOpensTheLink() {
        // The server lists version 1.1, which the test expects the splash to treat as newer than
        // the app's and answer with the update dialog.
        StandInServer.setLatestVersion("1.1");
        SplashActivity splash = start();
        AlertDialog dialog = (AlertDialog) await(ShadowDialog::getLatestDialog);
        assertEquals("New Update Available.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog must not be cancelable, so back or a tap outside cannot skip past the update.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent link = awaitStarted(splash);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.quadazo.pecansquarelifeapp", link.getDataString());
        // Once the store link is opened, nothing else is queued: the splash does not go on to
        // MainActivity behind the dialog.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void unreachableListingLetsTheStartGoOn() {
        // A stored guest token lets the start go on without the server; stopping the server makes
        // the version check fail first.
        prefs().setUserToken("guest-stored");
        server.stop();
        assertOpensMain(awaitStarted(start()));
    }

    @Test
    public void refusingServerKeepsTheSplash() throws Exception {
        server.stop();
        // A copy of the data file, with the first guest passcode removed, is written to a temp
        // file, and a new server runs from it so that guest login fails.
        JsonObject data = new JsonParser().parse(Files.readString(Paths.get("stubs/server/data.json"))).getAsJsonObject();
        data.getAsJsonArray("guest_passcodes").remove(0);
        Path file = Files.createTempFile("refusing", ".json");
        Files.writeString(file, data.toString());
        server = StandInServer.start(0, file.toString());
        // The new address is set before ApiClient.setClient() is called, so the rebuilt client can
        // pick up the new server.
        System.setProperty("server.url", server.baseUrl());
        ApiClient.setClient();

        SplashActivity splash = start();
        assertEquals("Something went wrong ,please try again!", awaitToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        // No token is stored when login fails, so the next start has to log in again.
        assertEquals("", prefs().getUserToken());
    }

    @Test
    public void storedSessionOpensMainWithoutLogin() {
        prefs().setUserId(1);
        prefs().setUserToken("token-jane");
        SplashActivity splash = start();
        assertOpensMain(awaitStarted(splash));
        assertTrue(splash.isFinishing());
        assertEquals(User.NORMAL, Constants.user);
        assertEquals("token-jane", prefs().getUserToken());

        // The same preferences are reused: a user id of 0 with a token counts as a stored guest
        // session, and a nonzero id counts as a member session.
        prefs().setUserId(0);
        prefs().setUserToken("guest-stored");
        assertOpensMain(awaitStarted(start()));
        assertEquals(User.GUEST, Constants.user);
        assertEquals("guest-stored", prefs().getUserToken());
    }

    @Test
    public void pendingPasswordResetLogsInAsGuestAgain() {
        prefs().setUserId(1);
        prefs().setUserToken("token-jane");
        // A pending reset throws away the stored member session, and a new guest login replaces
        // its token.
        prefs().setResetPassword(true);
        assertOpensMain(awaitStarted(start()));
        assertEquals(User.GUEST, Constants.user);
        assertTrue(prefs().getUserToken().startsWith("guest-"));
        // ResetPasswordActivity opened afterwards stays open rather than finishing at once.
        assertFalse(Robolectric.buildActivity(ResetPasswordActivity.class).setup().get().isFinishing());
    }

    @Test
    public void notificationExtrasAreKeptAndUrlOpens() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("category", "events").putExtra("arn", "arn:1").putExtra("itemType", "event")
                .putExtra("url", "https://example.com/news");
        // A finish() in onCreate ends the activity there, as Android does (no onResume).
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).create().get();
        // With a url extra, the splash opens that link as a view intent instead of MainActivity,
        // and it copies the other extras into the DataManager singleton read below.
        Intent link = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/news", link.getDataString());
        assertTrue(splash.isFinishing());
        DataManager data = DataManager.getInstance();
        assertEquals("events", data.getCategory());
        assertEquals("arn:1", data.getArn());
        assertEquals("event", data.getItemType());
    }
}
