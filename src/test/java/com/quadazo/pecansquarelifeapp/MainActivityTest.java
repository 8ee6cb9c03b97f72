/*
 * Robolectric tests that start MainActivity with a stored session, wait on its asynchronous loads,
 * and check which fragment fills the full-screen container and how the back stack grows and
 * shrinks. Each test begins with start() or home(), which set the shared main field that every
 * helper reads. top() and stackSize() idle the main looper before reading the fragment manager, so
 * commits still queued are applied first. signIn, prefs, await and server are inherited from
 * AppTest. assertAtHome defines home: an empty stack, no fragment in the container, the container
 * gone, and the toolbar and logo visible.
 */
package com.quadazo.pecansquarelifeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadazo.pecansquarelifeapp.activity.GoogleMapActivity;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.activity.PaymentSelectionActivity;
import com.quadazo.pecansquarelifeapp.adapter.CustomMenuButtonAdapter;
import com.quadazo.pecansquarelifeapp.fragment.AnnouncementFragment;
import com.quadazo.pecansquarelifeapp.fragment.EventDetailFragment;
import com.quadazo.pecansquarelifeapp.fragment.FollowingFragment;
import com.quadazo.pecansquarelifeapp.fragment.GoogleMapFragment;
import com.quadazo.pecansquarelifeapp.fragment.ImageGalleryFragment;
import com.quadazo.pecansquarelifeapp.fragment.PAFragment;
import com.quadazo.pecansquarelifeapp.fragment.RecurringFragment;
import com.quadazo.pecansquarelifeapp.fragment.SettingFragment;
import com.quadazo.pecansquarelifeapp.fragment.UserRequestListFragment;
import com.quadazo.pecansquarelifeapp.model.SmartButtonModel;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.stub.StandInServer;
import com.quadazo.pecansquarelifeapp.utils.DataManager;
import com.quadazo.pecansquarelifeapp.utils.SmartButtonEventHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.TreeSet;

import okhttp3.OkHttpClient;

/**
 * MainActivity as the start leaves it for a signed-in user (Jane, user 1), its menus,
 * drawer, announcements, notification targets, stack, payment result and smart-button routing.
 */
public class MainActivityTest extends AppTest {

    /**
     * Assigned only in start(), so every helper that reads it needs start() or home() to have run
     * first in the same test.
     */
    private MainActivity main;

    /** Jane's stored session, as SplashActivity finds it, then MainActivity as it starts it. */
    private MainActivity start() {
        // Stored before the activity is built, so the session is already in prefs when
        // MainActivity is created.
        signIn("token-jane", 1);
        prefs().setName("Jane");
        prefs().setSurname("Doe");
        // setup() takes the activity through create, start, post-create, resume and visible before
        // it is kept in main.
        return main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Started, the announcements shown on a fresh start closed with back, the menus loaded. */
    private MainActivity home() {
        start();
        // Back is pressed only once the announcements fragment exists; pressed earlier, it would
        // act on the home screen instead of closing them.
        await(() -> tagged("AnnouncementFragment"));
        main.onBackPressed();
        // A bound first menu row is taken as the sign that the menus have arrived.
        menuHolder(0);
        return main;
    }

    /**
     * Returns null while no fragment with that tag is added, which lets it serve directly as an
     * await condition.
     */
    private Fragment tagged(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Fragment top() {
        // The paused main looper holds fragment commits until idled, so without this the result
        // could be a stale container.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T awaitTop(Class<T> type) {
        // Accepts only a resumed fragment of the given type, so callers can use its view at once;
        // the unchecked cast holds because isInstance was checked first.
        return (T) await(() -> type.isInstance(top()) && top().isResumed() ? top() : null);
    }

    private int stackSize() {
        idle();
        return main.getSupportFragmentManager().getBackStackEntryCount();
    }

    private static void idle() {
        // Runs only the tasks due now; delayed tasks wait for idleFor, as in settle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run a second, drawing frames: the drawer's slide ends, Picasso's batched results arrive. */
    private boolean settle() {
        // 20 steps of 50 ms make the second; each step draws the decor view onto a 1 by 1 bitmap
        // so frame-driven work advances along with the clock.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.getWindow().getDecorView().draw(canvas);
        }
        // Always true, so it can lead an && condition passed to await and settle before each
        // check.
        return true;
    }

    private CustomMenuButtonAdapter.MyViewHolder menuHolder(int position) {
        RecyclerView menus = main.findViewById(R.id.activity_main_rv_menus);
        await(menus::getAdapter);
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so the row
        // is scrolled in and await retries until it is bound.
        menus.scrollToPosition(position);
        return await(() -> (CustomMenuButtonAdapter.MyViewHolder) menus.findViewHolderForAdapterPosition(position));
    }

    private void tapMenu(int position) {
        // The click goes to the row's firstMenuItem view.
        menuHolder(position).firstMenuItem.performClick();
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    private void assertAtHome() {
        assertEquals(0, stackSize());
        assertNull(top());
        assertEquals(View.GONE, visibility(R.id.activity_fragment_full_container));
        assertEquals(View.VISIBLE, visibility(R.id.activity_main_toolbar));
        assertEquals(View.VISIBLE, visibility(R.id.activity_main_iv_logo));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithAnnouncementsThenToolbarAndMenus() {
        start();
        await(() -> tagged("AnnouncementFragment"));
        assertEquals(View.GONE, visibility(R.id.activity_main_toolbar));
        // Back here closes the announcements; the checks that follow expect the home screen under
        // them.
        main.onBackPressed();

        // Seven menus come back; the one at position 0 shows no title while position 1 does.
        assertEquals(7, menuHolder(0).getBindingAdapter().getItemCount());
        assertEquals(View.GONE, menuHolder(0).title.getVisibility());
        assertEquals("Parks & Amenities", menuHolder(1).title.getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.llReturnHomeFeed));
        assertEquals(View.VISIBLE, visibility(R.id.activity_main_tv_title));
        assertAtHome();
    }

    @Test
    public void placeMenuOpensItsPlacesAndBackReturnsToMenus() {
        home();
        tapMenu(3); // Trails, menu 4: places 1, 4 and 7
        PAFragment places = awaitTop(PAFragment.class);
        // The back stack entry is named after the menu's title.
        assertEquals("Trails", main.getSupportFragmentManager().getBackStackEntryAt(0).getName());
        assertEquals("Trails", text(places.requireView(), R.id.chat_tool_name));
        ListView list = places.requireView().findViewById(R.id.fragment_pa_listview);
        await(() -> list.getAdapter().getCount() == 3);
        assertTrue(main.getSupportActionBar().isShowing()); // its title and search

        // The fragment's own back arrow, not the activity's back, has to bring the user all the
        // way home.
        places.requireView().findViewById(R.id.ivBackFromDetails).performClick();
        assertAtHome();
        assertFalse(main.isFinishing());
        main.findViewById(R.id.activity_main_tv_settings).performClick();
        awaitTop(SettingFragment.class);
        assertFalse(main.getSupportActionBar().isShowing()); // no title left from the places
    }

    @Test
    public void drawerShowsTheUserAndOpensItsScreens() {
        // Set before home() so the picture URL is already in prefs when the drawer is filled.
        prefs().setProfilePicture(server.baseUrl() + "images/jane.png");
        home();
        assertEquals("Jane Doe", text(main.getWindow().getDecorView(), R.id.activity_main_tv_user_name));
        ImageView photo = main.findViewById(R.id.activity_main_iv_user_image);
        // settle() runs inside the condition, giving the image load both clock time and frames on
        // each retry.
        await(() -> settle() && photo.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, visibility(R.id.activity_main_tv_sign_in));

        // entries and screens are parallel arrays: the drawer entry at index i must open the
        // fragment type at index i.
        int[] entries = {R.id.activity_main_tv_settings, R.id.activity_main_tv_neighbours,
                R.id.activity_main_tv_map, R.id.activity_main_tv_my_requests};
        Class<?>[] screens = {SettingFragment.class, FollowingFragment.class, GoogleMapFragment.class,
                UserRequestListFragment.class};
        DrawerLayout drawer = main.findViewById(R.id.activity_main_drawer);
        for (int i = 0; i < entries.length; i++) {
            // The drawer is opened again each round, because choosing an entry closes it.
            main.findViewById(R.id.activity_main_tv_drawer).performClick();
            settle();
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            main.findViewById(entries[i]).performClick();
            awaitTop(screens[i].asSubclass(Fragment.class));
            settle();
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            // Screens are pushed and never popped, so after round i the stack holds i + 1 entries,
            // 4 after the last one.
            assertEquals(i + 1, stackSize());
        }
    }

    @Test
    public void announcementsShowOnlyWhenThereAreSome() throws Exception {
        start();
        AnnouncementFragment announcements = await(() -> (AnnouncementFragment) tagged("AnnouncementFragment"));
        RecyclerView list = announcements.requireView().findViewById(R.id.announcement_recycler);
        // Four announcements come from the server's data before any change.
        await(() -> list.getAdapter().getItemCount() == 4);
        assertSame(announcements, top());

        // The server is restarted on port 0, a free port, serving a copy of its data whose
        // announcements array is empty.
        server.stop();
        JsonObject data = new JsonParser().parse(Files.readString(Paths.get("stubs/server/data.json"))).getAsJsonObject();
        data.add("announcements", new JsonArray());
        Path file = Files.createTempFile("no-announcements", ".json");
        Files.writeString(file, data.toString());
        server = StandInServer.start(0, file.toString());
        // The new server's base URL is published under server.url, the same property
        // unreachableServerLeavesTokenFlagUnset changes before rebuilding ApiClient.
        System.setProperty("server.url", server.baseUrl());
        // A second activity is built, this time against the server without announcements.
        start();
        menuHolder(0);
        // Waits until OkHttp has no running calls, so the announcements request has been answered;
        // checking the tag earlier could pass only because the answer was still on its way.
        await(() -> ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher().runningCallsCount() == 0);
        assertNull(tagged("AnnouncementFragment"));
        assertAtHome();
    }

    @Test
    public void stackPushesPopsToCalendarAndLeavesOnSecondBack() {
        home();
        RecurringFragment calendar = RecurringFragment.newInstance("Events");
        main.pushFragment(calendar);
        main.pushFragment(EventDetailFragment.newInstance(1));
        main.pushFragment(UserRequestListFragment.newInstance());
        assertEquals(3, stackSize());
        // popCalendarFragment pops down to the calendar, dropping the two screens above it, so 3
        // entries become 1.
        main.popCalendarFragment();
        assertSame(calendar, awaitTop(RecurringFragment.class));
        assertEquals(1, stackSize());
        main.pushFragment(EventDetailFragment.newInstance(1));
        assertEquals(2, stackSize());
        // popFragment drops only the top screen, 2 to 1, leaving the calendar on top again.
        main.popFragment();
        assertSame(calendar, awaitTop(RecurringFragment.class));
        main.popToRootFragment();
        assertAtHome();

        // At home, the first back only shows a warning toast; the second back within the warning
        // finishes the activity.
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void paymentResultReachesTheSettingsScreen() {
        home();
        // The drawer entry is clicked without opening the drawer; performClick runs its listener
        // either way.
        main.findViewById(R.id.activity_main_tv_settings).performClick();
        SettingFragment settings = awaitTop(SettingFragment.class);
        settings.requireView().findViewById(R.id.fragment_setting_ll_payment).performClick();
        // Robolectric records the activity started for result instead of launching it, so its
        // request code and intent can be read back.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_PAYMENT_CARD, request.requestCode);

        // The payment screen is built from the recorded intent, as the system would start it.
        Activity payment = Robolectric.buildActivity(PaymentSelectionActivity.class, request.intent).setup().get();
        ((EditText) payment.findViewById(R.id.activity_payment_selection_et_number)).setText("4242424242424242");
        payment.findViewById(R.id.activity_payment_selection_btn_save).performClick();
        assertTrue(payment.isFinishing());
        // The payment activity's result code and data are handed back to main under the original
        // request, and must then reach SettingFragment, which is checked through its log.
        shadowOf(main).receiveResult(request.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        assertTrue(ShadowLog.getLogsForTag("SettingFragment").stream().anyMatch(l -> l.msg.startsWith("onCardReceived")));
    }

    @Test
    public void smartButtonInNeighborsOpensItsMembers() {
        home();
        main.findViewById(R.id.activity_main_tv_neighbours).performClick();
        FollowingFragment neighbors = awaitTop(FollowingFragment.class);
        RecyclerView row = neighbors.requireView().findViewById(R.id.rvSmartbutton);
        // Scrolls each item into view and idles so its holder binds, returning the one titled
        // Running Club Members; null makes await retry, for example while the adapter is still
        // unset.
        View button = await(() -> {
            for (int i = 0; row.getAdapter() != null && i < row.getAdapter().getItemCount(); i++) {
                row.scrollToPosition(i);
                idle();
                RecyclerView.ViewHolder holder = row.findViewHolderForAdapterPosition(i);
                if (holder != null && text(holder.itemView, R.id.row_smart_button_tv_title).equals("Running Club Members")) {
                    return holder.itemView;
                }
            }
            return null;
        });
        button.findViewById(R.id.row_smart_button_tv_title).performClick();
        // The members screen is also a FollowingFragment, so this waits for a different fragment
        // on top; awaitTop alone would accept the neighbors list still there.
        FollowingFragment members = await(() -> top() != neighbors ? awaitTop(FollowingFragment.class) : null);
        assertEquals("1", members.requireArguments().getString("smart-button_id"));
        assertEquals("club:members", members.requireArguments().getString("smart-button_action"));
    }

    @Test
    public void loaderShowsAndHidesAndAlertCarriesItsTitle() {
        home();
        Dialog hud = ShadowDialog.getLatestDialog(); // the menus' loader, hidden once they came
        assertFalse(hud.isShowing());
        // showLoader shows and hides the same dialog the menus used, so the one reference reflects
        // both calls.
        main.showLoader(true);
        assertTrue(hud.isShowing());
        main.showLoader(false);
        assertFalse(hud.isShowing());

        main.showAlertDialog(main, "Pool", "Closed today");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read from appcompat's alertTitle view, the message from the platform's
        // message view.
        assertEquals("Pool", text(alert.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        assertEquals("Closed today", text(alert.getWindow().getDecorView(), android.R.id.message));
    }

    // ------------------------------------------------------------------ routing rules and edge cases
    // (the notification targets by type are in notificationTargetOpensByTypeAndIsForgotten)

    @Test
    public void eachMenuTypeOpensItsScreenAndMyFeedGoesHome() {
        home();
        // titles and screens are parallel and belong to menu positions 4, 5 and 6, reached by
        // tapMenu(4 + i).
        String[] titles = {"Clubs", "Map", "Neighbors"};
        Class<?>[] screens = {PAFragment.class, GoogleMapFragment.class, FollowingFragment.class};
        for (int i = 0; i < titles.length; i++) {
            tapMenu(4 + i);
            Fragment screen = awaitTop(screens[i].asSubclass(Fragment.class));
            // The static menuItemFragmentName holds the title of the menu opened last.
            assertEquals(titles[i], MainActivity.menuItemFragmentName);
            assertEquals(titles[i], main.getSupportFragmentManager().getBackStackEntryAt(0).getName());
            // Only the Clubs screen has a list to check; it shows four entries.
            if (i == 0) {
                assertEquals("Clubs", text(screen.requireView(), R.id.chat_tool_name));
                ListView list = screen.requireView().findViewById(R.id.fragment_pa_listview);
                await(() -> list.getAdapter().getCount() == 4);
            }
            // Each screen is closed with the activity's back, which must return home before the
            // next menu is tapped.
            main.onBackPressed();
            assertAtHome();
        }
        tapMenu(5);
        // Map is opened at position 5 and an event pushed on top of it, giving 2 entries; tapping
        // position 0 must then clear both and return home.
        main.pushFragment(EventDetailFragment.newInstance(1));
        assertEquals(2, stackSize());
        tapMenu(0);
        assertAtHome();
    }

    @Test
    public void notificationTargetOpensByTypeAndIsForgotten() {
        // arns and opened are parallel; each expected string is the first screen's class name
        // followed by its argument values in sorted key order.
        String[] arns = {"club:12", "event:1", "place:2", "user:3"};
        String[] opened = {"PADetailsFragment 12 Clubs null", "EventDetailFragment 1",
                "PADetailsFragment 2 Parks & Amenities null", "AnnouncementFragment"};
        for (int i = 0; i < arns.length; i++) {
            // Set before start so MainActivity finds a notification target while it starts.
            DataManager.getInstance().setArn(arns[i]); // as SplashActivity keeps a notification's target
            start();
            await(() -> tagged("AnnouncementFragment"));
            // The target is cleared once read, so a later start does not open it again.
            assertNull(DataManager.getInstance().getArn());
            // The first back stack entry's name is looked up as a fragment tag, which works only
            // while the two are the same string.
            Fragment first = tagged(main.getSupportFragmentManager().getBackStackEntryAt(0).getName());
            StringBuilder shown = new StringBuilder(first.getClass().getSimpleName());
            // A fragment without arguments, as the announcements opened for user:3, contributes
            // its class name alone.
            Bundle args = first.getArguments() == null ? new Bundle() : first.getArguments();
            // A TreeSet sorts the keys, so the values are appended in a fixed order whatever order
            // the Bundle keeps them in.
            new TreeSet<>(args.keySet()).forEach(key -> shown.append(' ').append(args.get(key)));
            assertEquals(opened[i], shown.toString());
        }
    }

    @Test
    public void smartButtonsRouteByType() throws Exception {
        home();
        // The same buttons the screen shows are fetched synchronously with execute() through the
        // app's own API client.
        List<SmartButtonModel.SmartButton> buttons = ApiClient.getClient().create(ApiInterface.class)
                .getSmartButtons("Users", "").execute().body().getSmartButtons();
        for (SmartButtonModel.SmartButton button : buttons) {
            new SmartButtonEventHandler("test", main, button, null).handleEvents(null);
            String type = button.getType();
            if (type.equals("ar")) {
                // An ar button starts GoogleMapActivity rather than pushing a fragment, and the
                // handler's static model keeps a radius of 1500.
                assertEquals(GoogleMapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
                assertEquals(1500, SmartButtonEventHandler.smartButtonModel.getRadius(), 0);
            } else if (type.equals("map")) {
                awaitTop(GoogleMapFragment.class);
            } else if (type.equals("image:gallery")) {
                ImageGalleryFragment gallery = awaitTop(ImageGalleryFragment.class);
                assertEquals(3, ((List<?>) gallery.requireArguments().getSerializable("image_gallery_list")).size());
                assertEquals("Photo Gallery", gallery.requireArguments().getString("title"));
            } else if (type.equals("places")) {
                PAFragment places = awaitTop(PAFragment.class);
                assertEquals("Sports Places", text(places.requireView(), R.id.chat_tool_name));
                // Closed again with its back arrow, so places adds nothing to the stack by the
                // end.
                places.requireView().findViewById(R.id.ivBackFromDetails).performClick(); // as the user leaves it
                assertEquals(6, stackSize());
            } else {
                // Consecutive user buttons all open a FollowingFragment, so the wait also requires
                // the top one's action to match this button's type.
                FollowingFragment users = await(() -> top() instanceof FollowingFragment
                        && button.getType().equals(top().requireArguments().getString("smart-button_action")) ? (FollowingFragment) top() : null);
                assertEquals(String.valueOf(button.getId()), users.requireArguments().getString("smart-button_id"));
            }
        }
        assertEquals(6, stackSize()); // every type but ar and places (left again) is on the stack
    }

    @Test
    public void stackAndBackEdgeCases() {
        home();
        // Without an events list, popCalendarFragment goes back one screen.
        main.pushFragment(EventDetailFragment.newInstance(1));
        main.pushFragment(UserRequestListFragment.newInstance());
        assertEquals(2, stackSize());
        main.popCalendarFragment();
        awaitTop(EventDetailFragment.class);
        assertEquals(1, stackSize());
        // With two events lists, it stops at the newest.
        main.pushFragment(RecurringFragment.newInstance("Events"));
        RecurringFragment newest = RecurringFragment.newInstance("Events");
        main.pushFragment(newest);
        main.pushFragment(EventDetailFragment.newInstance(2));
        assertEquals(4, stackSize());
        main.popCalendarFragment();
        assertSame(newest, awaitTop(RecurringFragment.class));
        assertEquals(3, stackSize());
        main.popToRootFragment();
        assertAtHome();

        // A screen shown off the back stack is closed by popFragment and by back.
        main.pushFragment(UserRequestListFragment.newInstance(), false);
        assertEquals(View.VISIBLE, visibility(R.id.activity_fragment_full_container));
        main.popFragment();
        assertAtHome();
        // replaceFragment with false likewise shows a screen off the stack, which back must close.
        main.replaceFragment(UserRequestListFragment.newInstance(), false);
        main.onBackPressed();
        assertAtHome();

        // Back closes an open drawer first; the exit warning expires after two seconds.
        DrawerLayout drawer = main.findViewById(R.id.activity_main_drawer);
        // false opens it without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Back was used up by closing the drawer, so no exit warning was shown.
        assertNull(ShadowToast.getTextOfLatestToast());

        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Two seconds pass, so the next back warns again instead of finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.onBackPressed();
        // One toast from each of the last two backs.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
    }
}
