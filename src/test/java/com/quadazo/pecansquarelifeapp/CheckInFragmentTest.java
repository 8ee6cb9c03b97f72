/*
 * Opens the check-in screen by the member's own path and checks what it lists, what a check-in
 * sends and what access control writes over Bluetooth. open signs a member in, stores a fob id,
 * grants permissions, feeds a GPS fix and walks from announcements through Settings, and checkIn
 * waits until the clubs request is done. Server records are read back by reflection, and toasts
 * are read only after ShadowToast.reset. Bluetooth steps chain pickReader, connects and written: a
 * scan result reaches the app's scanner, the reader is picked, a GATT connection is simulated, and
 * the written bytes are decoded.
 */
package com.quadazo.pecansquarelifeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.checkin.CheckInFragment;
import com.quadazo.pecansquarelifeapp.checkin.CommunityPassesAdapter;
import com.quadazo.pecansquarelifeapp.checkin.FamilyMembersAdapter;
import com.quadazo.pecansquarelifeapp.checkin.NearbyPlacesAdapter;
import com.quadazo.pecansquarelifeapp.fragment.AnnouncementFragment;
import com.quadazo.pecansquarelifeapp.fragment.EventDetailFragment;
import com.quadazo.pecansquarelifeapp.fragment.PADetailsFragment;
import com.quadazo.pecansquarelifeapp.fragment.PAFragment;
import com.quadazo.pecansquarelifeapp.fragment.RecurringFragment;
import com.quadazo.pecansquarelifeapp.fragment.SettingFragment;
import com.quadazo.pecansquarelifeapp.model.Event;
import com.quadazo.pecansquarelifeapp.nordic.BLEUtils;
import com.quadazo.pecansquarelifeapp.stub.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import no.nordicsemi.android.ble.livedata.state.ConnectionState;

/**
 * CheckInFragment as SettingFragment's check-in entry opens it, against the stand-in
 * server, with Robolectric's Bluetooth shadows as the door reader "Front Gate".
 */
public class CheckInFragmentTest extends AppTest {

    /**
     * The Robolectric application; permissions, system services and string resources all go
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /**
     * Runs after AppTest's startServer, so the server already exists when these statics are
     * cleared.
     */
    @Before
    public void freshProcess() {
        // Kept in statics by the app; a new process starts without them.
        NearbyPlacesAdapter.selectedPlaceId = 0;
        // Zero means nothing picked; checkInSendsPlacePassAndFamilyThenGoesBack expects these
        // values back at zero after a check-in.
        CommunityPassesAdapter.selectedPass = 0;
        MainActivity.connectionModel = null;
    }

    /** Signs the member in as the login stores it, then Settings → check-in with a fix at Central Park. */
    private void open(String token, int userId, String fobId) {
        signIn(token, userId);
        // Members without a fob id are opened with an empty string.
        prefs().setFobID(fobId);
        // Location permissions and the Bluetooth scan and connect permissions are granted up
        // front, for the place list and for the reader scan and connection.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(33.0800);
        fix.setLongitude(-97.2600);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // Bluetooth starts switched on; withoutFobIdOrBluetoothOrAsGuestNothingIsSent turns it off
        // for one step.
        BluetoothAdapter.getDefaultAdapter().enable();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Announcements are the first screen MainActivity shows; back leaves it before the
        // settings tab is tapped.
        await(() -> top() instanceof AnnouncementFragment);
        main.onBackPressed();
        main.findViewById(R.id.activity_main_tv_settings).performClick();
        // Waits for the view as well, because the check-in entry is looked up inside it.
        await(() -> top() instanceof SettingFragment && top().getView() != null);
        top().getView().findViewById(R.id.llEnableLocation).performClick();
        checkIn();
    }

    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(main.getFullContainerId());
    }

    /** Waits for the check-in screen with its clubs loaded. */
    private void checkIn() {
        // Either outcome of the clubs list ends the wait, whether it is hidden or has been given
        // an adapter; isResumed keeps the wait from ending while the fragment is still starting.
        await(() -> top() instanceof CheckInFragment && top().isResumed() && (view(R.id.rvClubsGroups).getVisibility() == View.GONE
                || ((RecyclerView) view(R.id.rvClubsGroups)).getAdapter() != null));
    }

    private View view(int id) {
        return top().getView().findViewById(id);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits for the screen to be on top and gives the text of one of its views. */
    private String shown(Class<? extends Fragment> screen, int id) {
        // Returns null until the screen is on top with a view, which keeps await polling.
        return await(() -> screen.isInstance(top()) && top().getView() != null ? text(top().getView(), id) : null);
    }

    private View row(int listId, int position) {
        // Advancing the clock 100 ms lets the list lay out. getChildAt counts laid-out children,
        // which match adapter positions only while the list is not scrolled.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return ((RecyclerView) view(listId)).getChildAt(position);
    }

    private void back() {
        // Going back brings the check-in screen up again, so checkIn waits for its clubs once
        // more.
        main.onBackPressed();
        checkIn();
    }

    private String str(int id) {
        return app.getString(id);
    }

    private String toastAfter(Runnable action) {
        // Cleared first, so awaitToast returns only a toast that the action itself shows.
        ShadowToast.reset();
        action.run();
        return awaitToast();
    }

    /** The check-in the stand-in server recorded last. */
    private JsonObject lastCheckIn() throws Exception {
        // The server keeps its records in a private JsonObject field named "db". The last element
        // of its "checkins" array is the newest, and the get fails when the array is empty.
        Field db = StandInServer.class.getDeclaredField("db");
        db.setAccessible(true);
        JsonArray all = ((JsonObject) db.get(server)).getAsJsonArray("checkins");
        return all.get(all.size() - 1).getAsJsonObject();
    }

    /** Like await, letting the main looper's clock run too: the BLE library waits on timers. */
    private static <T> T awaitBle(Supplier<T> condition) {
        return await(() -> {
            // Each pass moves the clock 50 ms so the library's timed steps can run; await alone
            // only idles the looper at the current time.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.get();
        });
    }

    /** The readers list (DeviceListDialog) while it shows. */
    private static AlertDialog readers() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null, which keeps await waiting, unless the latest alert dialog is showing and
        // holds lvDevices; assertNull on it means no reader list is open.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.lvDevices) != null ? dialog : null;
    }

    /** Waits for the readers list, lets the scan find "Front Gate" and picks it. */
    private BluetoothDevice pickReader() {
        AlertDialog list = await(CheckInFragmentTest::readers);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The fixed address gives the same remote device on each call, and the name set here is
        // what the list displays.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("Front Gate");
        // Every scan callback registered with the LE scanner gets the result, at RSSI -50, so the
        // test need not know which callback belongs to the app.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
        ListView lv = list.findViewById(R.id.lvDevices);
        // The list must end with exactly one entry, the named reader; clicking position 0 picks
        // it.
        assertEquals("Front Gate", awaitBle(() -> lv.getCount() == 1 ? lv.getItemAtPosition(0) : null));
        lv.performItemClick(null, 0, 0);
        return device;
    }

    /** The reader offers its fob id characteristic and accepts the connection; returns its GATT once the app asks to disconnect. */
    private BluetoothGatt connects(BluetoothDevice device, int writeResult) {
        // Adds the reader's service and its writable fob id characteristic so that the app's
        // service discovery finds them.
        BluetoothGattService service = new BluetoothGattService(BLEUtils.READER_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BLEUtils.READER_FOB_ID_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Polls until the app has opened a GATT to the device, then uses the first one.
        BluetoothGatt gatt = awaitBle(() -> shadowOf(device).getBluetoothGatts().isEmpty() ? null : shadowOf(device).getBluetoothGatts().get(0));
        shadowOf(gatt).addDiscoverableService(service);
        // Decides whether the app's write succeeds or is refused.
        shadowOf(gatt).setWriteCharacteristicResult(writeResult);
        // Reset before connecting, so the toast that reports the write is the latest one
        // afterwards.
        ShadowToast.reset();
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // DISCONNECTING means the app has finished its write and is closing the link; scanning
        // must also have stopped by then.
        awaitBle(() -> MainActivity.connectionModel.getConnectionState().getValue().getState() == ConnectionState.State.DISCONNECTING);
        assertFalse(MainActivity.scannerViewModel.getScannerState().isScanning());
        return gatt;
    }

    private static String written(BluetoothGatt gatt) {
        // Decodes the latest write's bytes as UTF-8, for example the pass fob id FOB-GYM-1.
        return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8);
    }

    private void takePhoto() {
        // Counting the dialogs before the tap proves that the tap shows exactly one chooser.
        int dialogs = ShadowDialog.getShownDialogs().size();
        view(R.id.lay_image_upload).performClick();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size()); // one chooser
        // Item 0 starts an activity for a result; the answer carries a 20 × 20 bitmap under the
        // "data" extra.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
    }

    private static String daysAgo(int days) {
        // Subtracts whole days from the current time; for example, days = 2 takes off 172,800,000
        // ms.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)));
    }

    @Test
    public void screenShowsProfilePlacesFamilyPassesAndClubs() {
        // Profile fields are stored before open, so the header can show them.
        prefs().setName("Jane");
        prefs().setSurname("Doe");
        prefs().setAddress("12 Pecan Lane");
        open("token-jane", 1, "FOB-1001");
        View screen = top().getView();
        // Name, surname and address are joined with spaces and compared in one assertion.
        assertEquals("Jane Doe 12 Pecan Lane", text(screen, R.id.txt_name) + " " + text(screen, R.id.txt_lastname) + " " + text(screen, R.id.address));
        assertEquals("Central Park", text(row(R.id.rvPlaces, 0), R.id.tvPlaceName));
        assertEquals("Lily Doe", text(row(R.id.rvFamily, 1), R.id.tvMemberName));
        assertEquals("Gym Pass", text(row(R.id.rvPass, 1), R.id.tvPassName));
        assertEquals("Garden Club", text(row(R.id.rvClubsGroups, 1), R.id.tvClubName));
        // Parallel arrays, compared list by list: 6 places, 2 family members, 2 passes and 2
        // clubs.
        int[] counts = {6, 2, 2, 2}, lists = {R.id.rvPlaces, R.id.rvFamily, R.id.rvPass, R.id.rvClubsGroups};
        for (int i = 0; i < 4; i++) {
            assertEquals(counts[i], ((RecyclerView) view(lists[i])).getAdapter().getItemCount());
        }
        // With entries in every list, each "none" title stays hidden.
        for (int none : new int[]{R.id.noNearbyTitle, R.id.noFamilyTitle, R.id.noCondtionalRolesTitle, R.id.tvNoClubFound}) {
            assertEquals(View.GONE, view(none).getVisibility());
        }
    }

    @Test
    public void memberWithoutFamilyPassesClubsOrFobSeesNoneTitlesAndNoReaders() {
        // Member 7 has no family, passes or clubs, and no fob id.
        open("token-noah", 7, "");
        for (int none : new int[]{R.id.noFamilyTitle, R.id.noCondtionalRolesTitle, R.id.tvNoClubFound}) {
            assertEquals(View.VISIBLE, view(none).getVisibility());
        }
        // The access tap shows llDots, but with no fob id no reader list opens.
        view(R.id.tvAccessControl).performClick();
        await(() -> view(R.id.llDots).getVisibility() == View.VISIBLE);
        assertNull(readers());
    }

    @Test
    public void checkInSendsPlacePassAndFamilyThenGoesBack() throws Exception {
        open("token-jane", 1, "FOB-1001");
        // With nothing picked, confirming only toasts no_place_selected_msg.
        assertEquals(str(R.string.no_place_selected_msg), toastAfter(() -> view(R.id.btConfirmCheckin).performClick()));
        row(R.id.rvPlaces, 0).performClick();
        row(R.id.rvFamily, 0).performClick();
        row(R.id.rvPass, 1).performClick();
        assertEquals(str(R.string.check_in_thank_you), toastAfter(() -> view(R.id.btConfirmCheckin).performClick()));
        // Place row 0 sends place id 1, pass row 1 sends conditional role "2", and family row 0
        // sends member id 5.
        JsonObject sent = lastCheckIn();
        assertEquals(1, sent.get("user_id").getAsInt());
        assertEquals(1, sent.get("place_id").getAsInt());
        assertEquals("2", sent.get("conditional_user_role_id").getAsString());
        assertEquals("[5]", sent.get("family_member_ids").toString());
        // The three selections are checked together as one sum, which must be 0 after the
        // check-in.
        assertEquals(0, NearbyPlacesAdapter.selectedPlaceId + CommunityPassesAdapter.selectedPass + FamilyMembersAdapter.lsSelectedFamilyMembersId.size());
        // The return to Settings falls between 2,900 and 3,000 ms after the check-in: the screen
        // is still check-in at 2,900 ms and is Settings after 100 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(top() instanceof CheckInFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(top() instanceof SettingFragment);
    }

    @Test
    public void placeAndPassPicksAreSingleAndFamilyTicksToggle() throws Exception {
        open("token-jane", 1, "FOB-1001");
        row(R.id.rvPlaces, 0).performClick();
        // Places take a single pick, so choosing row 1 unchecks row 0.
        row(R.id.rvPlaces, 1).performClick();
        assertFalse(((RadioButton) row(R.id.rvPlaces, 0).findViewById(R.id.rbPlace)).isChecked());
        assertTrue(((RadioButton) row(R.id.rvPlaces, 1).findViewById(R.id.rbPlace)).isChecked());
        // Family ticks toggle: row 0 on, row 1 on, row 0 off, which leaves only member id 6.
        row(R.id.rvFamily, 0).performClick();
        row(R.id.rvFamily, 1).performClick();
        row(R.id.rvFamily, 0).performClick();
        // A pass tap stores its fob id; tapping the same pass again clears it to "", so no role is
        // sent.
        row(R.id.rvPass, 0).performClick();
        assertEquals("FOB-POOL-1", prefs().getPassFobID());
        row(R.id.rvPass, 0).performClick();
        assertEquals("", prefs().getPassFobID());
        assertEquals(str(R.string.check_in_thank_you), toastAfter(() -> view(R.id.btConfirmCheckin).performClick()));
        JsonObject sent = lastCheckIn();
        assertEquals(2, sent.get("place_id").getAsInt());
        assertEquals("", sent.get("conditional_user_role_id").getAsString());
        assertEquals("[6]", sent.get("family_member_ids").toString());
    }

    @Test
    public void nameAndPhotoEditsAreSavedOnTheServer() {
        prefs().setName("Jane");
        prefs().setSurname("Doe");
        open("token-jane", 1, "FOB-1001");
        // Tapping the name shows the editable field, and IME_ACTION_DONE saves it both on the
        // server and in prefs.
        view(R.id.txt_name).performClick();
        EditText first = (EditText) view(R.id.fragment_setting_tv_title);
        assertEquals(View.VISIBLE, first.getVisibility());
        first.setText("Janet");
        assertEquals("Profile Updated", toastAfter(() -> first.onEditorAction(EditorInfo.IME_ACTION_DONE)));
        assertEquals("Janet", prefs().getName());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the update flag, tapping the photo only toasts update_dp_msg. Once the flag is
        // set, the taken photo is uploaded and the stored picture URL points into the server's
        // uploads path.
        assertEquals(str(R.string.update_dp_msg), toastAfter(() -> view(R.id.lay_image_upload).performClick()));
        prefs().setUpdateDp(true);
        assertEquals("Profile Updated", toastAfter(this::takePhoto));
        assertTrue(prefs().getProfilePicture(), prefs().getProfilePicture().startsWith(server.baseUrl() + "uploads/"));
    }

    @Test
    public void myEntriesOpenTheirListsAndAClubRowItsDetails() {
        open("token-jane", 1, "FOB-1001");
        // Each "my" entry opens the list screen with its own title, and back returns to check-in.
        view(R.id.tvMyClubsGroups).performClick();
        assertEquals("My Clubs and Groups", shown(PAFragment.class, R.id.chat_tool_name));
        back();
        view(R.id.tvMyPlace).performClick();
        assertEquals("My Places", shown(PAFragment.class, R.id.chat_tool_name));
        back();
        view(R.id.tvMyEvent).performClick();
        // Waits until the recurring list holds at least one event before reading it.
        ListView events = await(() -> top() instanceof RecurringFragment && top().getView() != null
                && ((ListView) view(R.id.lvRecurringEvents)).getCount() > 0 ? (ListView) view(R.id.lvRecurringEvents) : null);
        assertEquals(1, events.getCount());
        assertEquals("Morning Yoga", ((Event) events.getItemAtPosition(0)).name);
        // The clock advance lets the ListView lay out its first child before it is clicked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        events.getChildAt(0).findViewById(R.id.view_community_item_fl_parent).performClick();
        await(() -> top() instanceof EventDetailFragment);
        // Back once leaves the event; back() then leaves the events list.
        main.onBackPressed();
        back();
        // A club's name opens its details under the clubs section.
        row(R.id.rvClubsGroups, 0).findViewById(R.id.tvClubName).performClick();
        assertEquals(str(R.string.clubs), shown(PADetailsFragment.class, R.id.pa_details_tv_title));
    }

    @Test
    public void accessSendsThePickedPassFobIdToThePickedReader() {
        open("token-jane", 1, "FOB-1001");
        // Pass row 1 is the gym pass, so its fob id is written instead of the account's.
        row(R.id.rvPass, 1).performClick();
        view(R.id.tvAccessControl).performClick();
        assertEquals("FOB-GYM-1", written(connects(pickReader(), BluetoothStatusCodes.SUCCESS)));
        assertEquals(app.getString(R.string.fob_id_sent, "Front Gate"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void autoStartSwitchIsStoredAndSendsTheAccountFobIdOfAMemberWithoutPasses() {
        open("token-mia", 3, "FOB-1003");
        assertTrue(view(R.id.swAccessControl).getLeft() >= view(R.id.tvAccessControl).getRight()); // its label beside the button
        // Turning the switch on stores the auto-start flag, disables the manual button and starts
        // the reader list without a tap. Member 3 has no passes, so the account fob id is sent.
        view(R.id.swAccessControl).performClick();
        assertTrue(prefs().getAutoStartAccessControl());
        assertFalse(view(R.id.tvAccessControl).isEnabled());
        assertEquals("FOB-1003", written(connects(pickReader(), BluetoothStatusCodes.SUCCESS)));
    }

    @Test
    public void rolesGoneSinceTheCachedListStartAccessOnTheFobId() {
        // Sets up a role list cached today, with auto-start on, for a member whose roles are now
        // empty.
        prefs().setCR("[{\"id\":1,\"name\":\"Pool Pass\",\"fob_id\":\"FOB-POOL-1\"}]"); // fresh, from an earlier session
        prefs().setSavedTS(daysAgo(0));
        prefs().setAutoStartAccessControl(true);
        open("token-mia", 3, "FOB-1003"); // Mia has no roles now
        // The refresh empties the cache and opens the reader list, which is dismissed before the
        // switch is cycled.
        await(() -> prefs().getCR().isEmpty() ? readers() : null).dismiss();
        view(R.id.swAccessControl).performClick();
        view(R.id.swAccessControl).performClick(); // on again: the empty answer starts access once
        // pickReader waits for the list, so returning at all proves that access started again.
        pickReader();
    }

    @Test
    public void cachedRolesServeThreeDaysThenTheServerIsAsked() {
        open("token-jane", 1, "FOB-1001");
        // The first open fetched and cached the roles, with the time shown in tvMobAccessDate.
        await(() -> !prefs().getCR().isEmpty());
        assertTrue(shown(CheckInFragment.class, R.id.tvMobAccessDate).startsWith("Updated: "));
        // With the server down, a 2-day-old cache still opens the reader list. At 4 days the app
        // asks the server instead, fails with check_internet_connection and opens no list.
        server.stop();
        prefs().setSavedTS(daysAgo(2));
        view(R.id.tvAccessControl).performClick();
        pickReader();
        prefs().setSavedTS(daysAgo(4));
        assertEquals(str(R.string.check_internet_connection), toastAfter(() -> view(R.id.tvAccessControl).performClick()));
        assertNull(readers());
    }

    @Test
    public void withoutFobIdOrBluetoothOrAsGuestNothingIsSent() {
        open("token-ethan", 9, "");
        BluetoothAdapter.getDefaultAdapter().disable();
        // With Bluetooth off, the tap only toasts.
        assertEquals("Please switch on your device`s Bluetooth.", toastAfter(() -> view(R.id.tvAccessControl).performClick()));
        BluetoothAdapter.getDefaultAdapter().enable();
        view(R.id.tvAccessControl).performClick();
        BluetoothDevice device = pickReader();
        // With no fob id, picking a reader shows a snackbar instead of connecting: no GATT is
        // opened and scanning stops.
        assertEquals("No FobId associated to account.", await(() -> {
            TextView bar = main.findViewById(com.google.android.material.R.id.snackbar_text);
            return bar == null ? null : bar.getText().toString();
        }));
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        assertFalse(MainActivity.scannerViewModel.getScannerState().isScanning());
        // As a guest, the tap stops at guest_no_fobid_msg.
        prefs().setGuest(true);
        assertEquals(str(R.string.guest_no_fobid_msg), toastAfter(() -> view(R.id.tvAccessControl).performClick()));
    }

    @Test
    public void failedWriteAndServerDownAreReported() {
        open("token-jane", 1, "FOB-1001");
        view(R.id.tvAccessControl).performClick();
        // A refused write is reported with fob_id_not_sent, naming the reader.
        connects(pickReader(), BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED);
        assertEquals(app.getString(R.string.fob_id_not_sent, "Front Gate"), ShadowToast.getTextOfLatestToast());

        // With the server stopped, a failed check-in keeps the picked place (id 1) and stays on
        // the screen, unlike a successful one.
        server.stop();
        row(R.id.rvPlaces, 0).performClick();
        assertEquals(str(R.string.check_internet_connection), toastAfter(() -> view(R.id.btConfirmCheckin).performClick()));
        assertEquals(1, NearbyPlacesAdapter.selectedPlaceId);
        assertTrue(top() instanceof CheckInFragment);
        // The upload is attempted and fails, with its own toast.
        prefs().setUpdateDp(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("Failed to upload Photo.", toastAfter(this::takePhoto));
    }
}
