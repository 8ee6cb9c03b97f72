/*
 * Robolectric tests for the map screen: GoogleMapFragment inside MainActivity, GoogleMapActivity,
 * the info and memory windows, and EyeViewActivity. device() signs in as user 1, grants location,
 * camera and storage permissions, enables GPS and feeds one fix with a chosen accuracy. openMap()
 * then opens the map from a smart button fetched from the server, or from the drawer, and waits
 * until the sub-place list holds the expected count. Markers, camera, info windows and dialogs are
 * read only after the main looper has been idled, so posted work has run. Each fix advances a
 * shared clock by a minute, so every fix is newer than the one before.
 */
package com.quadazo.pecansquarelifeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.*;
import android.location.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import com.google.gson.*;
import com.quadazo.pecansquarelifeapp.activity.*;
import com.quadazo.pecansquarelifeapp.fragment.*;
import com.quadazo.pecansquarelifeapp.hereandhounds.activity.EyeViewActivity;
import com.quadazo.pecansquarelifeapp.hereandhounds.augmentedreality.AppuntaConstants;
import com.quadazo.pecansquarelifeapp.model.*;
import com.quadazo.pecansquarelifeapp.rest.*;
import com.quadazo.pecansquarelifeapp.stub.StandInServer;
import com.quadazo.pecansquarelifeapp.utils.SmartButtonEventHandler;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

/** The map (GoogleMapFragment in MainActivity, GoogleMapActivity), info windows, memories, AR. */
public class GoogleMapFragmentTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private GoogleMapFragment map;
    /**
     * Each fix adds 60000 ms to this, and the elapsed-realtime stamp uses the same value, so later
     * fixes always carry later times.
     */
    private long time = System.currentTimeMillis();

    /** Jane signed in, a GPS fix at Central Park. */
    private void device(float accuracy) {
        signIn("token-jane", 1);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled("gps", true);
        // Accuracy is the test's lever: 10 meets the 100 m rule for AR, 150 does not.
        fix(33.08, -97.26, accuracy);
    }

    private void fix(double lat, double lng, float accuracy) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        fix.setTime(time += 60000);
        // Milliseconds times 1,000,000 gives nanoseconds.
        fix.setElapsedRealtimeNanos(time * 1000000);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }

    private SensorManager sensors() {
        SensorManager sm = app.getSystemService(SensorManager.class);
        // Registers both sensors; without them, the AR button answers with the unsupported-phone
        // message.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return sm;
    }

    private void home() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("AnnouncementFragment"));
        main.onBackPressed();
    }

    private void smartButton(String type) throws Exception {
        home();
        // Fetches the "Users" smart buttons synchronously with execute() and takes the first one
        // of the type (get() throws if there is none), then runs its handler as a tap would.
        new SmartButtonEventHandler("test", main, ApiClient.getClient().create(ApiInterface.class).getSmartButtons("Users", "")
                .execute().body().getSmartButtons().stream().filter(b -> b.getType().equals(type)).findFirst().get(), null).handleEvents(null);
    }

    private void openMap(int places) throws Exception {
        openMap(places, false);
    }

    /** From a map smart button, or from the drawer as a new process does it (no static context yet). */
    private void openMap(int places, boolean fromDrawer) throws Exception {
        GoogleMapFragment.isMemoryButtonClicked = true;
        if (fromDrawer) {
            java.lang.reflect.Field context = GoogleMapFragment.class.getDeclaredField("context");
            // The field is static, so it is set with a null receiver; clearing it imitates a fresh
            // process before the drawer opens the map.
            context.setAccessible(true);
            context.set(null, null);
            home();
            main.findViewById(R.id.activity_main_tv_map).performClick();
        } else {
            smartButton("map");
        }
        // Waits until the map fragment is on top and resumed.
        map = await(() -> top() instanceof GoogleMapFragment && top().isResumed() ? (GoogleMapFragment) top() : null);
        // Then waits until the sub-place adapter holds the expected count and at least one child
        // is laid out, so tapSub has views to click.
        await(() -> subs().getAdapter() != null && subs().getAdapter().getItemCount() == places && subs().getChildCount() > 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment top() {
        // Idling first lets pending fragment transactions finish before the container is read.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container);
    }

    private View view(int id) {
        return map.requireView().findViewById(id);
    }

    private RecyclerView subs() {
        return (RecyclerView) view(R.id.rvSubPlaces);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private Marker tapSub(int position) {
        subs().getChildAt(position).performClick();
        return last();
    }

    private Marker last() {
        idle();
        // The newest marker is last in the list, so after a tap this is the marker the tap added.
        return googleMap().getMarkers().get(googleMap().getMarkers().size() - 1);
    }

    private GoogleMap googleMap() {
        return ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private View window(Class<? extends Fragment> type) {
        idle();
        // The first fragment of the type that has a view, or null when none is open; tests use
        // null to assert that a window closed.
        return main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance)
                .map(Fragment::getView).filter(v -> v != null).findFirst().orElse(null);
    }

    private List<String> memories() {
        // Memory markers are told apart by their snippet.
        return googleMap().getMarkers().stream().filter(m -> "MEMORY_VIEW_MARKER".equals(m.getSnippet())).map(Marker::getTitle).collect(Collectors.toList());
    }

    private void awaitSnackbar(String text) {
        await(() -> {
            TextView bar = main.findViewById(com.google.android.material.R.id.snackbar_text);
            return bar != null && text.equals(text(bar));
        });
    }

    /** Also the rule: only places with the "map" feature are listed. */
    @Test
    public void placeGroupsListTheirMappablePlacesOrNone() throws Exception {
        // Stops the default server and starts another on a temporary copy of the data file with
        // edited places; port 0 lets the system choose a free port.
        server.stop();
        JsonObject data = new JsonParser().parse(Files.readString(Paths.get("stubs/server/data.json"))).getAsJsonObject();
        for (int i : new int[]{2, 5}) { // Tennis Courts (group 1) and Pecan Coffee House (group 2) lose "map"
            data.getAsJsonArray("places").get(i).getAsJsonObject().add("ui_features", new JsonArray());
        }
        data.getAsJsonArray("places").get(1).getAsJsonObject().remove("latitude"); // Community Pool
        server = StandInServer.start(0, Files.writeString(Files.createTempFile("data", ".json"), data.toString()).toString());
        // Points the API client at the new server's address.
        System.setProperty("server.url", server.baseUrl());
        device(10);
        // Five sub-places less the one that lost "map" leaves four; the place without a latitude
        // is still listed.
        openMap(4);
        RecyclerView groups = (RecyclerView) view(R.id.place_recycler);
        assertEquals(2, groups.getAdapter().getItemCount()); // Place menus with show_on_map, by id
        assertEquals("Parks & Amenities", text(groups.getChildAt(0).findViewById(R.id.txtTitle)));
        assertEquals("Central Park", text(subs().getChildAt(0)));
        subs().getChildAt(1).performClick(); // no coordinates, no marker
        // Every place in the second group has lost "map", so the snackbar appears and the
        // sub-place list is hidden.
        groups.getChildAt(1).performClick();
        awaitSnackbar("No places available");
        assertEquals(View.GONE, subs().getVisibility());
        openMap(4); // the first group again, highlighted
        TextView first = ((RecyclerView) view(R.id.place_recycler)).getChildAt(0).findViewById(R.id.txtTitle);
        assertEquals(main.getColor(R.color.white), first.getCurrentTextColor());
    }

    /** Also the rule: green marker and "Open Now" when open, orange and "Currently Closed" when not. */
    @Test
    public void subPlaceDropsItsMarkerAndOpensItsWindow() throws Exception {
        device(10);
        openMap(5);
        String[] names = {"Central Park", "Community Pool"};
        int[] icons = {R.drawable.green_location_marker, R.drawable.orange_location_marker};
        String[] states = {"Open Now", "Currently Closed"};
        for (int i = 0; i < 2; i++) {
            Marker marker = tapSub(i);
            assertEquals(names[i], marker.getTitle());
            assertEquals(icons[i], marker.getIcon().getResourceId());
            // The camera is centred on the marker just added.
            assertEquals(marker.getPosition(), googleMap().getCameraPosition().target);
            assertEquals(names[i], text(window(InfoWindowFragment.class).findViewById(R.id.tvPlaceTitle)));
            assertEquals(states[i], text(window(InfoWindowFragment.class).findViewById(R.id.open_or_close)));
        }
        tapSub(0);
        // Tapping the first place again shows the AR button.
        assertEquals(View.VISIBLE, view(R.id.ar_button).getVisibility());
    }

    @Test
    public void infoWindowOpensDirectionsAndDetailsAndClosesOnMarkerTap() throws Exception {
        device(10);
        openMap(5);
        Marker marker = tapSub(0);
        window(InfoWindowFragment.class).findViewById(R.id.btDirection).performClick();
        assertEquals("http://maps.google.com/maps?daddr=33.08,-97.26()", shadowOf(main).getNextStartedActivity().getDataString());
        // clickMarker returns true when the tap is handled; tapping the marker while its window is
        // open closes the window, and the next tap reopens it.
        assertTrue(googleMap().clickMarker(marker));
        assertNull(window(InfoWindowFragment.class));
        googleMap().clickMarker(marker);
        window(InfoWindowFragment.class).findViewById(R.id.rlTextArea).performClick();
        // The detail page is given the place's id, 1, in its arguments.
        assertEquals(1, await(() -> top() instanceof PADetailsFragment ? top() : null).requireArguments().getInt("id"));
    }

    @Test
    public void memoriesShowWithTheirWindowThenHideAndNoneSaysSo() throws Exception {
        device(10);
        openMap(5);
        View button = view(R.id.memory_button);
        button.performClick();
        // Memory markers are added asynchronously.
        await(() -> !memories().isEmpty());
        assertEquals(List.of("Our garden plot", "Sunset walk"), memories()); // Jane's, one marker each
        googleMap().clickMarker(last());
        ImageView photo = window(InfoMemoryFragment.class).findViewById(R.id.card_memory_image);
        await(() -> { // Picasso hands its result over 200 ms later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return photo.getDrawable();
        });
        // The button's second click replaces the sub-place adapter, so the old one is kept to
        // detect the reload.
        Object group = subs().getAdapter();
        button.performClick();
        await(() -> subs().getAdapter() != group); // the group reloaded
        assertTrue(memories().isEmpty());
        // From a fix farther north, the same button finds no memories and shows a toast.
        fix(33.30, -97.26, 10);
        button.performClick();
        assertEquals(main.getString(R.string.no_memory_found), awaitToast());
    }

    @Test
    public void currentLocationShowsOnceZoomMovesAndBackPops() throws Exception {
        device(10);
        openMap(5);
        // The current-location marker is the only one with a bitmap icon.
        await(() -> googleMap().getMarkers().stream().anyMatch(m -> m.getIcon().getBitmap() != null));
        fix(33.10, -97.20, 10); // one fix only: this one is not shown
        List<LatLng> current = googleMap().getMarkers().stream().filter(m -> m.getIcon().getBitmap() != null).map(Marker::getPosition).collect(Collectors.toList());
        assertEquals(List.of(new LatLng(33.08, -97.26)), current);
        float zoom = googleMap().getCameraPosition().zoom;
        view(R.id.zoom_in).performClick();
        // A delta of 0: each button moves the zoom by exactly one level.
        assertEquals(zoom + 1, googleMap().getCameraPosition().zoom, 0);
        view(R.id.zoom_out).performClick();
        assertEquals(zoom, googleMap().getCameraPosition().zoom, 0);
        view(R.id.ivBackFromDetails).performClick();
        // Back from the map leaves the container empty.
        assertNull(top());
    }

    /** Also the rules: a fix within 100 m, both sensors; Jane's memories join the community's while not approved. */
    @Test
    public void arWaitsForAGoodFixNeedsSensorsAndOpensEyeViewOrSaysNothingNear() throws Exception {
        // A 150 m accuracy is too coarse, so AR first waits for a better fix.
        device(150);
        openMap(5, true);
        tapSub(0); // Central Park offers "ar"
        View ar = view(R.id.rlArAlternate);
        assertEquals(View.VISIBLE, ar.getVisibility());
        ar.performClick();
        // After a second the waiting dialog shows; after 30 more the wait gives up, hides it and
        // toasts that nothing is near.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // waiting on location data
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.no_nearby_places_message), ShadowToast.getTextOfLatestToast());
        ar.performClick(); // waits again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A fix within the limit, but no sensors are registered yet, so AR is refused as
        // unsupported.
        fix(33.0802, -97.26, 10);
        ar.performClick();
        assertEquals(main.getString(R.string.phone_not_support_ar_message), ShadowToast.getTextOfLatestToast());
        sensors();
        ar.performClick();
        Intent eye = awaitStarted(main);
        assertEquals(EyeViewActivity.class.getName(), eye.getComponent().getClassName());
        // The intent carries the nearby places and the memories as serializable lists.
        assertTrue(((List<?>) eye.getSerializableExtra("nearbyplace")).stream().anyMatch(p -> ((OPA) p).name.equals("Dog Park")));
        assertEquals(List.of("First snow at the park", "Pool opening day", "Sunset walk", "Our garden plot"),
                ((List<?>) eye.getSerializableExtra("memory")).stream().map(m -> ((Memory) m).getTitle()).collect(Collectors.toList()));
        // A good fix far away: no place is near, and a snackbar says so.
        fix(33.30, -97.26, 10);
        ar.performClick();
        awaitSnackbar(main.getString(R.string.no_nearby_places_not_found));
        // A coarse fix again starts a new wait.
        fix(33.08, -97.26, 150);
        ar.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        view(R.id.ivBackFromDetails).performClick(); // leaving stops the wait
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void googleMapActivityShowsGroupsAndRunsArWithTheButtonRadius() throws Exception {
        device(10);
        sensors();
        smartButton("ar");
        GoogleMapActivity activity = Robolectric.buildActivity(GoogleMapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView groups = activity.findViewById(R.id.place_recycler);
        await(() -> groups.getChildCount() > 0);
        assertEquals("Parks & Amenities", text(groups.getChildAt(0).findViewById(R.id.txtTitle)));
        activity.findViewById(R.id.ar_button).performClick();
        assertEquals(EyeViewActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        assertEquals(1500, AppuntaConstants.MAX_DISTANCE, 0); // the AR smart button's radius
        // The activity finishes itself after starting the eye view.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googleMapActivityWaitsAgainAndStopsWaitingWhenLeft() throws Exception {
        device(150);
        smartButton("ar");
        ActivityController<GoogleMapActivity> screen = Robolectric.buildActivity(GoogleMapActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        View ar = screen.get().findViewById(R.id.ar_button);
        ar.performClick();
        // Lets the first wait run out before starting a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        ar.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        // Destroying the activity mid-wait stops the timer, so no later alert replaces the
        // progress dialog.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertSame(wait, ShadowDialog.getLatestDialog()); // no "nothing near" alert after leaving
    }

    @Test
    public void eyeViewPlacesWhatItWasGivenByBearingAndTurnsWithTheCompass() {
        device(10);
        SensorManager sm = sensors();
        Gson gson = new Gson();
        // One place to the north (higher latitude) and one memory to the east (less negative
        // longitude) of the fix.
        Intent intent = new Intent().putExtra("nearbyplace", new ArrayList<>(List.of(gson.fromJson("{name:North,latitude:33.09,longitude:-97.26}", OPA.class))))
                .putExtra("memory", new ArrayList<>(List.of(gson.fromJson("{title:East,lat:33.08,lng:-97.25}", Memory.class))));
        EyeViewActivity eye = Robolectric.buildActivity(EyeViewActivity.class, intent).setup().get();
        ViewGroup labels = eye.findViewById(R.id.flLabels);
        float[][] fields = {{0, -20, -40}, {-20, -20, 0}}; // upright, looking north, then east
        for (int east = 0; east < 2; east++) {
            // Gravity entirely on the y axis: the phone held upright.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, 9.81f, 0}).build());
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), fields[east]).build());
            // The heading reads 0° with the first field and 90° with the second.
            assertEquals(east * 90 + "°", text(eye.findViewById(R.id.tvHeading)));
            // Label 0 is the place and label 1 the memory; the one not ahead is hidden.
            assertEquals(View.GONE, labels.getChildAt(1 - east).getVisibility());
            assertTrue(text(labels.getChildAt(east)).startsWith(east == 0 ? "North\n" : "East\n"));
        }
    }
}
