/*
 * Drives MainActivity through Robolectric and checks what each screen shows after taps, by reading
 * the text of its views. The helpers build on each other: settle runs the main looper until no
 * OkHttp call of ApiClient is running, top settles and asserts the type of the fragment in the
 * full container, and view finds a view inside that fragment. Lists are read through row, which
 * scrolls a RecyclerView and waits for the holder; tap searches the rows for an exact text before
 * clicking. Each test moves between screens by clicks, pushFragment and onBackPressed, in the
 * order a member would.
 */
package com.quadazo.pecansquarelifeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.adapter.DateListAdapter;
import com.quadazo.pecansquarelifeapp.fragment.*;
import com.quadazo.pecansquarelifeapp.model.Event;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Announcements, the image gallery, user requests and event details, from MainActivity
 * as a fresh start leaves it for Jane (user 1), against the stand-in server.
 */
public class AnnouncementFragmentTest extends AppTest {

    /**
     * Built anew before each test; every helper reads its top fragment through this field.
     */
    private MainActivity main;

    @Before
    public void freshStart() {
        signIn("token-jane", 1);
        // Built only after signIn has rebuilt ApiClient, so the activity starts against the
        // signed-in client.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the app's server calls are answered. */
    private void settle() {
        await(() -> {
            // The count is read before the looper is drained. The pass that returns true has then
            // also run any callback that a just-finished call posted, which a check made after
            // idle could miss. The cast holds only while ApiClient's Retrofit uses an OkHttpClient
            // as its call factory.
            boolean answered = ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher().runningCallsCount() == 0;
            shadowOf(Looper.getMainLooper()).idle();
            return answered;
        });
    }

    private <T extends Fragment> T top(Class<T> type) {
        settle();
        // top settles first, so a screen opened by a server answer is in place; the assertion
        // message is the fragment found, or "null" when the container is empty.
        Fragment top = main.getSupportFragmentManager().findFragmentById(main.getFullContainerId());
        assertTrue(String.valueOf(top), type.isInstance(top));
        return type.cast(top);
    }

    private <T extends View> T view(Class<? extends Fragment> screen, int id) {
        // requireView throws if the fragment has no view yet.
        return top(screen).requireView().findViewById(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The row at the position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // Scrolling only requests a layout; the holder exists once the looper runs it, so await
        // polls until findViewHolderForAdapterPosition stops returning null.
        list.scrollToPosition(position);
        return await(() -> list.findViewHolderForAdapterPosition(position)).itemView;
    }

    /** Taps the view (the row for 0) of the row where it reads the text. */
    private static void tap(RecyclerView list, int id, String text) {
        // Rows are visited in adapter order, and each is scrolled to first so rows beyond the
        // screen are reached. The first exact whole-text match is clicked, and the test fails when
        // nothing matches.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // With id 0 the row's item view itself must be the TextView that holds the text.
            View v = id == 0 ? row(list, i) : row(list, i).findViewById(id);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                v.performClick();
                return;
            }
        }
        fail("no row " + text);
    }

    /** Taps the announcement's button that reads the text. */
    private void announcement(String button) {
        tap(view(AnnouncementFragment.class, R.id.announcement_recycler), R.id.btnAnnouncement, button);
    }

    /** Waits for the loaded picture (Picasso's batches wait for the clock to move). */
    private static void awaitPicture(ImageView view) {
        await(() -> {
            // Each pass moves the main looper's clock by 50 ms so a delayed batch can run; the
            // wait ends once the ImageView holds a BitmapDrawable.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return view.getDrawable() instanceof BitmapDrawable;
        });
    }

    @Test
    public void announcementsShowAndTheirButtonOpensTheEventUntilBack() {
        RecyclerView list = view(AnnouncementFragment.class, R.id.announcement_recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Each row is flattened as "title: text [button]", so one list comparison checks
            // content, order and count.
            rows.add(text(row, R.id.tvAnnouncementTitle) + ": " + text(row, R.id.tvAnnouncementText) + " [" + text(row, R.id.btnAnnouncement) + "]");
        }
        assertEquals(Arrays.asList("Yoga this week: Morning Yoga is back on the lawn. [See event]",
                "Pool closed: The Community Pool is closed for the season. [See pool]",
                "Garden Club: New members welcome this month. [See club]",
                "Tell us what you think: Send the management office a request. [My requests]"), rows);
        announcement("See event");
        assertEquals("Morning Yoga", text(top(EventDetailFragment.class).requireView(), R.id.tvEventName));
        // Back from the event detail must leave the announcement list on top again.
        main.onBackPressed();
        top(AnnouncementFragment.class);
    }

    @Test
    public void announcementTargetsOpenPlaceClubOrTheUserRequests() {
        announcement("See pool");
        // PADetails shows its section in the title view and the entry in the name view; both
        // announcements land on it with different sections.
        View place = top(PADetailsFragment.class).requireView();
        assertEquals("Parks & Amenities Community Pool", text(place, R.id.pa_details_tv_title) + " " + text(place, R.id.pa_details_tv_name));
        main.onBackPressed();
        announcement("See club");
        View club = top(PADetailsFragment.class).requireView();
        assertEquals("Clubs Garden Club", text(club, R.id.pa_details_tv_title) + " " + text(club, R.id.pa_details_tv_name));
        main.onBackPressed();
        announcement("My requests");
        top(UserRequestListFragment.class);
    }

    @Test
    public void galleryButtonShowsThumbnailsThenSwipesThroughTheImages() {
        // The neighbours tab lists smart buttons; the gallery row is matched by its own text,
        // hence id 0.
        main.findViewById(R.id.activity_main_tv_neighbours).performClick();
        tap(view(FollowingFragment.class, R.id.rvSmartbutton), 0, "Photo Gallery");
        assertEquals("Photo Gallery", text(top(ImageGalleryFragment.class).requireView(), R.id.gallery_page_name));
        RecyclerView thumbnails = view(ImageGalleryFragment.class, R.id.recycler_view);
        assertEquals(3, thumbnails.getAdapter().getItemCount());
        ImageView thumbnail = row(thumbnails, 1).findViewById(R.id.view_item_iv);
        // Waits until the thumbnail has any drawable before its card is tapped.
        await(() -> thumbnail.getDrawable() != null);
        row(thumbnails, 1).findViewById(R.id.cv_image).performClick();
        ViewPager pager = view(ImageSliderFragment.class, R.id.vpImageSlider);
        // The slider opens at the tapped thumbnail's position, 1.
        assertEquals(1, pager.getCurrentItem());
        long t = SystemClock.uptimeMillis();
        float w = pager.getWidth();
        // A synthetic leftward drag: down at 90% of the width, then eight moves of 10% each in 10
        // ms steps (i = 1 gives 0.8w at t+10, i = 8 gives 0.1w at t+80), then up at 0.1w at t+90.
        // A drag of 80% of the page must take the pager from 1 to 2.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 100, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, 100, 0));
        assertEquals(2, pager.getCurrentItem());
        // Closing the slider must return to the gallery.
        view(ImageSliderFragment.class, R.id.iv_cancel).performClick();
        top(ImageGalleryFragment.class);
    }

    private RecyclerView chat(int thread) {
        // Each child of llUserRequests is one request thread, in order, and its chat list is
        // looked up inside that child.
        return ((LinearLayout) view(UserRequestListFragment.class, R.id.llUserRequests)).getChildAt(thread).findViewById(R.id.rvUserRequestChat);
    }

    /** The thread's rows: sender and text (or "picture"), or a smart button's title in brackets. */
    private List<String> rows(int thread) {
        RecyclerView chat = chat(thread);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < chat.getAdapter().getItemCount(); i++) {
            View row = row(chat, i);
            // Only smart-button rows contain txtTitle. Other rows are messages, told apart by
            // gravity: END means the member's own message, anything else is staff.
            if (row.findViewById(R.id.txtTitle) != null) {
                rows.add("[" + text(row, R.id.txtTitle) + "]");
            } else {
                rows.add(((((LinearLayout) row).getGravity() & Gravity.END) == Gravity.END ? "user " : "admin ")
                        + (row.findViewById(R.id.imgUpload).getVisibility() == View.VISIBLE ? "picture" : text(row, R.id.txtChatMessage)));
            }
        }
        return rows;
    }

    @Test
    public void myRequestsShowEachThreadsMessages() {
        main.findViewById(R.id.activity_main_tv_my_requests).performClick();
        assertEquals("Broken sprinkler", text(((LinearLayout) view(UserRequestListFragment.class, R.id.llUserRequests)).getChildAt(0), R.id.tvUserRequestTitle));
        // Thread 0 holds eight rows at indices 0 to 7, three of them smart buttons; index 5 is the
        // picture row awaited below.
        assertEquals(Arrays.asList("user The sprinkler next to the playground is broken.", "admin Thanks! Can you share where exactly?",
                "[Share Location]", "user Location shared", "[Upload Photo]", "user picture", "[Sports Places]", "admin Make Payment"), rows(0));
        assertEquals(Arrays.asList("user My pool key card stopped working.", "admin Replacement card fee: $10.00",
                "admin Your new card is ready at the office."), rows(1));
        assertEquals(View.GONE, row(chat(1), 1).findViewById(R.id.login_user).getVisibility()); // no member name on staff rows
        // Row 5 of thread 0 is the "user picture" entry in the list asserted above.
        awaitPicture(row(chat(0), 5).findViewById(R.id.imgUpload));
    }

    @Test
    public void chatRowsOpenTheMapSharePostAPictureOrOpenTheirScreen() throws Exception {
        // The fine-location grant and a GPS fix at 33.1, -97.2 are set before the requests screen
        // opens, for the Share Location step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.1);
        here.setLongitude(-97.2);
        shadowOf(lm).simulateLocation(here);
        main.findViewById(R.id.activity_main_tv_my_requests).performClick();

        tap(chat(0), R.id.txtTitle, "Share Location");
        // Sharing appends a ninth row at index 8. Tapping its message starts a viewer whose data
        // carries the fix with six decimals each, so 33.1 reads 33.100000.
        row(chat(0), 8).findViewById(R.id.txtChatMessage).performClick();
        assertEquals(Uri.parse("https://www.google.com/maps/?q=33.100000,-97.200000"), shadowOf(main).getNextStartedActivity().getData());

        tap(chat(0), R.id.txtTitle, "Upload Photo");
        // Item 1 of the upload chooser starts a picker activity; the test answers it with the URI
        // of a small file written to the cache directory.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(main).getNextStartedActivity();
        File png = new File(main.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The chat grows from the nine rows left after sharing to ten once the picture is posted,
        // and the new row at index 9 reads as a picture.
        await(() -> chat(0).getAdapter().getItemCount() == 10);
        assertEquals("user picture", rows(0).get(9));

        // Sports Places, the thread's last button, opens the places screen.
        tap(chat(0), R.id.txtTitle, "Sports Places");
        top(PAFragment.class);
    }

    /** The button of the event's date at the position. */
    private TextView reserve(int position) {
        // getView with a null convertView inflates a new row from the adapter's current data, so
        // each call reflects the latest reservation state rather than a row on screen.
        ListView dates = view(EventDetailFragment.class, R.id.lvEventOccurrences);
        return dates.getAdapter().getView(position, null, dates).findViewById(R.id.row_tv_reserve);
    }

    @Test
    public void eventShowsItsDetailsAndReservesThenCancels() {
        announcement("See event");
        View event = top(EventDetailFragment.class).requireView();
        assertEquals("Morning Yoga", text(event, R.id.tvEventName));
        // The expected text is tomorrow's date as weekday, short month, two-digit day and
        // four-digit year, followed by the time range.
        assertEquals(DateTimeFormatter.ofPattern("EEEE, MMM dd, yyyy").format(LocalDate.now().plusDays(1)) + " 7:00 AM - 8:00 AM",
                text(event, R.id.tvEventDateTime));
        // trim drops the whitespace around the description, so only its words are compared.
        assertEquals("Gentle yoga on the lawn. All levels welcome.", text(event, R.id.tvEventDescription).trim());
        awaitPicture(event.findViewById(R.id.ivEventImage));
        // The three dates start as reserved, open and open; the taps then flip the second date to
        // reserved and the first back to open.
        assertEquals("Cancel Reservation Reserve Reserve", reserve(0).getText() + " " + reserve(1).getText() + " " + reserve(2).getText());
        reserve(1).performClick();
        assertEquals("Cancel Reservation", "" + reserve(1).getText());
        reserve(0).performClick();
        assertEquals("Reserve", "" + reserve(0).getText());
    }

    @Test
    public void fullDateOffersTheWaitingListAndLabelsFollowTheEvent() {
        // Opens events by id directly; each pushFragment puts a new detail screen on top, and
        // reserve reads from it.
        main.pushFragment(EventDetailFragment.newInstance(1));
        // Date 2 of event 1 is full, so its button asks through a dialog; the positive button
        // joins the waiting list, and settle waits for that request.
        reserve(2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Cancel Waitlisted Reservation", "" + reserve(2).getText());

        main.pushFragment(EventDetailFragment.newInstance(3));
        reserve(0).performClick();
        // For event 3 a reserved date shows Reserved and its button is disabled.
        assertEquals("Reserved", "" + reserve(0).getText());
        assertFalse(reserve(0).isEnabled());

        main.pushFragment(EventDetailFragment.newInstance(4));
        // Event 4 needs no reservation, and its label says so.
        assertEquals("No Reservation Required", "" + reserve(0).getText());
    }

    @Test
    public void dateWithoutStatusOrRelationshipGetsItsOwnButton() {
        // Three variants of the second date: a relationship whose subscription_status is null, no
        // relationship at all, and an active subscription with 3 reservations left on an event
        // that requires enrollment.
        String[] dates = {",'relationship':{'subscription_status':null}", "", // null status; no relationship;
                ",'reservations_left':3,'relationship':{'subscription_status':'active'}"}; // active, event (enrolling) without
        for (int i = 0; i < dates.length; i++) {
            // Gson's fromJson reads leniently, so the single-quoted JSON parses.
            // is_enrollment_required becomes true only for i == 2, and the first date is reserved
            // and cancelable in every variant.
            Event event = new Gson().fromJson("{'category':'recurring','is_cancelable':true,'is_enrollment_required':" + (i == 2)
                    + ",'relationship':{'subscription_status':null},'occurrences':[{'is_reservation':true,'relationship':{'is_reserved':true,"
                    + "'can_be_canceled':true}},{'is_reservation':true" + dates[i] + "}]}", Event.class);
            ListView list = new ListView(main);
            // The click callback does nothing; only the label that getView binds is checked.
            DateListAdapter adapter = new DateListAdapter(main, new ArrayList<>(event.getOccurrences()), (m, p, e, in, t) -> {}, true, true, "recurring", event);
            // The row built for the reserved first date is passed back as convertView for the
            // second, so its Cancel Reservation label must be replaced; each of the three variants
            // must end as Reserve.
            View row = adapter.getView(1, adapter.getView(0, null, list), list); // the first date's row recycled
            assertEquals("Reserve", text(row, R.id.row_tv_reserve));
        }
    }
}
