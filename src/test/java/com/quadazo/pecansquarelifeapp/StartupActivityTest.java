/*
 * Tests of the screens before sign-in: the guest's sign-in link in MainActivity, StartupActivity's
 * two choices, GuestActivity's code check and SignUpFollowActivity's form. The helpers fill fields
 * by view id and click the buttons, so each test drives the screens the way a user would, against
 * the server that AppTest provides. The checks cover started intents, toasts, dialogs,
 * Constants.user and the stored preferences. They also cover local validation before any request,
 * server refusals, and a stopped server.
 */
package com.quadazo.pecansquarelifeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quadazo.pecansquarelifeapp.activity.GuestActivity;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.activity.SignUpFollowActivity;
import com.quadazo.pecansquarelifeapp.activity.StartupActivity;
import com.quadazo.pecansquarelifeapp.utils.Constants;
import com.quadazo.pecansquarelifeapp.utils.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen before sign-in, the guest code and the sign-up.
 */
public class StartupActivityTest extends AppTest {

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Fills the passphrase field and taps sign in; any check or request starts from that click.
     */
    private static void enterGuestCode(GuestActivity guest, String code) {
        ((EditText) guest.findViewById(R.id.activity_guest_edt_passphrase)).setText(code);
        guest.findViewById(R.id.activity_guest_btn_signin).performClick();
    }

    /**
     * Takes the fields in the order first name, last name, email, password, confirmation; fewer
     * than five throws ArrayIndexOutOfBoundsException, and any after the fifth are ignored.
     */
    private static void signUp(Activity activity, String... fields) {
        int[] ids = {R.id.activity_signup_follow_et_fname, R.id.activity_signup_follow_et_lname,
                R.id.activity_signup_follow_et_sign_email, R.id.activity_signup_follow_et_sign_pwd,
                R.id.activity_signup_follow_et_sign_cnfrm_pwd};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(fields[i]);
        }
        activity.findViewById(R.id.activity_signup_follow_btn_signup).performClick();
    }

    @Test
    public void guestFromMainMenuReachesStartupWhichOpensGuestCodeAndSignUp() {
        // The guest flag is set before MainActivity is built, the state in which its sign-in entry
        // is used here.
        prefs().setGuest(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.activity_main_tv_sign_in).performClick();
        Intent startupIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), className(startupIntent));

        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, startupIntent).setup().get();
        // getNextStartedActivity removes the intent it returns, so the two clicks are checked in
        // turn, each against its own intent.
        startup.findViewById(R.id.activity_startup_btn_signup).performClick();
        assertEquals(SignUpFollowActivity.class.getName(), className(shadowOf(startup).getNextStartedActivity()));
        startup.findViewById(R.id.activity_startup_btn_guest).performClick();
        assertEquals(GuestActivity.class.getName(), className(shadowOf(startup).getNextStartedActivity()));
    }

    @Test
    public void guestCodeChecksAndLogsInAsThatGuest() {
        GuestActivity guest = Robolectric.buildActivity(GuestActivity.class).setup().get();
        // An empty code is refused on the device with a dialog, before any request is made.
        enterGuestCode(guest, "");
        assertEquals("Enter Guest Code",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // A wrong code is refused with a toast, the latest dialog is closed again, and no screen
        // is started.
        enterGuestCode(guest, "WRONG");
        assertEquals("Invalid guest code", awaitToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(guest).getNextStartedActivity());

        // A valid code logs in as that guest and stores the guest's name, fob id and a guest token
        // from the server.
        enterGuestCode(guest, "GUEST123");
        assertEquals(MainActivity.class.getName(), className(awaitStarted(guest)));
        assertEquals(User.GUEST, Constants.user);
        assertEquals("Garden Tour Guest", prefs().getGuestName());
        assertEquals("FOB-GUEST-123", prefs().getFobID());
        assertTrue(prefs().getUserToken().startsWith("guest-"));

        // A fresh GuestActivity is used so the back press is tested without the earlier login, and
        // it leads to StartupActivity.
        GuestActivity again = Robolectric.buildActivity(GuestActivity.class).setup().get();
        again.onBackPressed();
        assertEquals(StartupActivity.class.getName(), className(shadowOf(again).getNextStartedActivity()));
    }

    @Test
    public void signUpChecksInOrderThenCreatesTheAccount() {
        // This first form gets a retail_Id extra; the second one, built further down, has none.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignUpFollowActivity.class).putExtra("retail_Id", "R7");
        SignUpFollowActivity activity = Robolectric.buildActivity(SignUpFollowActivity.class, intent).setup().get();
        // Each row fills one more field or corrects the last one, so each click trips exactly the
        // next check; for example, "ann@" fails the email format and "abc" fails the password rule
        // that "abcde" then passes.
        String[][] inputs = {
                {"", "", "", "", ""},
                {"Ann", "", "", "", ""},
                {"Ann", "Lee", "", "", ""},
                {"Ann", "Lee", "ann@", "", ""},
                {"Ann", "Lee", "ann@example.com", "", ""},
                {"Ann", "Lee", "ann@example.com", "abc", ""},
                {"Ann", "Lee", "ann@example.com", "abcde", ""},
                {"Ann", "Lee", "ann@example.com", "abcde", "abcdf"}};
        int[] messages = {R.string.enter_name, R.string.enter_last_name, R.string.enter_mail, R.string.enter_valid_email,
                R.string.enter_password, R.string.require_pass, R.string.enter_confirm_password, R.string.confirm_password_alert};
        // inputs[i] and messages[i] are paired, and the latest toast is read right after each
        // click.
        for (int i = 0; i < inputs.length; i++) {
            signUp(activity, inputs[i]);
            assertEquals(activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }

        prefs().setGuest(true); // signing up from the guest's drawer
        signUp(activity, "Ann", "Lee", "ann@example.com", "abcde", "abcde");
        assertEquals(MainActivity.class.getName(), className(awaitStarted(activity)));
        assertTrue(activity.isFinishing());
        // A sign-up clears the guest flag and makes the session a member's.
        assertFalse(prefs().isGuest());
        assertEquals(User.NORMAL, Constants.user);
        assertEquals(15, prefs().getUserId()); // the new member's id and token
        assertTrue(prefs().getUserToken().startsWith("token-"));

        SignUpFollowActivity again = Robolectric.buildActivity(SignUpFollowActivity.class).setup().get();
        // Clears the recorded toasts, so the toast read next comes from this second sign-up and
        // not from an earlier one.
        ShadowToast.reset();
        signUp(again, "Ann", "Lee", "ann@example.com", "abcde", "abcde");
        // Signing up again with the same email is refused by the server, and the form stays open.
        assertEquals("Email has already been taken", awaitToast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void networkFailureHidesLoaderAndAsksToCheckConnection() {
        GuestActivity guest = Robolectric.buildActivity(GuestActivity.class).setup().get();
        // The server is stopped only after setup, so the screen opens normally and only the
        // sign-in request fails.
        server.stop();
        enterGuestCode(guest, "GUEST123");
        assertEquals(guest.getString(R.string.check_internet_connection), awaitToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(guest).getNextStartedActivity());
    }
}
