/*
 * Drives the places-and-clubs list through the real activity: each test signs in, opens a list by
 * tapping a menu row, a smart button or pushing a fragment, then reads rows back through the list
 * adapter. It checks names and open state, the nearby filter and its chips, search, details with
 * services and day-by-day slots, reserving and cancelling, pull to refresh and back handling.
 * Every view helper reads the fragment on top of the activity's full container, so it must run
 * after the expected fragment is resumed. PAFragment's mutable statics are reset before each test
 * so one test's mode cannot reach the next. Reservations are checked both on screen and in the
 * test server's in-memory store.
 */
package com.quadazo.pecansquarelifeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.adapter.PAReservationAdapter;
import com.quadazo.pecansquarelifeapp.adapter.PAServiceAdapter;
import com.quadazo.pecansquarelifeapp.fragment.FollowingFragment;
import com.quadazo.pecansquarelifeapp.fragment.PADetailsFragment;
import com.quadazo.pecansquarelifeapp.fragment.PAFragment;
import com.quadazo.pecansquarelifeapp.fragment.SearchPAFragment;
import com.quadazo.pecansquarelifeapp.model.OPA;
import com.quadazo.pecansquarelifeapp.model.ReservationModel;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.stub.StandInServer;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Places and clubs (PAFragment, its search and details) as MainActivity hosts them, for
 * Jane (user 1) against the stand-in server.
 */
public class PAFragmentTest extends AppTest {

    /**
     * Names in the exact order the list shows them. SPORTS is both the sports-places smart
     * button's list and the member's own places once place 5 (Fitness Center) is reserved.
     */
    private static final List<String> PARKS = Arrays.asList("Central Park", "Community Pool", "Tennis Courts", "Dog Park", "Fitness Center");
    private static final List<String> SPORTS = Arrays.asList("Community Pool", "Tennis Courts", "Fitness Center");
    /**
     * Set by home(); every view helper below reads through it, so home() or parks() must run
     * first.
     */
    private MainActivity main;

    /** PAFragment keeps its mode in statics; a new process starts without them. */
    @Before
    public void freshProcess() throws Exception {
        // Only static, non-final fields are reset: finals cannot be set this way and hold
        // constants.
        for (Field f : PAFragment.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                Class<?> t = f.getType();
                // booleans become false, ints 0, any List type a fresh empty ArrayList (so code
                // that adds to it, such as the viewed-details list checked later, starts at size
                // 0), and every other reference null.
                f.set(null, t == boolean.class ? false : t == int.class ? 0 : List.class.isAssignableFrom(t) ? new ArrayList<>() : null);
            }
        }
    }

    /** Signed in as the login leaves it, the announcements closed, the menus loaded. */
    private void home(String token, int userId) {
        // The announcement fragment opens over the menus after sign-in. The test waits for it to
        // exist before pressing back, because a back press any earlier would act on whatever
        // screen is on top at that moment.
        signIn(token, userId);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("AnnouncementFragment"));
        main.onBackPressed();
    }

    /** Jane's Parks & Amenities menu (menu 2: places 1-5) once listed. */
    private void parks() {
        home("token-jane", 1);
        // Position 1 is the second menu row, the parks menu.
        tapMenu(1);
        awaitTop(PAFragment.class);
        // Waiting for five rows, not just a resumed fragment, means the list's server answer has
        // arrived.
        awaitNames(5);
    }

    private void tapMenu(int position) {
        RecyclerView menus = main.findViewById(R.id.activity_main_rv_menus);
        await(menus::getAdapter);
        // findViewHolderForAdapterPosition gives null for rows not yet laid out, so it scrolls
        // first and then waits for the holder.
        menus.scrollToPosition(position);
        RecyclerView.ViewHolder holder = await(() -> menus.findViewHolderForAdapterPosition(position));
        // The click goes to the row's first_menu child, which holds the listener, not to itemView.
        holder.itemView.findViewById(R.id.first_menu).performClick();
    }

    private Fragment top() {
        // Idling first runs pending fragment transactions and posted callbacks, so each call can
        // change what is on top.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(main.getFullContainerId());
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T awaitTop(Class<T> type) {
        // Needs both the type and the resumed state; null keeps await polling.
        return (T) await(() -> type.isInstance(top()) && top().isResumed() ? top() : null);
    }

    private <T extends View> T view(int id) {
        // requireView throws if the top fragment has no view yet.
        return top().requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list's rows as shown: name and open state. */
    private List<String> rows(int field) {
        // Each row comes from a fresh adapter view (no convertView), so every row counts whether
        // or not it is on screen. field is a TextView id inside the row layout.
        ListView list = view(R.id.fragment_pa_listview);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(text(list.getAdapter().getView(i, null, list), field));
        }
        return shown;
    }

    private List<String> names() {
        return rows(R.id.row_pa_tv_name);
    }

    /** The names once the list shows the given number of rows. */
    private List<String> awaitNames(int count) {
        // The instanceof check keeps a list still leaving the screen from being read.
        return await(() -> top() instanceof PAFragment && names().size() == count ? names() : null);
    }

    private View holderView(RecyclerView list, int position) {
        list.scrollToPosition(position);
        return await(() -> list.findViewHolderForAdapterPosition(position) != null ? list.findViewHolderForAdapterPosition(position).itemView : null);
    }

    /** A time slot button of the open details: day 0 is today. */
    private TextView slot(int day, int position) {
        // day is the child index in the days layout (0 today, 2 the day after tomorrow) and
        // position the slot index in that day's RecyclerView. Each missing step returns null so
        // await keeps polling until both are laid out.
        return await(() -> {
            LinearLayout days = view(R.id.pa_details_ll_reservations);
            RecyclerView slots = days.getChildCount() > day ? days.getChildAt(day).findViewById(R.id.row_pa_reservation_rv_slots) : null;
            RecyclerView.ViewHolder holder = slots != null ? slots.findViewHolderForAdapterPosition(position) : null;
            return holder != null ? (TextView) holder.itemView.findViewById(R.id.txtTitle) : null;
        });
    }

    /** A finger's tap: a disabled view takes it without clicking. */
    private static void tap(View v) {
        // Touch events go through dispatchTouchEvent, which respects the enabled state, unlike
        // performClick. Down and up are sent at (2, 2) 50 ms apart, then the looper is idled so
        // the click handler runs.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void backKey() {
        View decor = main.getWindow().getDecorView();
        // Both halves are needed because back is acted on at key up. Sending them to the decor
        // view takes the same route as a hardware key.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void openDetails(int position, String name) {
        ListView list = view(R.id.fragment_pa_listview);
        // The view from getView is not attached to the ListView, so this relies on the row
        // carrying its own click listener; the list's item-click would not fire.
        list.getAdapter().getView(position, null, list).performClick();
        awaitTop(PADetailsFragment.class);
        // A non-empty description means the details request has answered.
        await(() -> !text(R.id.pa_details_tv_description).isEmpty());
        assertEquals(name, text(R.id.pa_details_tv_name));
    }

    /** Search form opened from the options menu: word and reservable flag, then Search. */
    private void search(String word, boolean reservable) {
        assertTrue(main.getSupportActionBar().isShowing());
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menu_community_search).isVisible());
        // The search item must be on a showing action bar and visible; clicking it opens the
        // search form on top.
        shadowOf(main).clickMenuItem(R.id.menu_community_search);
        awaitTop(SearchPAFragment.class);
        assertEquals("Search Parks & Amenities", text(R.id.search_pa_tv_title));
        ((EditText) view(R.id.search_pa_et_search)).setText(word);
        ((SwitchCompat) view(R.id.search_pa_sw_flag)).setChecked(reservable);
        // Search returns to the list, so the names read next are the filtered ones.
        view(R.id.search_pa_btn_search).performClick();
        awaitTop(PAFragment.class);
    }

    /** Another session reserves through the server's API as that member. */
    private void reserveAs(String token, int placeId, int dayOffset, String time) throws Exception {
        // LocalDate prints yyyy-MM-dd; time is 24-hour, for example "18:00". dayOffset 0 books
        // today.
        String json = "{\"place_id\":" + placeId + ",\"date\":\"" + LocalDate.now().plusDays(dayOffset) + "\",\"time\":\"" + time + "\"}";
        // A separate OkHttpClient with its own bearer header, so the app's client and its
        // running-call count are untouched.
        Request request = new Request.Builder().url(server.baseUrl() + "reservations").header("Authorization", "Bearer " + token)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        assertTrue(new OkHttpClient().newCall(request).execute().isSuccessful());
    }

    private JsonArray serverReservations() throws Exception {
        Field db = StandInServer.class.getDeclaredField("db");
        db.setAccessible(true);
        // Reads the server's private db object; the array is the live store, so later size checks
        // see removals.
        return ((JsonObject) db.get(server)).getAsJsonArray("reservations");
    }

    @Test
    public void placeAndClubMenusListTheirRowsWithOpenState() {
        home("token-jane", 1);
        tapMenu(1); // Parks & Amenities, menu 2: places 1-5
        awaitTop(PAFragment.class);
        assertEquals(PARKS, awaitNames(5));
        assertEquals("Parks & Amenities", text(R.id.chat_tool_name));
        // startsWith, because more text can follow "Open Now".
        assertTrue(rows(R.id.row_pa_tv_open_close).get(0).startsWith("Open Now")); // open day and night
        assertEquals("Currently Closed", rows(R.id.row_pa_tv_open_close).get(1)); // no open periods

        // The list's back arrow returns to the menus before the next menu is tapped.
        view(R.id.ivBackFromDetails).performClick();
        tapMenu(4); // Clubs
        awaitTop(PAFragment.class);
        assertEquals(Arrays.asList("Running Club", "Garden Club", "Book Club", "Chess Club"), awaitNames(4));
        assertEquals("Clubs", text(R.id.chat_tool_name));
    }

    @Test
    public void profileEntriesListJoinedClubsAndReservedPlacesOrSayNone() {
        home("token-jane", 1);
        main.pushFragment(PAFragment.newInstance("ProfileMyClubsAndGroups")); // as CheckInFragment's "my" entry
        awaitTop(PAFragment.class);
        assertEquals(Arrays.asList("Running Club", "Garden Club"), awaitNames(2));
        main.pushFragment(PAFragment.newInstance("ProfileMyPlaces"));
        awaitTop(PAFragment.class);
        assertEquals(Arrays.asList("Community Pool", "Tennis Courts"), awaitNames(2));

        // The client is rebuilt after the token switch, as every token change in these tests does,
        // so later requests use the new token.
        prefs().setUserToken("token-noah"); // Noah joined no club and reserved nothing
        ApiClient.setClient();
        main.pushFragment(PAFragment.newInstance("ProfileMyPlaces"));
        awaitTop(PAFragment.class);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText appends to found on each poll, so the first match ends the wait.
        await(() -> {
            main.getWindow().getDecorView().findViewsWithText(found, "No records found.", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        // The message is shown with no rows behind it.
        assertEquals(0, names().size());
    }

    @Test
    public void plainEntryShowsItsOwnTitleAndLoadsTheRetailSection() {
        home("token-jane", 1);
        // The list of this pushed entry shows three rows before back is pressed.
        main.pushFragment(PAFragment.newInstance("Parks & Amenities", true, "8", "Sports Places"));
        awaitNames(3);
        main.onBackPressed(); // the activity's back, not the list's own
        tapMenu(4); // Clubs
        awaitNames(4);
        assertEquals("Clubs", text(R.id.chat_tool_name));

        main.pushFragment(PAFragment.newInstance("Retail & Commercial"));
        assertEquals(6, awaitNames(6).size());
        // The latest dialog shown must be dismissed by the time the six rows are listed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingBeforeTheMenuAnswersKeepsTheAppRunning() {
        home("token-jane", 1);
        tapMenu(2); // Retail & Commercial: its answer holds a retail item
        // Executing transactions without idling the looper attaches the list while its request is
        // still in flight, so back closes it before the answer comes.
        main.getSupportFragmentManager().executePendingTransactions();
        main.getSupportFragmentManager().findFragmentById(main.getFullContainerId()).requireView().findViewById(R.id.ivBackFromDetails).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // Zero running calls on the app's own dispatcher means the answer has arrived. The idle
        // below delivers it to the closed list, and the test passes if nothing throws.
        await(() -> ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle(); // the answer reaches the closed list
    }

    @Test
    public void openNowNearbyShowsChipsThatFilterAndResetShowsAll() {
        // Permission, an enabled GPS provider and a fix are all set before the list loads, so it
        // has a location when the filter is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location atDogPark = new Location(LocationManager.GPS_PROVIDER);
        // The fix is placed so that Dog Park is the nearest place.
        atDogPark.setLatitude(33.0825);
        atDogPark.setLongitude(-97.264);
        atDogPark.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(atDogPark);
        parks();
        assertEquals("Open Now Nearby", text(R.id.open_now_nearby));
        assertEquals(View.VISIBLE, view(R.id.open_now_nearby).getVisibility());

        view(R.id.open_now_nearby).performClick();
        assertEquals("Reset Filter", text(R.id.open_now_nearby));
        List<String> open = names();
        assertEquals("Dog Park", open.get(0)); // nearest first
        assertTrue(open.contains("Central Park"));
        assertFalse(open.contains("Community Pool")); // never open
        // The tag chips appear only while the nearby filter is on; position 3 is Pets.
        RecyclerView chips = view(R.id.rvTags);
        assertEquals(View.VISIBLE, chips.getVisibility());
        assertEquals(5, chips.getAdapter().getItemCount());
        assertEquals("Pets", text(holderView(chips, 3), R.id.row_filter_tag_tv_name));

        holderView(chips, 3).performClick(); // Pets
        assertEquals(Arrays.asList("Dog Park"), names());
        holderView(chips, 2).performClick(); // Family too: places with any selected chip
        assertEquals(Arrays.asList("Dog Park", "Central Park"), names());
        holderView(chips, 3).performClick(); // Pets off
        assertEquals(Arrays.asList("Central Park"), names());
        holderView(chips, 2).performClick(); // the last one off: all again
        assertEquals(open, names());

        // Reset restores menu order and hides the chips.
        view(R.id.open_now_nearby).performClick();
        assertEquals("Open Now Nearby", text(R.id.open_now_nearby));
        assertEquals(View.GONE, chips.getVisibility());
        assertEquals(PARKS, names());

        view(R.id.open_now_nearby).performClick();
        // Chip selection survives leaving the list, so the trails menu opens already filtered to
        // Outdoor.
        holderView(chips, 0).performClick(); // Outdoor, kept for the next menu
        view(R.id.ivBackFromDetails).performClick();
        tapMenu(3); // Trails, menu 4: places 1, 4 and 7
        assertEquals(Arrays.asList("Central Park", "Dog Park", "Lakeside Trail"), await(() -> top() instanceof PAFragment && !names().isEmpty() ? names() : null));
    }

    @Test
    public void searchFiltersByNameDropsReservablePlacesWhenOffAndEmptyShowsAll() {
        parks();
        // Name matching ignores case. With the switch off, places that hold reservable events are
        // dropped.
        search("PARK", true);
        assertEquals(Arrays.asList("Central Park", "Dog Park"), names());
        search("park", false); // Central Park holds reservable events
        assertEquals(Arrays.asList("Dog Park"), names());
        search("", false);
        assertEquals(PARKS, names());

        view(R.id.ivBackFromDetails).performClick();
        tapMenu(2); // Retail & Commercial: a coffee house
        awaitNames(1);
        // After a search, details still show the section's title.
        search("coffee", true);
        openDetails(0, "Pecan Coffee House");
        assertEquals("Retail & Commercial", text(R.id.pa_details_tv_title));
    }

    @Test
    public void rowOpensDetailsWithServicesAndSlotsByDate() {
        parks();
        // Position 1 in PARKS is Community Pool.
        openDetails(1, "Community Pool");
        assertEquals("Currently Closed", text(R.id.pa_details_tv_open_close));
        assertEquals(View.VISIBLE, view(R.id.pa_details_iv_image).getVisibility());
        assertTrue(text(R.id.pa_details_tv_description).startsWith("Lap lanes and a kids' pool."));
        RecyclerView services = view(R.id.pa_details_rv_services);
        assertEquals(2, services.getAdapter().getItemCount());
        assertEquals("Lap Lane", text(holderView(services, 0), R.id.raw_pa_services_tv_title));
        assertEquals("30 Minutes", text(holderView(services, 0), R.id.raw_pa_services_tv_time));
        assertEquals("$ 25.00", text(holderView(services, 1), R.id.raw_pa_services_tv_amount));
        LinearLayout days = view(R.id.pa_details_ll_reservations);
        // Seven day rows, the first dated today in CommonUtils' "EEEE, MMM dd" form.
        assertEquals(7, days.getChildCount());
        assertEquals(CommonUtils.getStringFormat(LocalDate.now().toString(), "yyyy-MM-dd", "EEEE, MMM dd"),
                text(days.getChildAt(0), R.id.row_pa_reservation_tv_date));
        assertEquals("Reserve 9:00 AM - 10:00 AM", slot(0, 0).getText().toString());
        assertEquals("Cancel 11:00 AM - 12:00 PM\nJane Doe\nLessons only", slot(2, 2).getText().toString()); // her pending lesson
        // The static viewed-details list starts empty after the reset, so one entry with id 2 is
        // this opening alone.
        assertEquals(1, PAFragment.lsDetailViewed.size());
        assertEquals(2, PAFragment.lsDetailViewed.get(0).id);

        // paid starts at -1, so reading 0 later proves the callback ran with amount 0 for the
        // service that has no price.
        int[] paid = {-1};
        // Gson reads the single-quoted JSON leniently. The adapter is built directly, outside the
        // screen.
        PAServiceAdapter priced = new PAServiceAdapter(main, new Gson().fromJson(
                "{'services':[{'amount':'2500'},{'name':'Open Swim'}]}", OPA.class), (opa, id, amount, time) -> paid[0] = amount);
        PAServiceAdapter.Viewholder row = priced.onCreateViewHolder(new FrameLayout(main), 0);
        priced.onBindViewHolder(row, 0);
        // Rebinding one holder from a priced row to an unpriced one checks that the old amount
        // text is cleared.
        priced.onBindViewHolder(row, 1); // recycled for a service without a price
        assertEquals("", text(row.itemView, R.id.raw_pa_services_tv_amount));
        row.itemView.findViewById(R.id.raw_pa_services_tv_select).performClick();
        assertEquals(0, paid[0]);
        PAReservationAdapter slots = new PAReservationAdapter(main, new Gson().fromJson(
                "{'time_slots':[{'desc':'9:00 AM','state':'available'},{'desc':'10:00 AM','state':'closed'}]}", ReservationModel.class), "2");
        PAReservationAdapter.ViewHolder slot = slots.onCreateViewHolder(new FrameLayout(main), 0);
        slots.onBindViewHolder(slot, 0);
        // Rebinding from an available slot to a closed one must replace the text and disable the
        // title.
        slots.onBindViewHolder(slot, 1); // recycled for a slot in another state
        assertEquals("10:00 AM", slot.title.getText().toString());
        assertFalse(slot.title.isEnabled());
    }

    @Test
    public void availableSlotReservesWithTheChosenServiceAndCancelFreesIt() throws Exception {
        parks();
        openDetails(1, "Community Pool");
        // The second service's select button sets the service the next reservation carries.
        holderView(view(R.id.pa_details_rv_services), 1).findViewById(R.id.raw_pa_services_tv_select).performClick();
        assertEquals("Selected: Swim Lesson, 45 min, $ 25.00", text(R.id.pa_details_tv_selected_service));

        // tap, not performClick, so a disabled slot would ignore it.
        tap(slot(0, 0));
        await(() -> slot(0, 0).getText().toString().equals("Cancel 9:00 AM - 10:00 AM\nJane Doe"));
        JsonArray all = serverReservations();
        // New reservations are appended, so the last entry is the one just made.
        JsonObject made = all.get(all.size() - 1).getAsJsonObject();
        assertEquals(LocalDate.now().toString(), made.get("date").getAsString());
        assertEquals("swim-lesson", made.get("service_id").getAsString());
        assertEquals("pending", made.get("state").getAsString());
        // The count is taken after booking, so cancelling must bring it down by one.
        int count = serverReservations().size();

        tap(slot(0, 0));
        await(() -> slot(0, 0).getText().toString().equals("Reserve 9:00 AM - 10:00 AM"));
        assertEquals(count - 1, serverReservations().size());
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        home("token-jane", 1);
        main.pushFragment(PAFragment.newInstance("ProfileMyPlaces"));
        awaitTop(PAFragment.class);
        awaitNames(2);
        // Books place 5 today at 18:00 outside the app, which the refreshed list must pick up.
        reserveAs("token-jane", 5, 0, "18:00"); // booked meanwhile from another device

        SwipeRefreshLayout layout = view(R.id.fragment_pa_refresh_layout);
        long t = SystemClock.uptimeMillis();
        // The drag moves from y 10 to 400 in two steps, enough to pass the layout's trigger
        // distance, and ends with up.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 30, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(layout.isRefreshing());
        // The spinner calls its listener when its settle animation ends, which needs drawing.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();

        // Place 5 (Fitness Center) now joins the two places already listed.
        assertEquals(SPORTS, awaitNames(3));
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void backKeyPopsToTheScreenBelowOrReturnsToTheMenus() {
        home("token-jane", 1);
        main.findViewById(R.id.activity_main_tv_neighbours).performClick();
        FollowingFragment neighbors = awaitTop(FollowingFragment.class);
        RecyclerView buttons = view(R.id.rvSmartbutton);
        // Scans the smart buttons for the "Sports Places" title and returns its view once found;
        // null keeps await polling until the adapter is filled.
        await(() -> {
            for (int i = 0; buttons.getAdapter() != null && i < buttons.getAdapter().getItemCount(); i++) {
                if (text(holderView(buttons, i), R.id.row_smart_button_tv_title).equals("Sports Places")) {
                    return (View) holderView(buttons, i).findViewById(R.id.row_smart_button_tv_title);
                }
            }
            return null;
        }).performClick(); // a places button
        awaitTop(PAFragment.class);
        assertEquals(SPORTS, awaitNames(3));
        openDetails(0, "Community Pool");
        view(R.id.ivBackFromDetails).performClick();
        awaitTop(PAFragment.class);
        awaitNames(3);

        // Back from a smart-button list pops to the neighbours screen, which keeps one back stack
        // entry.
        backKey();
        assertEquals(neighbors, awaitTop(FollowingFragment.class));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        // The menu list opened after a smart button must show its own open-now control, not carry
        // the smart button's mode.
        main.onBackPressed();
        tapMenu(4); // Clubs after a places smart button: the menu's own list, with its open-now control
        awaitTop(PAFragment.class);
        awaitNames(4);
        assertEquals(View.VISIBLE, view(R.id.open_now_nearby).getVisibility());
        // Back from a menu list clears every fragment, shows the toolbar again and sets the
        // activity's doublePressed flag.
        backKey();
        await(() -> top() == null);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_toolbar).getVisibility());
        assertTrue(MainActivity.doublePressed);
    }

    // ------------------------------------------------------------------ reservation rules and errors

    @Test
    public void approvedSlotCannotBeCancelledOthersBookingIsGreyAndTakenSlotSaysSo() throws Exception {
        parks();
        openDetails(2, "Tennis Courts");
        // Tomorrow's first slot is approved and disabled, so it cannot be cancelled.
        TextView approved = slot(1, 0);
        assertEquals("Approved 9:00 AM - 10:00 AM\nJane Doe", approved.getText().toString());
        assertFalse(approved.isEnabled());

        TextView omars = slot(0, 1);
        assertEquals("10:00 AM - 11:00 AM\nOmar Haddad", omars.getText().toString());
        assertFalse(omars.isEnabled());

        // The other member books today's third slot while the details stay open, so the screen
        // still offers it and the tap gets the server's refusal.
        reserveAs("token-omar", 3, 0, "17:00"); // taken while Jane looks at it
        ShadowToast.reset();
        tap(slot(0, 2));
        assertEquals("This time slot is already booked", awaitToast());
    }
}
