/*
 * Writes a signed-in member's session straight into preferences, opens the settings screen from
 * the drawer and checks what it shows, what edits send to the test server and what gets stored
 * afterwards. Text edits are committed with the keyboard's Done action; results are read from
 * preferences and from the server's copy of the user, fetched with an empty PUT. Photo picks are
 * simulated with a shadow activity result backed by a registered content stream, and the card form
 * runs the real payment activity and hands its result back. Location cases grant a permission and
 * simulate a network fix. main and settings are set by open(), and every view helper reads through
 * them.
 */
package com.quadazo.pecansquarelifeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.activity.PaymentSelectionActivity;
import com.quadazo.pecansquarelifeapp.fragment.SettingFragment;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.utils.Constants;
import com.quadazo.pecansquarelifeapp.utils.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * SettingFragment as MainActivity's drawer opens it for Jane (user 1) against the
 * stand-in server: profile, edits, privacy, photo, payment card, help, check-in entry and back.
 */
public class SettingFragmentTest extends AppTest {

    /**
     * Sent back unchanged in one test to show that an unchanged bio sends nothing.
     */
    private static final String BIO = "Gardener and weekend runner.";
    private MainActivity main;
    /**
     * Found by tag once resumed; reassigned after the activity is rebuilt from saved state.
     */
    private Fragment settings;

    /** Jane's session as the sign-in stores it. */
    private void signIn() {
        signIn("token-jane", 1);
        prefs().setName("Jane");
        prefs().setSurname("Doe");
        prefs().setAddress("12 Pecan Lane");
        prefs().setUserBio(BIO);
        prefs().setProfilePicture(server.baseUrl() + "images/jane.png");
        prefs().setSearchable(true);
        // With searchable set above, the screen's four switches read true, true, true, false.
        prefs().setPrivacy(true, true, false);
        // Allows the photo change; one test turns it off.
        prefs().setUpdateDp(true);
        prefs().setMobIdInfo("Mobile ID FOB-1001");
    }

    /** MainActivity started (its announcements closed with back unless kept), then the drawer's Settings. */
    private void open(boolean keepAnnouncements) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("AnnouncementFragment"));
        // Keeping the announcements leaves them below settings, which the back test relies on.
        if (!keepAnnouncements) main.onBackPressed();
        main.findViewById(R.id.activity_main_tv_settings).performClick();
        settings = await(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("SettingFragment");
            return f != null && f.isResumed() ? f : null;
        });
    }

    private void open() {
        open(false);
    }

    private <T extends View> T view(int id) {
        return settings.requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void done(int id, String text) {
        EditText field = view(id);
        field.setText(text);
        // setText alone commits nothing; the Done action triggers the field's editor listener,
        // which decides whether to send.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Waits until the app's requests are all answered and their callbacks have run. */
    private static void awaitNoCalls() {
        // A zero count alone can leave answered callbacks queued on the main thread; the second
        // wait is there to let them run.
        await(() -> ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher().runningCallsCount() == 0);
        await(() -> true);
    }

    private JsonObject serverJson(String method, String path) throws Exception {
        // Every method gets the same bearer token and a "{}" JSON body; try-with-resources closes
        // the response.
        Request request = new Request.Builder().url(server.baseUrl() + path).header("Authorization", "Bearer token-jane")
                .method(method, RequestBody.create(MediaType.get("application/json"), "{}")).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), JsonObject.class);
        }
    }

    /** Jane as the server keeps her (its answer to an empty update). */
    private JsonObject serverUser() throws Exception {
        // An empty update changes nothing, so the answer is the stored user.
        return serverJson("PUT", "users/me").getAsJsonObject("user");
    }

    private static byte[] get(String url) throws Exception {
        // No auth header; used for served images and uploads.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().bytes();
        }
    }

    /** Taps the photo, chooses the gallery and returns a picked PNG as its result; gives the PNG. */
    private byte[] pickGalleryPhoto(Runnable beforeResult) throws Exception {
        // The camera permission is granted before the photo tap, as in the not-allowed test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        byte[] png = get(server.baseUrl() + "images/picked.png");
        view(R.id.lay_image_upload).performClick();
        // Item 1 of the source chooser is the gallery, which starts a get-content request for a
        // result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked uri is backed by the PNG bytes, so the app reads real image data.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
        // Runs while the picker is open and before the result arrives, for example to count
        // dialogs or stop the server.
        beforeResult.run();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return png;
    }

    /** Location permission and a network fix at the given place. */
    private static void locateAt(double lat, double lng) {
        // Coarse permission with the network provider, not GPS.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    private Fragment tagged(String tag) {
        // Lets pending transactions settle before the lookup.
        await(() -> true);
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void profileShowsWhatIsStored() {
        signIn();
        open();
        // Joined with "|" so one assertion compares all four fields.
        assertEquals("Jane|Doe|12 Pecan Lane|" + BIO, text(R.id.txt_name) + "|" + text(R.id.txt_lastname) + "|"
                + text(R.id.address) + "|" + text(R.id.etUserBio));
        // A stored picture URL shows the image view and hides the placeholder.
        assertEquals(View.VISIBLE, view(R.id.fragment_setting_iv_image).getVisibility());
        assertEquals(View.GONE, view(R.id.profile_img).getVisibility());
        int[] switches = {R.id.fragment_setting_cb_searchable, R.id.fragment_setting_cb_phone_privacy,
                R.id.fragment_setting_cb_email_privacy, R.id.fragment_setting_cb_address_privacy};
        boolean[] stored = {true, true, true, false};
        for (int i = 0; i < switches.length; i++) assertEquals(stored[i], ((Checkable) view(switches[i])).isChecked());
        // Green marks an account that is not suspended; the red case is checked below.
        assertEquals(ContextCompat.getColor(main, R.color.green_color),
                ((GradientDrawable) view(R.id.llSuspendedAccount).getBackground()).getColor().getDefaultColor());
        assertEquals("Mobile ID FOB-1001", text(R.id.tvMobIdInfo));
        assertEquals("Version " + BuildConfig.VERSION_NAME + " - " + DateFormat.format("MMM dd, yyyy", BuildConfig.BUILD_TIME),
                text(R.id.fragment_setting_tv_payment_version_code_withdate));
        assertEquals(View.VISIBLE, view(R.id.fragment_setting_ll_payment).getVisibility());
    }

    @Test
    public void noPhotoShowsPlaceholderSuspendedShowsRedAndHiddenPaymentHidesItsRow() {
        signIn();
        prefs().setProfilePicture("");
        prefs().setSuspendedAccount(true);
        prefs().setHidePaymentButton(true);
        open();
        assertEquals(View.VISIBLE, view(R.id.profile_img).getVisibility());
        assertEquals(View.GONE, view(R.id.fragment_setting_iv_image).getVisibility());
        assertEquals(ContextCompat.getColor(main, R.color.dark_red),
                ((GradientDrawable) view(R.id.llSuspendedAccount).getBackground()).getColor().getDefaultColor());
        for (int id : new int[]{R.id.fragment_setting_ll_payment, R.id.tvPaymentHeading, R.id.tvPaymentLine}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
    }

    @Test
    public void editedNameAndBioAreSentStoredAndShown() throws Exception {
        signIn();
        open();
        // Clicking the name swaps its label for an editable title field.
        view(R.id.txt_name).performClick();
        assertEquals(View.GONE, view(R.id.txt_name).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.fragment_setting_tv_title).getVisibility());
        done(R.id.fragment_setting_tv_title, "Janet");
        assertEquals("Profile Updated", awaitToast());
        assertEquals("Janet", prefs().getName());
        // The drawer header shows the new first name with the surname.
        assertEquals("Janet Doe", ((TextView) main.findViewById(R.id.activity_main_tv_user_name)).getText().toString());
        // A name edit leaves the stored picture URL as it was.
        assertEquals(server.baseUrl() + "images/jane.png", prefs().getProfilePicture());

        ShadowToast.reset();
        done(R.id.etUserBio, "Runner.");
        assertEquals("Profile Updated", awaitToast());
        assertEquals("Runner.", prefs().getUserBio());
        JsonObject user = serverUser();
        assertEquals("Janet|Doe|Runner.|" + server.baseUrl() + "images/jane.png", user.get("first_name").getAsString() + "|"
                + user.get("last_name").getAsString() + "|" + user.get("bio").getAsString() + "|" + user.get("picture").getAsString());
    }

    @Test
    public void recasedOrEmptyNameOrUnchangedBioSendsNothing() throws Exception {
        signIn();
        open();
        // An empty name, the same name in other case and the same bio must each send nothing: no
        // toast, and the server keeps the old name.
        done(R.id.fragment_setting_tv_title, "");
        done(R.id.fragment_setting_tv_title, "JANE");
        done(R.id.etUserBio, BIO);
        awaitNoCalls();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Jane", serverUser().get("first_name").getAsString());
    }

    @Test
    public void rejectedUpdateShowsServerMessageAndStoresNothing() {
        signIn();
        // The server rejects this token, so its message is toasted and the stored name stays as it
        // was.
        prefs().setUserToken("token-stale");
        ApiClient.setClient();
        open();
        done(R.id.fragment_setting_tv_title, "Janet");
        assertEquals("Please sign in first", awaitToast());
        assertEquals("Jane", prefs().getName());
    }

    @Test
    public void eachPrivacySwitchSendsTheFlagsAndStoresTheAnswer() throws Exception {
        signIn();
        open();
        int[] switches = {R.id.fragment_setting_cb_searchable, R.id.fragment_setting_cb_phone_privacy,
                R.id.fragment_setting_cb_email_privacy, R.id.fragment_setting_cb_address_privacy};
        String[] keys = {"is_searchable", "shows_phone", "shows_email", "shows_address"};
        boolean[] before = {true, true, true, false};
        // Each switch flips one flag on the server; after all four, the stored values are the
        // opposite of the starting ones.
        for (int i = 0; i < switches.length; i++) {
            ShadowToast.reset();
            view(switches[i]).performClick();
            assertEquals("Profile Updated", awaitToast());
            assertEquals(!before[i], serverUser().get(keys[i]).getAsBoolean());
        }
        assertEquals("false|false|false|true", prefs().isSearchable() + "|" + prefs().isPhonePrivacy() + "|"
                + prefs().isEmailPrivacy() + "|" + prefs().isAddressPrivacy());
    }

    @Test
    public void pickedGalleryPhotoIsUploadedAndItsUrlStored() throws Exception {
        signIn();
        open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Exactly one new dialog, the source chooser, is shown before the picked result arrives.
        byte[] png = pickGalleryPhoto(() -> assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size()));
        assertEquals("Profile Updated", awaitToast());
        String url = prefs().getProfilePicture();
        // The server names uploads after the user id, so the stored URL starts with
        // "uploads/user-1-".
        assertTrue(url, url.startsWith(server.baseUrl() + "uploads/user-1-"));
        assertEquals(url, serverUser().get("picture").getAsString());
        // The served upload matches the picked bytes exactly.
        assertArrayEquals(png, get(url));

        ShadowToast.reset(); // the photo has gone out, so a bio edit is sent on its own
        done(R.id.etUserBio, "Runner.");
        assertEquals("Profile Updated", awaitToast());
        assertEquals("Runner.", prefs().getUserBio());
    }

    @Test
    public void photoChangeNotAllowedSaysSoWithoutPicker() {
        signIn();
        prefs().setUpdateDp(false);
        open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        view(R.id.fragment_setting_iv_image).performClick();
        assertEquals(main.getString(R.string.update_dp_msg), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedUploadSaysSoAndPendingPhotoHoldsBackBioEdits() throws Exception {
        signIn();
        open();
        // Stopping the server before the result makes the upload fail; the old picture URL is
        // kept.
        pickGalleryPhoto(server::stop);
        assertEquals("Failed to upload Photo.", awaitToast());
        assertEquals(server.baseUrl() + "images/jane.png", prefs().getProfilePicture());

        ShadowToast.reset();
        // While the failed photo is still pending, a bio edit is neither sent nor stored.
        done(R.id.etUserBio, "Runner.");
        awaitNoCalls();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(BIO, prefs().getUserBio());
    }

    @Test
    public void cardFromPaymentFormIsSentToTheServer() throws Exception {
        signIn();
        open();
        // The payment row starts the payment activity for a result; the test builds that activity
        // from the same intent, fills the form, saves, and hands its result code and intent back.
        view(R.id.fragment_setting_ll_payment).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_PAYMENT_CARD, request.requestCode);
        Activity payment = Robolectric.buildActivity(PaymentSelectionActivity.class, request.intent).setup().get();
        ((EditText) payment.findViewById(R.id.activity_payment_selection_et_number)).setText("4242 4242 4242 4242");
        ((EditText) payment.findViewById(R.id.activity_payment_selection_et_expiry)).setText("12/30");
        ((EditText) payment.findViewById(R.id.activity_payment_selection_et_name)).setText("Jane Doe");
        payment.findViewById(R.id.activity_payment_selection_btn_save).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        awaitNoCalls();
        // Sync answers with the cards the server holds; the first is the one just saved.
        JsonObject card = serverJson("POST", "cards/sync").getAsJsonArray("cards").get(0).getAsJsonObject();
        assertEquals("4242|12/30|Jane Doe", card.get("last4").getAsString() + "|" + card.get("expiry").getAsString()
                + "|" + card.get("name").getAsString());
    }

    @Test
    public void needHelpOpensEmailChooserToContactAddress() {
        signIn();
        open();
        // Help opens a chooser wrapping a mailto SENDTO intent addressed to the contact string.
        view(R.id.fragment_setting_btn_need_help).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(main.getString(R.string.contact_us_email), mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void checkInNearPlacesOpensCheckInScreen() {
        signIn();
        open();
        // A fix close to a place, so check-in has somewhere to go.
        locateAt(33.0800, -97.2600);
        view(R.id.llEnableLocation).performClick();
        Fragment checkIn = await(() -> tagged("CheckInFragment"));
        checkIn.requireView().findViewById(R.id.ivBackFromDetails).performClick(); // "HOME_CHECKIN": back comes here
        // Back from check-in returns to settings, not to the menus.
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container) == settings);
    }

    @Test
    public void guestIsAskedToLogInBeforeCheckIn() {
        // A guest gets a login toast and neither the no-location dialog nor check-in.
        prefs().setGuest(true);
        Constants.user = User.GUEST;
        open();
        view(R.id.llEnableLocation).performClick();
        assertEquals(main.getString(R.string.check_in_login_required_msg), ShadowToast.getTextOfLatestToast());
        assertNull(tagged("NoLocationDialogFrag"));
    }

    @Test
    public void noPermissionOrNoFixShowsNoLocationDialog() {
        signIn();
        open();
        // With no permission the dialog opens; after it is dismissed and the permission granted
        // but no fix given, it opens again and no check-in follows.
        view(R.id.llEnableLocation).performClick();
        Fragment dialog = await(() -> tagged("NoLocationDialogFrag"));
        ((DialogFragment) dialog).dismiss();
        assertNull(tagged("NoLocationDialogFrag"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        view(R.id.llEnableLocation).performClick();
        await(() -> tagged("NoLocationDialogFrag"));
        awaitNoCalls();
        assertNull(tagged("CheckInFragment"));
    }

    @Test
    public void farFromEveryPlaceSaysNoPlaces() {
        signIn();
        open();
        // Far from every place, only a toast is shown.
        locateAt(34.0, -98.0);
        view(R.id.llEnableLocation).performClick();
        assertEquals(main.getString(R.string.no_places_check_in_msg), awaitToast());
        assertNull(tagged("CheckInFragment"));
    }

    @Test
    public void backPopsToTheScreenBelowOrStartsMainWhenAlone() {
        signIn();
        // With the announcements below, back sets doublePressed, pops to them and starts no new
        // activity.
        open(true);
        MainActivity.doublePressed = false;
        view(R.id.ivBackFromDetails).performClick();
        assertTrue(MainActivity.doublePressed);
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container)
                == main.getSupportFragmentManager().findFragmentByTag("AnnouncementFragment"));
        assertNull(shadowOf(main).getNextStartedActivity());

        open();
        // With the announcements closed, settings is alone, so back starts MainActivity instead.
        view(R.id.ivBackFromDetails).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Restored by the system in a new process, where newInstance never ran: back still works.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        // Clearing this static stands for a restore in a new process, where newInstance never set
        // it.
        ReflectionHelpers.setStaticField(SettingFragment.class, "isSettingText", null);
        main = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        settings = tagged("SettingFragment");
        view(R.id.ivBackFromDetails).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
