/*
 * Robolectric tests that drive the neighbours screen of MainActivity through its own views against
 * a local HTTP server. They check what the rows, the button row, search, paging, the follow
 * switches and the detail page show, and what the server's data holds afterwards. Every test
 * begins with open(), which stores a sign-in, builds the activity, dismisses the announcements and
 * taps the drawer entry. The helpers that act on the screen end in settle(), so each assertion
 * runs only after responses and their callbacks have finished. Follow state is read straight from
 * the server's in-memory JSON through reflection.
 */
package com.quadazo.pecansquarelifeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.activity.GoogleMapActivity;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.fragment.FollowingFragment;
import com.quadazo.pecansquarelifeapp.fragment.NeighborDetailFragment;
import com.quadazo.pecansquarelifeapp.model.FollowingUser;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.stub.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The neighbours screen from MainActivity's drawer, against the stand-in server. Jane
 * (user 1) follows Omar, Mia and Liam; Omar, Sam and Noah follow her.
 */
public class FollowingFragmentTest extends AppTest {

    /**
     * The first page's ten first names in list order; scrolling to its end appends two more names,
     * and a refresh drops back to these ten.
     */
    private static final String PAGE_1 = "Omar Mia Liam Sam Lily Noah Ava Ethan Zoe Lucas";
    /**
     * Set by open(); every view helper reads through it, so open() must run before any of them.
     */
    private MainActivity main;

    /** Signs in as the login stores it, closes the announcements, then the drawer's Neighbors. */
    private void open(String token, int userId) {
        signIn(token, userId);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back is pressed only once that fragment has been added, so the press closes the
        // announcements rather than arriving before they exist.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("AnnouncementFragment"));
        main.onBackPressed();
        main.findViewById(R.id.activity_main_tv_neighbours).performClick();
        settle();
    }

    private void open() {
        open("token-jane", 1);
    }

    /** Lets the requests be answered, their callbacks run and the views be laid out. */
    private static void settle() {
        // The cast assumes ApiClient's Retrofit instance was built on an OkHttpClient, whose
        // dispatcher reports the calls in flight.
        OkHttpClient client = (OkHttpClient) ApiClient.getClient().callFactory();
        await(() -> {
            // While calls run, false keeps await polling; once none run, the looper is idled and
            // the count checked again, because the callbacks just run may start a new request,
            // such as the next page, and then the wait must go on.
            if (client.dispatcher().runningCallsCount() > 0) return false;
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return client.dispatcher().runningCallsCount() == 0;
        });
    }

    private Fragment top() {
        // The screen shown in the full-screen container, where the neighbours list and the detail
        // page replace each other; null once everything is popped.
        return main.getSupportFragmentManager().findFragmentById(main.getFullContainerId());
    }

    private <T extends View> T view(int id) {
        return top().requireView().findViewById(id);
    }

    private String text(int id) {
        return text(top().requireView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return view(R.id.fragment_following_listview);
    }

    private View row(int position) {
        // Builds a new row from the adapter with no recycled view, so its fields belong to that
        // position whether or not it is on screen.
        return list().getAdapter().getView(position, null, list());
    }

    /** The rows' first names (the local filter runs on a worker thread). */
    private void assertNames(String expected) {
        // await polls until the names match; if it times out, assertEquals runs once more so the
        // failure shows expected and actual names.
        try {
            await(() -> expected.equals(names()));
        } catch (AssertionError timedOut) {
            assertEquals(expected, names());
        }
    }

    private String names() {
        StringBuilder out = new StringBuilder();
        // Each item's firstName is prefixed with a space; trim removes the leading one, so an
        // empty adapter gives "".
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            out.append(' ').append(((FollowingUser) list().getAdapter().getItem(i)).firstName);
        }
        return out.toString().trim();
    }

    private TextView button(int position) {
        RecyclerView buttons = view(R.id.rvSmartbutton);
        // RecyclerView binds holders only near the visible range, so the button is scrolled into
        // view and layout is run; otherwise findViewHolderForAdapterPosition returns null for
        // off-screen buttons.
        buttons.scrollToPosition(position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return (TextView) buttons.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> buttons() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) view(R.id.rvSmartbutton)).getAdapter().getItemCount(); i++) {
            titles.add(button(i).getText().toString());
        }
        return titles;
    }

    private void tap(String title) {
        // The index is looked up by title each time, so the tests don't depend on the button
        // order; an absent title gives index -1 and the lookup fails.
        button(buttons().indexOf(title)).performClick();
        settle();
    }

    private void search(String keyword) {
        EditText field = view(R.id.etSearch);
        field.setText(keyword);
        // The search editor action submits the keyword; setting the text alone only changes the
        // field (see the paging test below).
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    /** Taps the clear icon at the field's right edge. */
    private void clearSearch() {
        EditText field = view(R.id.etSearch);
        // A single ACTION_UP one pixel inside the right edge lands on the clear icon; no
        // ACTION_DOWN is sent, so the field must react to the up event by itself.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getRight() - 1, 1, 0));
        settle();
    }

    private void back() {
        view(R.id.ivBackFromDetails).performClick();
        settle();
    }

    private String snackbar() {
        // Polls until a snackbar text view exists in the activity and returns its text; the lambda
        // gives null until then.
        return await(() -> main.findViewById(R.id.snackbar_text) == null ? null : text(main.getWindow().getDecorView(), R.id.snackbar_text));
    }

    private JsonObject db() throws Exception {
        // Reads the server's private db field, the JsonObject it answers from, so edits made here
        // reach the next request.
        Field db = StandInServer.class.getDeclaredField("db");
        db.setAccessible(true);
        return (JsonObject) db.get(server);
    }

    private boolean follows(int follower, int followed) throws Exception {
        // A follow is stored as a two-number array [follower, followed]; contains compares JSON
        // values, so follows(1, 2) means user 1 follows user 2.
        return db().getAsJsonArray("follows").contains(new Gson().toJsonTree(new int[]{follower, followed}));
    }

    @Test
    public void listShowsMembersPagesOnScrollAndReloadsOnRefresh() throws Exception {
        // A percent sign in a stored email; the row must still show the address unchanged.
        db().getAsJsonArray("users").get(2).getAsJsonObject().addProperty("email", "mia%home@example.com");
        open();
        assertNames(PAGE_1);
        View omar = row(0);
        assertEquals("Omar Haddad", text(omar, R.id.row_following_user_tv_name));
        assertEquals("HOA board member.", text(omar, R.id.tvUserBio));
        assertEquals("Morning Yoga", text(omar, R.id.tvEventsAttending));
        assertEquals("Running Club - Book Club", text(omar, R.id.tvClubsAndGrps));
        assertEquals("555-0102", text(omar, R.id.row_following_user_tv_pohone));
        assertEquals("Board Member,Resident", text(omar, R.id.row_following_user_tv_followers));
        View mia = row(1);
        // A member without a phone has the whole phone layout hidden, not just an empty number.
        assertEquals(View.GONE, mia.findViewById(R.id.lay_phone).getVisibility());
        assertEquals("1 Follower", text(mia, R.id.row_following_user_tv_followers));
        assertEquals("mia%home@example.com", text(mia, R.id.row_following_user_tv_email));
        list().setSelection(1);
        settle();
        list().setSelection(3); // Sam, not followed, may get the row Omar's followed layout left
        settle();
        // The first visible row after scrolling is a member who isn't followed, so it must have
        // the plain card colour even in a reused view.
        assertEquals(main.getColor(R.color.setting_card_color), ((ColorDrawable) list().getChildAt(0).getBackground()).getColor());
        // Selecting the last of the ten rows requests page two, which appends exactly two names.
        list().setSelection(9);
        settle();
        assertNames(PAGE_1 + " Emma Leo");
        ((FollowingFragment) top()).onRefresh();
        settle();
        assertNames(PAGE_1);
    }

    @Test
    public void buttonRowShowsEachList() {
        // With this preference set, "Check In" leads the button row.
        prefs().setCheckInButtonExists(true);
        open();
        assertEquals(Arrays.asList("Check In", "Members You Follow", "Members Following You", "Running Club Members",
                "Checked In Now", "Yoga Attendees", "Board Members", "Park Map", "Augmented Reality", "Photo Gallery",
                "Sports Places", "Running Club - Members", "Garden Club - Members"), buttons());
        tap("Members You Follow");
        assertNames("Omar Mia Liam");
        tap("Members Following You");
        assertNames("Omar Sam Noah");
        tap("Check In");
        assertNames("Lily Noah Omar");
        tap("Garden Club - Members");
        assertNames("Sam Lily Ethan");
        tap("Augmented Reality");
        // This button starts GoogleMapActivity instead of changing the list.
        assertEquals(GoogleMapActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
    }

    @Test
    public void smartButtonsOpenTheirMemberLists() {
        open();
        Fragment general = top();
        // Pairs of a button title and the first names its list shows.
        String[][] lists = {{"Running Club Members", "Jane Omar Mia Liam Ava"}, {"Checked In Now", "Lily Noah Omar"},
                {"Yoga Attendees", "Jane Omar Mia"}, {"Board Members", "Omar"}};
        for (String[] each : lists) {
            tap(each[0]);
            assertNames(each[1]);
            // Back from a smart-button list returns to the same fragment instance, not to a
            // rebuilt one.
            main.onBackPressed();
            settle();
            assertSame(general, top());
        }
    }

    @Test
    public void searchAsksServerWithClubOrCheckInAndFiltersButtonListsLocally() {
        prefs().setCheckInButtonExists(true);
        open();
        search(""); // filtered locally first: the server's answer then shows once
        search("doe");
        // On the general list, the keyword goes to the server and matches surnames.
        assertNames("Sam Lily");
        clearSearch();
        assertNames(PAGE_1);
        tap("Running Club - Members");
        // Inside a button's list, the keyword filters the rows that list already holds.
        search("e");
        assertNames("Mia Ava");
        tap("Check In");
        search("doe");
        assertNames("Lily");
        tap("Members You Follow");
        search("li");
        assertNames("Liam");
        clearSearch();
        // Clearing restores the button's whole list, not the general first page.
        assertNames("Omar Mia Liam");
    }

    @Test
    public void rowSwitchTogglesFollowingOnServer() throws Exception {
        open();
        // Row 0 is a followed member, so its switch unfollows; user 2 is that member.
        row(0).findViewById(R.id.follower_user).performClick();
        assertEquals("You no longer follow this neighbor.", awaitToast());
        assertFalse(follows(1, 2));
        assertFalse(((Checkable) row(0).findViewById(R.id.follower_user)).isChecked());
        // Clears the recorded toasts so the next await sees only the toast from the second switch.
        ShadowToast.reset();
        // Row 3 is not followed, so the switch follows user 5.
        row(3).findViewById(R.id.follower_user).performClick();
        assertEquals("You now follow this neighbor.", awaitToast());
        assertTrue(follows(1, 5));
    }

    @Test
    public void rowOpensMemberDetails() throws Exception {
        open();
        row(1).performClick();
        settle();
        assertTrue(top() instanceof NeighborDetailFragment);
        assertEquals("Mia Chen", text(R.id.tvNeighborName));
        assertEquals("Tennis on Tuesdays.", text(R.id.tvNeighborBio));
        // With no phone, the detail page hides the phone line entirely.
        assertEquals(View.GONE, view(R.id.tvNeighborPhone).getVisibility());
        assertEquals("mia@example.com", text(R.id.tvNeighborEmail));
        // The follow switch starts checked because user 1 follows this member.
        assertTrue(((Checkable) view(R.id.swNeighborFollow)).isChecked());
        view(R.id.swNeighborFollow).performClick();
        assertEquals("You no longer follow this neighbor.", awaitToast());
        assertFalse(follows(1, 3));
    }

    @Test
    public void backReturnsFromButtonListThenPops() {
        open();
        Fragment general = top();
        tap("Garden Club - Members");
        // Back from a button's list returns to the same general fragment, reloaded to its first
        // page.
        back();
        assertSame(general, top());
        assertNames(PAGE_1);
        search("patel"); // the whole community again, not the club
        assertNames("Ava");
        // After a search, two more backs empty the container.
        back();
        back();
        assertNull(top());
    }

    @Test
    public void emptyListsShowTheirHints() throws Exception {
        // User 6 follows nobody and has no followers, so both follow lists are empty and show
        // their hint text.
        open("token-lily", 6);
        tap("Members You Follow");
        assertEquals(main.getString(R.string.neighbour_follow_by_me), text(R.id.txtUserHint));
        tap("Members Following You");
        assertEquals(main.getString(R.string.neighbour_follow_to_me), text(R.id.txtUserHint));
        // Makes the signed-in user the only member of this club, so that club's list comes back
        // with nobody to show.
        db().getAsJsonArray("clubs").get(1).getAsJsonObject().add("_member_ids", new Gson().toJsonTree(new int[]{6}));
        tap("Garden Club - Members");
        assertEquals("No record found.", snackbar());
    }

    @Test
    public void searchWithoutMatchSaysNoRecord() {
        open();
        // A server search with no match reports it in a snackbar.
        search("quinn");
        assertEquals("No record found", snackbar());
        tap("Members You Follow");
        // A local filter with no match shows a toast and empties the list instead.
        search("zz");
        assertEquals("No neighbors match your search.", awaitToast());
        assertNames("");
    }

    @Test
    public void pagingRestartsOnReturnAndStopsWhileSearchingOrOnButtonLists() {
        open();
        list().setSelection(9);
        settle();
        row(0).performClick();
        settle();
        main.onBackPressed();
        settle();
        assertNames(PAGE_1);
        EditText field = view(R.id.etSearch);
        // Text in the field without submitting still stops paging at the tenth row.
        field.setText("o");
        list().setSelection(9);
        settle();
        assertNames(PAGE_1);
        // Emptying the field lets paging resume, after a scroll back to the top and down again.
        field.setText("");
        list().setSelection(0);
        settle();
        list().setSelection(9);
        settle();
        assertNames(PAGE_1 + " Emma Leo");
        tap("Members You Follow");
        // A button's list does not page: scrolling keeps its three rows.
        list().setSelection(2);
        settle();
        assertNames("Omar Mia Liam");
        tap("Garden Club - Members");
        list().setSelection(2); // the club's next page, not the general list's
        settle();
        assertNames("Sam Lily Ethan");
    }

    @Test
    public void locationMessageOpensMapWithDecimalPoints() {
        // The German locale formats decimals with commas; the map link must still carry decimal
        // points.
        Locale.setDefault(Locale.GERMANY);
        open();
        // Opens the drawer's requests screen, where a shared-location message is listed.
        main.findViewById(R.id.activity_main_tv_my_requests).performClick();
        settle();
        ArrayList<View> rows = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(rows, "Location shared", View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        assertEquals("https://www.google.com/maps/?q=33.080100,-97.259800", awaitStarted(main).getDataString());
    }

    @Test
    public void failedRequestAsksToCheckConnectionAndHidesLoader() {
        open();
        // With the server stopped, the next-page request fails.
        server.stop();
        list().setSelection(9);
        settle();
        assertEquals(main.getString(R.string.check_internet_connection), awaitToast());
        // The loading dialog is dismissed after the failure as well as after a failed search.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        search("doe");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
