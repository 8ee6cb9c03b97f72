/*
 * Builds the home screen and routes every screen change through one full-screen container. Screens
 * opened from menu taps, drawer rows, a notification or the announcements all reach showFragment,
 * which either puts the transaction on the back stack under a name or commits it at once.
 * Back-stack changes reach updateHomeViews through a listener, and the immediate paths call it
 * themselves; it hides the container and action bar at home and reveals them while a screen is on
 * top. onCreate must find every view before the first updateHomeViews and the menu request run,
 * and it copies a notification's extras into DataManager before openNotificationTarget reads them.
 */
package com.quadazo.pecansquarelifeapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.adapter.CustomMenuButtonAdapter;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.fragment.AnnouncementFragment;
import com.quadazo.pecansquarelifeapp.fragment.EventDetailFragment;
import com.quadazo.pecansquarelifeapp.fragment.FollowingFragment;
import com.quadazo.pecansquarelifeapp.fragment.GoogleMapFragment;
import com.quadazo.pecansquarelifeapp.fragment.PADetailsFragment;
import com.quadazo.pecansquarelifeapp.fragment.PAFragment;
import com.quadazo.pecansquarelifeapp.fragment.RecurringFragment;
import com.quadazo.pecansquarelifeapp.fragment.SettingFragment;
import com.quadazo.pecansquarelifeapp.fragment.UserRequestListFragment;
import com.quadazo.pecansquarelifeapp.model.AnnouncementModel;
import com.quadazo.pecansquarelifeapp.model.CardModel;
import com.quadazo.pecansquarelifeapp.model.Menus;
import com.quadazo.pecansquarelifeapp.navigation.StackController;
import com.quadazo.pecansquarelifeapp.nordic.viewmodels.BlinkyViewModel;
import com.quadazo.pecansquarelifeapp.nordic.viewmodels.ScannerViewModel;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.utils.CircleTransform;
import com.quadazo.pecansquarelifeapp.utils.DataManager;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * The home screen and the host of every fragment screen: a toolbar, the row of custom menus, a
 * side drawer, and the full-screen container the screens open in, one above the other on a back
 * stack.
 */
public class MainActivity extends FragmentActivity implements StackController,
        CustomMenuButtonAdapter.onCustomMenuListener {

    /**
     * onActivityResult only passes a card on when the result carries this request code, so
     * whatever starts PaymentSelectionActivity for a card must use this value.
     */
    public static final int REQUEST_PAYMENT_CARD = 1234;

    /**
     * True while a press of back on the home screen only warns; the fragments set it again when
     * they lead back here, so leaving the app always takes a second press.
     */
    public static boolean doublePressed = true;
    public static boolean forceClearDevices;
    /**
     * Back-stack name of the screen the last menu tap opened; PAFragment compares it to go back
     * to the menus.
     */
    public static String menuItemFragmentName;
    /**
     * Font scale of the device, kept across the restarts PAFragment makes ("DEVICE_FONT_SCALE").
     */
    public static float deviceFontSize = 1f;
    public static BlinkyViewModel connectionModel;
    /**
     * Replaced in every onCreate from this activity's ViewModelProvider, so code reading the
     * static field gets the newest MainActivity's instance.
     */
    public static ScannerViewModel scannerViewModel;

    private UserPreferences preferences;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ImageView ivLogo;
    private TextView tvTitle;
    /**
     * The action bar custom view that updateHomeViews last revealed; a custom view equal to this
     * one counts as stale, so the bar stays hidden until a screen inflates a new title view.
     */
    private View shownTitleView;
    private RecyclerView rvMenus;
    private LinearLayout llReturnHomeFeed;
    private TextView tvReturnHomeFeed;
    private FrameLayout fullContainer;
    private TextView tvUserName;
    private ImageView ivUserImage;
    /**
     * Only one listener is kept; setting another replaces it, and while it is null
     * onActivityResult drops the card.
     */
    private OnCardResultListener onCardResultListener;

    /**
     * Receives the card PaymentSelectionActivity returns.
     */
    public interface OnCardResultListener {
        void onCardReceived(CardModel.cards card);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = UserPreferences.getInstance();
        // Reset on each creation because the field is static and a previous instance may have left
        // it false, which would make the first back press at home close the app.
        doublePressed = true;
        // An intent without DEVICE_FONT_SCALE falls back to the font scale of the current
        // configuration.
        deviceFontSize = getIntent().getFloatExtra("DEVICE_FONT_SCALE", getResources().getConfiguration().fontScale);
        scannerViewModel = new ViewModelProvider(this).get(ScannerViewModel.class);

        drawerLayout = findViewById(R.id.activity_main_drawer);
        toolbar = findViewById(R.id.activity_main_toolbar);
        ivLogo = findViewById(R.id.activity_main_iv_logo);
        // The logo only loads when a URL is stored; otherwise the layout's own image stays.
        if (!TextUtils.isEmpty(preferences.getLogoUrl())) {
            Picasso.get().load(preferences.getLogoUrl()).into(ivLogo);
        }
        tvTitle = findViewById(R.id.activity_main_tv_title);
        rvMenus = findViewById(R.id.activity_main_rv_menus);
        rvMenus.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        llReturnHomeFeed = findViewById(R.id.llReturnHomeFeed);
        tvReturnHomeFeed = findViewById(R.id.tvReturnHomeFeed);
        fullContainer = findViewById(R.id.activity_fragment_full_container);
        tvUserName = findViewById(R.id.activity_main_tv_user_name);
        ivUserImage = findViewById(R.id.activity_main_iv_user_image);

        findViewById(R.id.activity_main_tv_drawer).setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        llReturnHomeFeed.setOnClickListener(v -> popToRootFragment());
        // Each drawer row closes the drawer and pushes its screen onto the back stack, so back
        // from it returns to the screen below.
        findViewById(R.id.activity_main_tv_settings).setOnClickListener(v -> openFromDrawer(SettingFragment.newInstance("SIDE_MENU_SETTING")));
        findViewById(R.id.activity_main_tv_neighbours).setOnClickListener(v -> openFromDrawer(FollowingFragment.newInstance()));
        findViewById(R.id.activity_main_tv_map).setOnClickListener(v -> openFromDrawer(GoogleMapFragment.newInstance()));
        findViewById(R.id.activity_main_tv_my_requests).setOnClickListener(v -> openFromDrawer(UserRequestListFragment.newInstance()));
        TextView tvSignIn = findViewById(R.id.activity_main_tv_sign_in);
        // The sign-in row shows only for guests; it starts StartupActivity without finishing this
        // activity.
        tvSignIn.setVisibility(preferences.isGuest() ? View.VISIBLE : View.GONE);
        tvSignIn.setOnClickListener(v -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            startActivity(new Intent(this, StartupActivity.class));
        });

        // Pops and back-stack commits reach updateHomeViews only through this listener; the
        // commitNow paths do not change the back stack, so they call it themselves.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateHomeViews);
        // Called once directly so the container and action bar start hidden before any screen
        // opens.
        updateHomeViews();
        updateNavigationHeaderTitles();
        openCustomMenuDialog();

        // Only on a fresh start: after a recreation the fragment manager restores the screens, and
        // opening the notification target or announcements again would push them a second time.
        if (savedInstanceState == null) {
            // A notification tap opens this screen with the message's fields as extras.
            if (getIntent().hasExtra("category")) {
                DataManager.getInstance().setCategory(getIntent().getStringExtra("category"));
            }
            if (getIntent().hasExtra("arn")) {
                DataManager.getInstance().setArn(getIntent().getStringExtra("arn"));
            }
            if (getIntent().hasExtra("itemType")) {
                DataManager.getInstance().setItemType(getIntent().getStringExtra("itemType"));
            }
            if (getIntent().hasExtra("url")) {
                DataManager.getInstance().setUrl(getIntent().getStringExtra("url"));
            }
            // Must follow the copying above, since it reads the arn from DataManager and then
            // clears every stored value.
            openNotificationTarget();
            // The announcements arrive asynchronously and are pushed on top, so when a
            // notification target also opens, the announcement screen sits above it.
            getAnnouncements();
        }
    }

    /**
     * Shows the logo and the title of the toolbar, or hides both.
     */
    public void showLogoTitle(boolean show) {
        ivLogo.setVisibility(show ? View.VISIBLE : View.GONE);
        tvTitle.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showHideToolBar(boolean show) {
        toolbar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the toolbar and loads the custom menus into the menu row.
     */
    public void openCustomMenuDialog() {
        showHideToolBar(true);
        showLogoTitle(true);
        // Every call sends a new request, and each reply replaces the menu row's adapter.
        getCustomMenus();
    }

    /**
     * Shows the stored name and photo in the drawer's header; a guest shows the guest name.
     */
    public void updateNavigationHeaderTitles() {
        if (preferences.isGuest()) {
            tvUserName.setText(preferences.getGuestName());
        } else {
            tvUserName.setText(preferences.getName() + " " + preferences.getSurname());
        }
        // With no picture URL the default icon is set directly; otherwise the same icon stands in
        // while Picasso loads the picture and applies CircleTransform.
        if (TextUtils.isEmpty(preferences.getProfilePicture())) {
            ivUserImage.setImageResource(R.drawable.ic_account_circle_black);
        } else {
            Picasso.get().load(preferences.getProfilePicture())
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.ic_account_circle_black)
                    .into(ivUserImage);
        }
    }

    public void setOnCardResultListener(OnCardResultListener onCardResultListener) {
        this.onCardResultListener = onCardResultListener;
    }

    /**
     * Shows the fragment in the full container, on the back stack when asked.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        // The back-stack entry is named after the fragment's simple class name, for example
        // "RecurringFragment", which is the name popCalendarFragment searches for; false passes
        // null, which commits at once off the back stack.
        showFragment(fragment, addToBackStack ? fragment.getClass().getSimpleName() : null);
    }

    @Override
    public void pushFragment(Fragment fragment) {
        // The one-argument form always uses the back stack.
        pushFragment(fragment, true);
    }

    @Override
    public void pushFragment(Fragment fragment, boolean isAddToBackStack) {
        replaceFragment(fragment, isAddToBackStack);
    }

    /**
     * Goes back one screen; a screen shown without the back stack is closed.
     */
    @Override
    public void popFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack runs asynchronously and the back-stack listener then updates the home
        // views; with no entries, the screen in the container was shown off the stack and is
        // removed directly.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            removeContainerFragment();
        }
    }

    @Override
    public void popToRootFragment() {
        // Passing null with POP_BACK_STACK_INCLUSIVE unwinds every entry synchronously; whatever
        // then remains in the container was shown without the back stack, and
        // removeContainerFragment takes it out and restores the home views.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        removeContainerFragment();
    }

    /**
     * Goes back to the newest events list (RecurringFragment) on the back stack, or one screen
     * when there is none.
     */
    @Override
    public void popCalendarFragment() {
        FragmentManager fm = getSupportFragmentManager();
        String calendarName = RecurringFragment.class.getSimpleName();
        // Searches from the top down so the newest matching entry wins; flag 0 keeps that entry
        // and pops only the ones above it. Example: entries RecurringFragment,
        // EventDetailFragment, PADetailsFragment leave RecurringFragment on top.
        for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--) {
            if (calendarName.equals(fm.getBackStackEntryAt(i).getName())) {
                fm.popBackStack(calendarName, 0);
                return;
            }
        }
        popFragment();
    }

    @Override
    public void onCustomMenuClick(List<Menus> menusList, Menus menus) {
        // The my_feed menu stands for home, so it unwinds every screen instead of opening one.
        if ("my_feed".equals(menus.getStrId())) {
            popToRootFragment();
            return;
        }
        Fragment fragment = null;
        String itemType = menus.getItemType();
        // Item types match regardless of case; an unknown type opens nothing and leaves
        // menuItemFragmentName unchanged.
        if ("Place".equalsIgnoreCase(itemType)) {
            fragment = PAFragment.newInstance(menus.getId(), menus.getName(), getString(R.string.parks_amp_amenities));
        } else if ("Club".equalsIgnoreCase(itemType)) {
            fragment = PAFragment.newInstance(getString(R.string.clubs));
        } else if ("Map".equalsIgnoreCase(itemType)) {
            fragment = GoogleMapFragment.newInstance();
        } else if ("Neighbors".equalsIgnoreCase(itemType)) {
            fragment = FollowingFragment.newInstance();
        }
        if (fragment != null) {
            // The menu's display name, not the class name, names the back-stack entry, so tapping
            // the same menu twice makes two entries with the same name.
            menuItemFragmentName = menus.getName();
            showFragment(fragment, menuItemFragmentName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The payment row of SettingFragment starts PaymentSelectionActivity from this activity,
        // so its card arrives here.
        if (requestCode == REQUEST_PAYMENT_CARD && resultCode == RESULT_OK && onCardResultListener != null) {
            onCardResultListener.onCardReceived((CardModel.cards) data.getSerializableExtra(PaymentSelectionActivity.EXTRA_CARD));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then pops a screen, and only at home turns to the
        // two-press exit.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (!isAtHome()) {
            popFragment();
        } else if (doublePressed) {
            // The flag stays false for 2000 ms: a second press within that window reaches
            // super.onBackPressed and leaves, and a press after it only warns again.
            doublePressed = false;
            Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(() -> doublePressed = true, 2000);
        } else {
            super.onBackPressed();
        }
    }

    private void openFromDrawer(Fragment fragment) {
        drawerLayout.closeDrawer(GravityCompat.START);
        pushFragment(fragment);
    }

    /**
     * Replaces the screen in the full container. With a back-stack name the transaction goes on
     * the back stack under that name; without one it runs at once.
     */
    private void showFragment(Fragment fragment, String backStackName) {
        // Both branches tag the fragment with its simple class name; only the back-stack branch
        // commits asynchronously and relies on the listener.
        if (backStackName != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(getFullContainerId(), fragment, fragment.getClass().getSimpleName())
                    .addToBackStack(backStackName)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(getFullContainerId(), fragment, fragment.getClass().getSimpleName())
                    .commitNow();
            // The back stack is unchanged, so no listener fires and the views are updated here.
            updateHomeViews();
        }
    }

    private void removeContainerFragment() {
        // Only the fragment currently in the container is removed; an empty container just
        // refreshes the views.
        Fragment current = getSupportFragmentManager().findFragmentById(getFullContainerId());
        if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commitNow();
        }
        updateHomeViews();
    }

    private boolean isAtHome() {
        // Home means no back-stack entries and an empty container, so a screen shown off the back
        // stack still counts as away from home.
        return getSupportFragmentManager().getBackStackEntryCount() == 0
                && getSupportFragmentManager().findFragmentById(getFullContainerId()) == null;
    }

    /**
     * The container covers the home screen while it holds a screen. The action bar shows only
     * while the screen on top has set its own title there (BaseFragment.setTitle inflates a new
     * title view each time), so no screen shows the title an earlier one left. Back home, the
     * toolbar shows its own logo and title again.
     */
    private void updateHomeViews() {
        boolean atHome = isAtHome();
        fullContainer.setVisibility(atHome ? View.GONE : View.VISIBLE);
        ActionBar actionBar = getSupportActionBar();
        // Example: screen A sets title view V1, so V1 is shown and remembered; after popping to a
        // screen that never called setTitle, the custom view is still V1, equal to shownTitleView,
        // so the bar hides.
        if (!atHome && actionBar.getCustomView() != shownTitleView
                && (actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0) {
            shownTitleView = actionBar.getCustomView();
            actionBar.show();
        } else {
            // Clearing the display options removes DISPLAY_SHOW_CUSTOM, so a later screen must set
            // its title again before the bar reappears.
            actionBar.setDisplayOptions(0);
            actionBar.hide();
        }
        if (atHome) {
            showHideToolBar(true);
            showLogoTitle(true);
        }
    }

    private void getCustomMenus() {
        showLoader(true);
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        apiService.getCustomMenus().enqueue(new ApiCallback<ResponseBody>(this) {
            @Override
            public void onSuccess(ResponseBody body) {
                // Dismissed before parsing, so a read error below does not leave the loader
                // spinning.
                showLoader(false);
                try {
                    // The body is read as text once and parsed to a JsonObject; its menus array is
                    // then converted with a TypeToken, which carries the generic list type Gson
                    // needs.
                    JsonObject response = new Gson().fromJson(body.string(), JsonObject.class);
                    List<Menus> menus = new Gson().fromJson(response.getAsJsonArray("menus"), new TypeToken<List<Menus>>() {
                    }.getType());
                    // The adapter gets this activity as both context and click listener, plus the
                    // return-home row and its label.
                    rvMenus.setAdapter(new CustomMenuButtonAdapter(MainActivity.this, menus, MainActivity.this, llReturnHomeFeed, tvReturnHomeFeed));
                } catch (IOException e) {
                    // A failed read only prints the trace, and the menu row keeps any earlier
                    // adapter.
                    e.printStackTrace();
                }
            }
        });
    }

    private void getAnnouncements() {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        apiService.getAnnouncements().enqueue(new ApiCallback<JsonObject>(this) {
            @Override
            public void onSuccess(JsonObject body) {
                // A missing announcements array yields null, so both null and empty lists open
                // nothing; otherwise one screen holds all the announcements.
                List<AnnouncementModel> announcements = new Gson().fromJson(body.getAsJsonArray("announcements"), new TypeToken<List<AnnouncementModel>>() {
                }.getType());
                if (announcements != null && !announcements.isEmpty()) {
                    pushFragment(AnnouncementFragment.newInstance(MainActivity.this, announcements));
                }
            }
        });
    }

    /**
     * Opens the screen a notification points to, "<type>:<id>" as AnnouncementFragment reads it,
     * then forgets the notification.
     */
    private void openNotificationTarget() {
        DataManager dataManager = DataManager.getInstance();
        String arn = dataManager.getArn();
        if (!TextUtils.isEmpty(arn)) {
            // The arn is split on colons: the first part picks the screen and the second must
            // parse as an integer id. Example: "event:42" opens EventDetailFragment for 42, and
            // "club:7" opens PADetailsFragment for 7 under the clubs title; any other type opens
            // nothing.
            String type = arn.split(":")[0];
            int id = Integer.parseInt(arn.split(":")[1]);
            switch (type) {
                case "event":
                    replaceFragment(EventDetailFragment.newInstance(id), true);
                    break;
                case "place":
                    replaceFragment(PADetailsFragment.newInstance(id, getString(R.string.parks_amp_amenities)), true);
                    break;
                case "club":
                    replaceFragment(PADetailsFragment.newInstance(id, getString(R.string.clubs)), true);
                    break;
            }
        }
        // Cleared even when nothing opened, so a later onCreate does not reopen the same target.
        dataManager.clearValues();
    }
}
