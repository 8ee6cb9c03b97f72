/*
 * Shows a scrollable list of places, clubs or joined clubs loaded over REST, with chip filters,
 * keyword search and swipe-to-reload. A newInstance overload writes static fields before the
 * fragment exists, and onViewCreated reads them to pick a loader: a preset list, the general list,
 * a smart-button listing, a menu listing or a profile list. Each loader turns the JSON into OPA
 * models in listPA, often collects filter chips into lsAllFilters, and gives the list to
 * PAAdapter. Chip taps, the search screen's result and swipe refresh then filter or reload listPA
 * into the adapter. Titles, chip selection and the filtered list are static and shared by every
 * instance, so the order of newInstance calls and back presses decides what the next instance
 * shows.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.FragmentActivity;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.adapter.FilterTagsAdapter;
import com.quadazo.pecansquarelifeapp.adapter.PAAdapter;
import com.quadazo.pecansquarelifeapp.app.RanchLifeApplication;
import com.quadazo.pecansquarelifeapp.model.DetailViewsModel;
import com.quadazo.pecansquarelifeapp.model.Event;
import com.quadazo.pecansquarelifeapp.model.OPA;
import com.quadazo.pecansquarelifeapp.model.PendingCheckinsResModel;
import com.quadazo.pecansquarelifeapp.model.SmartButtonClickedModel;
import com.quadazo.pecansquarelifeapp.nordic.BLEUtils;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.service.GPSTracker;
import com.quadazo.pecansquarelifeapp.ui.CustomFonts.CustomTextViewRegular;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;

/**
 * Serves as its own listener four ways: PAAdapter.Listener for opening a row's details, swipe
 * refresh, the adapter's filter callback (getFilterData) that builds chips, and FilterTagsAdapter
 * taps that toggle a filter id.
 */
public class PAFragment extends BaseFragment
        implements PAAdapter.Listener, SwipeRefreshLayout.OnRefreshListener, PAAdapter.filterButtonClickListener, FilterTagsAdapter.onTagCLick {

    /**
     * Used as the target request code when the search fragment is opened; onActivityResult acts
     * only on results that carry this code.
     */
    public static final int REQUEST_CODE_PA_SEARCH = 2;

    /**
     * Source key compared case-insensitively with string resources and the literals
     * "ProfileMyClubsAndGroups" and "ProfileMyPlaces". It is static, so a newInstance call changes
     * it for any live instance too; with the empty default, retrievePAs and retrievePAslisting
     * match no branch.
     */
    private static String fromWhich = "";
    /**
     * Full, unfiltered result of the last successful load. Each success clears and refills it in
     * place, and search and chip filtering read from it and hand new lists to the adapter, so a
     * reload is needed only when the data itself changes.
     */
    private final ArrayList<OPA> listPA = new ArrayList<>();
    /**
     * When non-null at view creation, this list goes straight to the adapter and no request is
     * sent; every newInstance overload sets it back to null.
     */
    public static List<OPA> finalParkListOfMile;
    private SwipeRefreshLayout refreshLayout;
    private ListView lvPA;
    /**
     * Zero sends onViewCreated to the general or smart-button loaders; non-zero loads that menu's
     * places and makes the toolbar use the title field.
     */
    private static int menuId;
    /**
     * While true, onViewCreated copies prevTitle into title and storeTitle into prevTitle, so a
     * recreated list gets back the title it had before.
     */
    public static boolean backTitleFlag;
    /**
     * Together with a non-zero backMenuId, lets onViewCreated restore menuId; the menu loading
     * path turns it off again.
     */
    private static boolean backMenuFlag;
    private PAAdapter paAdapter;
    /**
     * Id sent to getPlacesBySmartButton. The back handler compares it with Integer.parseInt while
     * lsSmartButtonClicked has entries, so there it has to hold a decimal number.
     */
    private static String Smart_button_id = "";
    private static boolean isSmartButton;
    /**
     * Last keyword returned by the search screen. It is passed back to that screen as the "search"
     * argument and filters listPA by name.
     */
    private String searchKeyWord = "";
    /**
     * The search screen's "flag" value; when false, filterPALists leaves out places that have any
     * reservation event.
     */
    private boolean isReservable = true;
    ImageView ivBackFromDetails;
    /**
     * Title shown in the header; the back handler sets title, prevTitle and storeTitle to null
     * before it navigates.
     */
    public static String title;
    private static int backMenuId;
    /**
     * Menu title saved by the menu overload, so that onViewCreated can move it into prevTitle when
     * backTitleFlag is set.
     */
    public static String storeTitle;
    static MainActivity mainActivity;
    public static String prevTitle;
    public static String firstTitle;
    /**
     * Records the id and name of each details screen opened from this list whose id is positive;
     * each newInstance overload starts a new list.
     */
    public static List<DetailViewsModel> lsDetailViewed;
    /**
     * Smart-button entries checked when going back: entries whose id equals Smart_button_id are
     * removed before the pop, and the last entry, if any, can reopen its own listing in
     * onViewCreated.
     */
    public static List<SmartButtonClickedModel> lsSmartButtonClicked;
    /**
     * Filter chips from the last load that carried a "filters" array; static, so the chips survive
     * fragment recreation until a later load clears them.
     */
    public static ArrayList<PendingCheckinsResModel.IDNameModel> lsAllFilters = new ArrayList<>();
    /**
     * Filter ids the user has selected. The same list is given to FilterTagsAdapter, so chip state
     * and filtering share one selection that outlives this instance.
     */
    public static List<Integer> lsSelectedChipIds = new ArrayList<>();
    /**
     * Output of the chip filter. performFilterOperation only adds to it, so each caller clears it
     * before filtering again.
     */
    public static ArrayList<OPA> lsFilteredElements = new ArrayList<>();

    /**
     * Shared tracker taken from the application; here its location is read only for logging.
     */
    GPSTracker gps;

    RecyclerView rvTags;
    AppCompatTextView titlename;
    CustomTextViewRegular open_now_nearby;
    private FilterTagsAdapter filterTagsAdapter;

    public PAFragment() {
    }


    /**
     * Plain entry point. The fragment reads its configuration from static fields, so each
     * newInstance call resets shared state for whichever instance is shown next. The titles of
     * earlier calls are cleared, as the back arrow does, so the list shows its own.
     */
    public static PAFragment newInstance(String fromWhich1) {
        fromWhich = fromWhich1;
        menuId = 0;
        isSmartButton = false;
        backMenuFlag = false;
        storeTitle = null;
        prevTitle = null;
        title = null;
        finalParkListOfMile = null;
        lsDetailViewed = new ArrayList<>();
        return new PAFragment();
    }

    /**
     * True only when the GPS provider is on; requireActivity throws IllegalStateException if the
     * fragment is not attached.
     */
    public boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Opens a smart button's listing: menuId 0 with isSmartButton set leads onViewCreated to
     * retrievePAslisting. The button name goes into both title and prevTitle with both back flags
     * set, so the name survives the title restore in onViewCreated; storeTitle and backMenuId keep
     * whatever an earlier call left.
     */
    public static PAFragment newInstance(String fromWhich1, boolean isSmartButtonlist, String SmartButtonId, String smartButtonName) {
        fromWhich = fromWhich1;
        menuId = 0;
        isSmartButton = isSmartButtonlist;
        Smart_button_id = SmartButtonId;
        finalParkListOfMile = null;
        title = smartButtonName;
        prevTitle = smartButtonName;
        backTitleFlag = true;
        backMenuFlag = true;
        lsDetailViewed = new ArrayList<>();
        lsSmartButtonClicked = new ArrayList<>();
        lsDetailViewed = new ArrayList<>();

        return new PAFragment();
    }

    /**
     * Opens a menu's places. The id and title are also saved in backMenuId and storeTitle so a
     * later instance can restore them; backMenuFlag is left as it was, so menuId is restored only
     * if another path set it.
     */
    public static PAFragment newInstance(int Menuid, String titles, String fromWhich1) {
        fromWhich = fromWhich1;
        menuId = Menuid;
        title = titles;
        finalParkListOfMile = null;
        backMenuId = Menuid;
        storeTitle = titles;
        isSmartButton = false;
        backTitleFlag = true;
        lsSmartButtonClicked = new ArrayList<>();
        lsDetailViewed = new ArrayList<>();

        return new PAFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu is called and the search item appears in the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_pa, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The smart-button stack is reset on every view creation, before the loader choice below
        // reads it.
        lsSmartButtonClicked = new ArrayList<>();
        // Profile lists, or a switched-off GPS, go to startGps; otherwise a location permission
        // request is sent with request code 1 only when neither fine nor coarse location has been
        // granted.
        if ((fromWhich.equalsIgnoreCase("ProfileMyClubsAndGroups") || fromWhich.equalsIgnoreCase("ProfileMyPlaces")) || !isGpsEnabled()) {
            startGps();

        } else {
            Log.v("GPS", "isGpsEnabled");
            if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Only fine location is requested, although a grant of either permission is enough
                // to skip this request next time.
                ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
        // Restores the menu id saved by the menu overload when the back flag asks for it, so the
        // menu listing is reloaded instead of the general list.
        if (Integer.valueOf(backMenuId) != null && backMenuId != 0 && backMenuFlag) {
            menuId = backMenuId;
        }
        if (prevTitle != null && backTitleFlag) {
            title = prevTitle;
        }
        if (storeTitle != null && backTitleFlag) {
            prevTitle = storeTitle;
        }
        // Picks the analytics screen name: with menuId 0 it depends on the source key (retail
        // counts as parks, and a key that matches nothing tracks nothing); with a menu id,
        // smart-button lists count as parks and all others as "Places".
        if (menuId == 0) {
            if (fromWhich.equalsIgnoreCase(getString(R.string.parks_amp_amenities)) || fromWhich.equalsIgnoreCase(getString(R.string.retail_amp_commercial))) {
                String screenName = "Park & Amenities View";
                RanchLifeApplication.getInstance().trackScreen(getActivity(), screenName);
            } else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs))) {
                String screenName = "Clubs";
                RanchLifeApplication.getInstance().trackScreen(getActivity(), screenName);
            }
        } else {
            if (isSmartButton) {
                String screenName = "Park & Amenities View";
                RanchLifeApplication.getInstance().trackScreen(getActivity(), screenName);
            } else {
                String screenName = "Places";
                RanchLifeApplication.getInstance().trackScreen(getActivity(), screenName);
            }
        }


        refreshLayout = view.findViewById(R.id.fragment_pa_refresh_layout);
        lvPA = view.findViewById(R.id.fragment_pa_listview);
        rvTags = view.findViewById(R.id.rvTags);

        ivBackFromDetails = view.findViewById(R.id.ivBackFromDetails);
        // The header's back arrow runs the same handler as the hardware back key set up in
        // onResume.
        ivBackFromDetails.setOnClickListener(v -> {
            handleBackScenario();
        });

        open_now_nearby = view.findViewById(R.id.open_now_nearby);
        titlename = view.findViewById(R.id.chat_tool_name);

        // The header falls back to the source key when no title is set; the two profile keys then
        // replace it with fixed labels.
        if (title != null) {
            titlename.setText(title);
        } else {
            titlename.setText(fromWhich);
        }

        if (fromWhich.equalsIgnoreCase("ProfileMyClubsAndGroups")) {
            titlename.setText("My Clubs and Groups");
        } else if (fromWhich.equalsIgnoreCase("ProfileMyPlaces")) {
            titlename.setText("My Places");
        }

        // The adapter is given the "open now/nearby" control and the chip row, and this fragment
        // twice, once for each listener interface it implements.
        paAdapter = new PAAdapter(requireActivity(), this, open_now_nearby, rvTags, this);
        lvPA.setAdapter(paAdapter);
        refreshLayout.setColorSchemeResources(R.color.community_rose_color);
        refreshLayout.setOnRefreshListener(this);
        gps = RanchLifeApplication.gps;
        // Location is read only when the tracker reports it can get one; the values are logged and
        // not used further here.
        if (gps.canGetLocation()) {

            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();
            Log.v("LOCATION_@@@@@", "lat = " + latitude);
            Log.v("LOCATION_@@@@@", "lon = " + longitude);
        }

        // Loader choice in order: a preset list, then the general list (menuId 0, no smart
        // button), then the smart-button listing, then the menu branch. The profile keys reach
        // this chain too, and the profile loader below also runs; when both send a request, the
        // response that arrives last fills listPA and the adapter.
        if (finalParkListOfMile != null) {
            paAdapter.setPAs(finalParkListOfMile);

        } else if (menuId == 0 && !isSmartButton) {
            retrievePAs();
        } else if (isSmartButton) {
            retrievePAslisting();
        } else {
            // If smart-button entries exist, the latest one's id and name reopen that listing
            // instead of the menu.
            if (lsSmartButtonClicked != null && lsSmartButtonClicked.size() > 0) {
                Smart_button_id = String.valueOf(lsSmartButtonClicked.get(lsSmartButtonClicked.size() - 1).smartButtonId);
                titlename.setText(lsSmartButtonClicked.get(lsSmartButtonClicked.size() - 1).smartButtonName);
                retrievePAslisting();
            } else {
                retrieveMenuPAs(menuId);
                // After the menu load starts, backMenuFlag is cleared so a later instance restores
                // backMenuId only if the flag is set again, while the title chain stays on.
                backMenuFlag = false;
                backTitleFlag = true;
            }

        }
        if (fromWhich.equalsIgnoreCase("ProfileMyClubsAndGroups")) {
            populateMyClubsAndGroups();
        } else if (fromWhich.equalsIgnoreCase("ProfileMyPlaces")) {
            populateMyPlaces();
        }
    }

    /**
     * Clears the three title statics, then navigates. Outside MainActivity it finishes the host.
     * With 0 back-stack entries it restarts MainActivity, passing the font scale. With 1 entry
     * whose name matches MainActivity.menuItemFragmentName it reopens the menu dialog and pops;
     * with 1 entry of any other name it restarts. With more than 1, it removes matching
     * smart-button entries and pops.
     */
    private void handleBackScenario() {
        storeTitle = null;
        prevTitle = null;
        title = null;
        MainActivity.doublePressed = true;
        if (getActivity() instanceof MainActivity) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    Intent dialogIntent = new Intent(getActivity(), MainActivity.class);
                    dialogIntent.putExtra("DEVICE_FONT_SCALE", MainActivity.deviceFontSize);
                    startActivity(dialogIntent);
                    // Finishing right after starting the new MainActivity leaves one MainActivity
                    // in this task instead of stacking a second one above the first.
                    getActivity().finish();
                } else {
                    FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                    if (MainActivity.menuItemFragmentName != null && !MainActivity.menuItemFragmentName.isEmpty() && backEntry.getName() != null && backEntry.getName().equalsIgnoreCase(MainActivity.menuItemFragmentName)) {
                        // Kept in the static field, so the activity reference remains after this
                        // fragment is popped.
                        mainActivity = (MainActivity) getActivity();
                        mainActivity.openCustomMenuDialog();
                        popFragment();
                    } else {
                        Intent dialogIntent = new Intent(getActivity(), MainActivity.class);
                        dialogIntent.putExtra("DEVICE_FONT_SCALE", MainActivity.deviceFontSize);
                        startActivity(dialogIntent);
                        getActivity().finish();
                    }
                }
            } else {
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    // Removes entries whose smartButtonId equals the numeric value of
                    // Smart_button_id, so the next instance in onViewCreated does not reopen the
                    // listing being left.
                    for (int i = 0; i < lsSmartButtonClicked.size(); i++) {
                        if (lsSmartButtonClicked.get(i).smartButtonId == Integer.parseInt(Smart_button_id)) {
                            lsSmartButtonClicked.remove(lsSmartButtonClicked.get(i));
                        }
                    }
                    popFragment();
                } else {
                    popFragment();
                }
            }
        } else {
            requireActivity().finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the toolbar title from a resource when menuId is 0 (retail uses the parks title; a
        // key that matches nothing leaves the title as it is), otherwise the parks title for smart
        // buttons or the title field.
        if (menuId == 0) {
            if (fromWhich.equalsIgnoreCase(getString(R.string.parks_amp_amenities)) || fromWhich.equalsIgnoreCase(getString(R.string.retail_amp_commercial))) {
                setTitle(R.string.parks_amp_amenities);
            } else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs))) {
                setTitle(R.string.clubs);
            }
        } else {
            if (isSmartButton) {
                setTitle(R.string.parks_amp_amenities);
            } else {
                setTitle(title);
            }
        }
    }

    public void startGps() {
        LocationManager mlocManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Loads a menu's places. The full-screen loader is shown only when the swipe indicator is not
     * already up; onRefresh turns that indicator off before calling here, so a swipe also uses the
     * loader. The response is read as menu.items and menu.filters, then the adapter is refreshed
     * and any saved chip selection is applied again.
     */
    private void retrieveMenuPAs(int menuId) {
        MainActivity mainActivity = (MainActivity) getActivity();

        if (!refreshLayout.isRefreshing()) {
            showLoader(true);
        }

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> call = apiService.getMenuPlaceDetails(menuId);
        call.enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(JsonObject paResponse) {
                // Only one indicator is active per request: the loader if the request started
                // without a swipe spinner, the spinner otherwise; these two checks hide whichever
                // one it is.
                if (!refreshLayout.isRefreshing()) {
                    showLoader(false);
                }

                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                // Both lists are cleared before parsing so the items and chips from this response
                // replace, rather than add to, those of the previous load.
                if (listPA != null && !listPA.isEmpty()) {
                    listPA.clear();
                }

                if (lsAllFilters != null && !lsAllFilters.isEmpty()) {
                    lsAllFilters.clear();
                }

                JsonObject menuObject = paResponse.getAsJsonObject("menu");
                JsonArray itemsArray = menuObject.getAsJsonArray("items");
                JsonArray filterArray = menuObject.getAsJsonArray("filters");

                // A non-empty filters array makes the "open now/nearby" control visible and fills
                // lsAllFilters with id and name pairs for the chip row.
                if (filterArray.size() > 0) {
                    open_now_nearby.setVisibility(View.VISIBLE);

                    for (int index = 0; index < filterArray.size(); index++) {
                        JsonObject filterObject = filterArray.get(index).getAsJsonObject();
                        PendingCheckinsResModel.IDNameModel filter = new PendingCheckinsResModel.IDNameModel();
                        filter.name = filterObject.get("name").getAsString();
                        filter.id = filterObject.get("id").getAsInt();
                        lsAllFilters.add(filter);
                    }
                }

                if (itemsArray.size() > 0) {
                    OPA paModel;
                    Gson gson = new Gson();
                    String isFrom = "";
                    for (int index = 0; index < itemsArray.size(); index++) {
                        JsonObject opaObject = itemsArray.get(index).getAsJsonObject();
                        // The origin comes from each item's "type": "club:details" gives "Clubs",
                        // "retail:details" gives the retail string, anything else gives "Parks &
                        // Amenities". For example, an item typed "retail:details" is labelled
                        // retail even inside a parks menu.
                        if (opaObject.get("type").getAsString().equalsIgnoreCase("club:details")) {
                            isFrom = "Clubs";
                        } else if (opaObject.get("type").getAsString().equalsIgnoreCase("retail:details")) {
                            isFrom = mainActivity.getString(R.string.retail_amp_commercial);
                        } else {
                            isFrom = "Parks & Amenities";
                        }
                        paModel = gson.fromJson(opaObject, OPA.class);
                        // The item's "open_periods" object is turned into the closing-time map
                        // read by the rows.
                        paModel.closeTimeHashMap = CommonUtils.getOpenCloseMap(opaObject.getAsJsonObject("open_periods"));
                        paModel.setIsFromWhich(isFrom);
                        listPA.add(paModel);
                    }
                    // Drops unused capacity once the list has been filled for this response.
                    listPA.trimToSize();
                }

                paAdapter.setPAs(listPA);
                // Runs after setPAs so that, if a chip selection is still in effect, the filtered
                // list replaces the full one just shown.
                retainFilter();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                super.onFailure(call, t);
                if (!refreshLayout.isRefreshing()) {
                    showLoader(false);
                }

                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (menuId == 0) {
                if (fromWhich.equalsIgnoreCase(getString(R.string.parks_amp_amenities)) || fromWhich.equalsIgnoreCase(getString(R.string.retail_amp_commercial))) {
                    setTitle(R.string.parks_amp_amenities);
                } else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs))) {
                    setTitle(R.string.clubs);
                }
            } else {
                if (isSmartButton) {
                    setTitle(R.string.parks_amp_amenities);
                } else {
                    setTitle(title);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        // Adds the search item; onOptionsItemSelected handles it.
        mi.inflate(R.menu.menu_community, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_community_search: {
                // Opens the search fragment with the current keyword and reservable flag, and
                // passes the source key only for parks or clubs. This fragment is hidden rather
                // than replaced, so its list and scroll state are still there on return, and it is
                // set as the target so the result comes back to onActivityResult.
                Fragment fragment = SearchPAFragment.newInstance();
                Bundle args = new Bundle();
                args.putString("search", searchKeyWord);
                args.putBoolean("flag", isReservable);
                if (fromWhich.equalsIgnoreCase(getString(R.string.parks_amp_amenities))) {
                    args.putString("fromWhich", getString(R.string.parks_amp_amenities));
                } else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs))) {
                    args.putString("fromWhich", getString(R.string.clubs));
                }
                fragment.setArguments(args);
                fragment.setTargetFragment(this, REQUEST_CODE_PA_SEARCH);
                FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
                tx.hide(this);
                // The search fragment goes into the host's full-screen container; the cast means
                // the host must be the app's FragmentActivity.
                tx.add(((FragmentActivity) getActivity()).getFullContainerId(), fragment, fragment.getClass().getSimpleName());
                // The back-stack entry is named after this class, which is the kind of name the
                // back handler compares with MainActivity.menuItemFragmentName.
                tx.addToBackStack(getClass().getSimpleName());
                tx.commit();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // set title
        if (menuId == 0) {
            if (fromWhich.equalsIgnoreCase(getString(R.string.parks_amp_amenities))) {
                setTitle(R.string.parks_amp_amenities);
            } else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs))) {
                setTitle(R.string.clubs);
            }
        } else {
            if (isSmartButton) {
                setTitle(R.string.parks_amp_amenities);
            } else {
                setTitle(title);
            }
        }

        // hide logo and title
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showLogoTitle(false);
        mainActivity.showHideToolBar(false);

        // add press listener
        View view = requireView();
        // The root view has to be focusable and hold focus to receive key events, otherwise the
        // back key would not reach this listener.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_UP is handled, so one press runs the handler once; returning true
            // consumes the key so the activity's default back does not also run.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                handleBackScenario();
                return true;
            } else {
                return false;
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Picks an endpoint by fromWhich: parks (retail too, as the titles treat it), clubs or joined
     * clubs. Any other value sends no request, and the loader shown above stays up. The clubs
     * branches hide the loader unconditionally and leave the refresh indicator alone.
     */
    private void retrievePAs() {
        // Each branch reads a different array name: "places" for parks and retail, "clubs" for
        // both club endpoints; all three also read "filters" for the chip row.
        MainActivity mainActivity = (MainActivity) getActivity();

        if (!refreshLayout.isRefreshing()) {
            showLoader(true);
        }

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        if (!TextUtils.isEmpty(fromWhich)) {
            if (fromWhich.equalsIgnoreCase(getString(R.string.parks_amp_amenities)) || fromWhich.equalsIgnoreCase(getString(R.string.retail_amp_commercial))) {
                Call<JsonObject> call = apiService.getPlaces();
                call.enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(JsonObject paResponse) {
                        if (!refreshLayout.isRefreshing()) {
                            showLoader(false);
                        }

                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        // The list is cleared only after a response arrives, so on failure the
                        // previous rows stay visible.
                        if (!listPA.isEmpty()) {
                            listPA.clear();
                        }

                        if (lsAllFilters != null && !lsAllFilters.isEmpty()) {
                            lsAllFilters.clear();
                        }

                        JsonArray placesArray = paResponse.getAsJsonArray("places");

                        JsonArray filterArray = paResponse.getAsJsonArray("filters");

                        if (placesArray.size() > 0) {
                            OPA paModel;
                            Gson gson = new Gson();
                            String isFrom = "";
                            for (int index = 0; index < placesArray.size(); index++) {
                                JsonObject opaObject = placesArray.get(index).getAsJsonObject();
                                paModel = gson.fromJson(opaObject, OPA.class);
                                // The same type-to-origin rule as the menu loader; the origin set
                                // here is what onBtnMoreClicked passes to the details screen.
                                if (opaObject.get("type").getAsString().equalsIgnoreCase("club:details")) {
                                    isFrom = "Clubs";
                                } else if (opaObject.get("type").getAsString().equalsIgnoreCase("retail:details")) {
                                    isFrom = mainActivity.getString(R.string.retail_amp_commercial);
                                } else {
                                    isFrom = "Parks & Amenities";
                                }
                                paModel.closeTimeHashMap = CommonUtils.getOpenCloseMap(opaObject.getAsJsonObject("open_periods"));
                                paModel.setIsFromWhich(isFrom);
                                listPA.add(paModel);
                            }
                            listPA.trimToSize();
                        }

                        if (filterArray.size() > 0) {
                            open_now_nearby.setVisibility(View.VISIBLE);

                            for (int index = 0; index < filterArray.size(); index++) {
                                JsonObject filterObject = filterArray.get(index).getAsJsonObject();
                                PendingCheckinsResModel.IDNameModel filter = new PendingCheckinsResModel.IDNameModel();
                                filter.name = filterObject.get("name").getAsString();
                                filter.id = filterObject.get("id").getAsInt();
                                lsAllFilters.add(filter);
                            }
                        }

                        paAdapter.setPAs(listPA);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        super.onFailure(call, t);
                        if (!refreshLayout.isRefreshing()) {
                            showLoader(false);
                        }

                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
            } else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs))) {
                Call<JsonObject> call = apiService.getClubs();
                call.enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(JsonObject paResponse) {
                        // The loader is hidden on success whether or not a swipe spinner was
                        // showing.
                        showLoader(false);
                        if (listPA.size() > 0) {
                            listPA.clear();
                        }
                        if (lsAllFilters != null && !lsAllFilters.isEmpty()) {
                            lsAllFilters.clear();
                        }
                        JsonArray clubsArray = paResponse.getAsJsonArray("clubs");
                        JsonArray filterArray = paResponse.getAsJsonArray("filters");

                        if (clubsArray.size() > 0) {
                            OPA paModel;
                            Gson gson = new Gson();
                            String isFrom = "";
                            for (int index = 0; index < clubsArray.size(); index++) {
                                JsonObject opaObject = clubsArray.get(index).getAsJsonObject();
                                paModel = gson.fromJson(opaObject, OPA.class);
                                if (opaObject.get("type").getAsString().equalsIgnoreCase("club:details")) {
                                    isFrom = "Clubs";
                                } else if (opaObject.get("type").getAsString().equalsIgnoreCase("retail:details")) {
                                    isFrom = mainActivity.getString(R.string.retail_amp_commercial);
                                } else {
                                    isFrom = "Parks & Amenities";
                                }
                                paModel.closeTimeHashMap = CommonUtils.getOpenCloseMap(opaObject.getAsJsonObject("open_periods"));
                                paModel.setIsFromWhich(isFrom);
                                listPA.add(paModel);
                            }
                            listPA.trimToSize();
                        }

                        if (filterArray.size() > 0) {
                            open_now_nearby.setVisibility(View.VISIBLE);
                            for (int index = 0; index < filterArray.size(); index++) {
                                JsonObject filterObject = filterArray.get(index).getAsJsonObject();
                                PendingCheckinsResModel.IDNameModel filter = new PendingCheckinsResModel.IDNameModel();
                                filter.name = filterObject.get("name").getAsString();
                                filter.id = filterObject.get("id").getAsInt();
                                lsAllFilters.add(filter);
                            }
                        }

                        paAdapter.setPAs(listPA);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        super.onFailure(call, t);
                        showLoader(false);
                    }
                });
            } else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs_joined))) {
                Call<JsonObject> call = apiService.clubsJoined();
                call.enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(JsonObject paResponse) {
                        // The joined-clubs branch parses its response the same way as the clubs
                        // branch, including the filter chips.
                        showLoader(false);

                        if (!listPA.isEmpty()) {
                            listPA.clear();
                        }

                        if (lsAllFilters != null && !lsAllFilters.isEmpty()) {
                            lsAllFilters.clear();
                        }

                        JsonArray clubsArray = paResponse.getAsJsonArray("clubs");

                        JsonArray filterArray = paResponse.getAsJsonArray("filters");

                        if (clubsArray.size() > 0) {
                            OPA paModel;
                            Gson gson = new Gson();
                            String isFrom = "";
                            for (int index = 0; index < clubsArray.size(); index++) {
                                JsonObject opaObject = clubsArray.get(index).getAsJsonObject();
                                paModel = gson.fromJson(opaObject, OPA.class);
                                if (opaObject.get("type").getAsString().equalsIgnoreCase("club:details")) {
                                    isFrom = "Clubs";
                                } else if (opaObject.get("type").getAsString().equalsIgnoreCase("retail:details")) {
                                    isFrom = mainActivity.getString(R.string.retail_amp_commercial);
                                } else {
                                    isFrom = "Parks & Amenities";
                                }
                                paModel.closeTimeHashMap = CommonUtils.getOpenCloseMap(opaObject.getAsJsonObject("open_periods"));
                                paModel.setIsFromWhich(isFrom);
                                listPA.add(paModel);
                            }
                            listPA.trimToSize();
                        }

                        if (filterArray.size() > 0) {
                            open_now_nearby.setVisibility(View.VISIBLE);

                            for (int index = 0; index < filterArray.size(); index++) {
                                JsonObject filterObject = filterArray.get(index).getAsJsonObject();
                                PendingCheckinsResModel.IDNameModel filter = new PendingCheckinsResModel.IDNameModel();
                                filter.name = filterObject.get("name").getAsString();
                                filter.id = filterObject.get("id").getAsInt();
                                lsAllFilters.add(filter);
                            }
                        }

                        paAdapter.setPAs(listPA);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        super.onFailure(call, t);
                        showLoader(false);
                    }
                });
            }
        }
    }

    /**
     * Loads the user's joined clubs for the profile view. No loader is shown before the request,
     * and lsAllFilters is not cleared, so chips from an earlier load remain. A missing or empty
     * "clubs" array shows a "No records found." snackbar on the chip row, and the emptied list is
     * still sent to the adapter so old rows disappear.
     */
    private void populateMyClubsAndGroups() {
        MainActivity mainActivity = (MainActivity) getActivity();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> call = apiService.clubsJoined();
        call.enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(JsonObject paResponse) {
                if (!refreshLayout.isRefreshing()) {
                    showLoader(false);
                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                if (listPA.size() > 0) {
                    listPA.clear();
                }

                JsonArray clubsArray = paResponse.getAsJsonArray("clubs");

                if (clubsArray != null && clubsArray.size() > 0) {
                    OPA paModel;
                    Gson gson = new Gson();
                    String isFrom = "";
                    for (int index = 0; index < clubsArray.size(); index++) {
                        JsonObject opaObject = clubsArray.get(index).getAsJsonObject();
                        paModel = gson.fromJson(opaObject, OPA.class);
                        if (opaObject.get("type").getAsString().equalsIgnoreCase("club:details")) {
                            isFrom = "Clubs";
                        } else if (opaObject.get("type").getAsString().equalsIgnoreCase("retail:details")) {
                            isFrom = mainActivity.getString(R.string.retail_amp_commercial);
                        } else {
                            isFrom = "Parks & Amenities";
                        }
                        paModel.closeTimeHashMap = CommonUtils.getOpenCloseMap(opaObject.getAsJsonObject("open_periods"));
                        paModel.setIsFromWhich(isFrom);
                        listPA.add(paModel);
                    }
                    listPA.trimToSize();
                } else {
                    BLEUtils.showSnackBar(rvTags, "No records found.");
                }
                paAdapter.setPAs(listPA);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                super.onFailure(call, t);
                if (!refreshLayout.isRefreshing()) {
                    showLoader(false);
                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Loads the user's reserved places from the "places" array for the profile view, using the
     * same type-to-origin rule. Like the joined-clubs view it leaves lsAllFilters as it is and
     * shows the snackbar on a missing or empty array, after clearing the old rows.
     */
    private void populateMyPlaces() {
        MainActivity mainActivity = (MainActivity) getActivity();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> call = apiService.placesReserved();
        call.enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(JsonObject paResponse) {
                // The loader is hidden on success regardless of the swipe indicator.
                showLoader(false);
                if (!refreshLayout.isRefreshing() && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                if (listPA.size() > 0) {
                    listPA.clear();
                }
                JsonArray placesArray = paResponse.getAsJsonArray("places");

                if (placesArray != null && placesArray.size() > 0) {
                    OPA paModel;
                    Gson gson = new Gson();
                    String isFrom = "";
                    for (int index = 0; index < placesArray.size(); index++) {
                        JsonObject opaObject = placesArray.get(index).getAsJsonObject();
                        paModel = gson.fromJson(opaObject, OPA.class);
                        if (opaObject.get("type").getAsString().equalsIgnoreCase("club:details")) {
                            isFrom = "Clubs";
                        } else if (opaObject.get("type").getAsString().equalsIgnoreCase("retail:details")) {
                            isFrom = mainActivity.getString(R.string.retail_amp_commercial);
                        } else {
                            isFrom = "Parks & Amenities";
                        }

                        paModel.closeTimeHashMap = CommonUtils.getOpenCloseMap(opaObject.getAsJsonObject("open_periods"));
                        paModel.setIsFromWhich(isFrom);
                        listPA.add(paModel);
                    }
                    listPA.trimToSize();
                } else {
                    BLEUtils.showSnackBar(rvTags, "No records found.");
                }
                paAdapter.setPAs(listPA);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                super.onFailure(call, t);
                if (!refreshLayout.isRefreshing()) {
                    showLoader(false);
                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Loads a smart button's listing. Parks and retail send Smart_button_id to
     * getPlacesBySmartButton; the clubs and joined-clubs branches call the general endpoints
     * without the id. No branch reads "filters" or clears lsAllFilters, and an unmatched source
     * key sends no request while the loader shown above stays up.
     */
    private void retrievePAslisting() {
        MainActivity mainActivity = (MainActivity) getActivity();

        if (!refreshLayout.isRefreshing()) {
            showLoader(true);
        }

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        if (!TextUtils.isEmpty(fromWhich)) {
            if (fromWhich.equalsIgnoreCase(getString(R.string.parks_amp_amenities)) || fromWhich.equalsIgnoreCase(getString(R.string.retail_amp_commercial))) {
                Call<JsonObject> call = apiService.getPlacesBySmartButton(Smart_button_id);
                call.enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(JsonObject paResponse) {
                        if (!refreshLayout.isRefreshing()) {
                            showLoader(false);
                        }

                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        if (listPA.size() > 0) {
                            listPA.clear();
                        }

                        JsonArray placesArray = paResponse.getAsJsonArray("places");

                        if (placesArray.size() > 0) {
                            OPA paModel;
                            Gson gson = new Gson();
                            String isFrom = "";
                            for (int index = 0; index < placesArray.size(); index++) {
                                JsonObject opaObject = placesArray.get(index).getAsJsonObject();
                                paModel = gson.fromJson(opaObject, OPA.class);
                                if (opaObject.get("type").getAsString().equalsIgnoreCase("club:details")) {
                                    isFrom = "Clubs";
                                } else if (opaObject.get("type").getAsString().equalsIgnoreCase("retail:details")) {
                                    isFrom = mainActivity.getString(R.string.retail_amp_commercial);
                                } else {
                                    isFrom = "Parks & Amenities";
                                }
                                paModel.closeTimeHashMap = CommonUtils.getOpenCloseMap(opaObject.getAsJsonObject("open_periods"));
                                paModel.setIsFromWhich(isFrom);
                                listPA.add(paModel);
                            }
                            listPA.trimToSize();
                        }

                        paAdapter.setPAs(listPA);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        super.onFailure(call, t);
                        if (!refreshLayout.isRefreshing()) {
                            showLoader(false);
                        }

                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
            } else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs))) {
                Call<JsonObject> call = apiService.getClubs();
                call.enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(JsonObject paResponse) {
                        if (!refreshLayout.isRefreshing()) {
                            showLoader(false);
                        }

                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        if (listPA.size() > 0) {
                            listPA.clear();
                        }

                        JsonArray clubsArray = paResponse.getAsJsonArray("clubs");

                        if (clubsArray.size() > 0) {
                            OPA paModel;
                            Gson gson = new Gson();
                            for (int index = 0; index < clubsArray.size(); index++) {
                                JsonObject opaObject = clubsArray.get(index).getAsJsonObject();
                                paModel = gson.fromJson(opaObject, OPA.class);
                                paModel.closeTimeHashMap = CommonUtils.getOpenCloseMap(opaObject.getAsJsonObject("open_periods"));
                                // Here the origin is the source key itself rather than one derived
                                // from each item's "type", so every club in this branch carries
                                // the clubs resource string.
                                paModel.setIsFromWhich(fromWhich);
                                listPA.add(paModel);
                            }
                            listPA.trimToSize();
                        }

                        paAdapter.setPAs(listPA);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        super.onFailure(call, t);
                        if (!refreshLayout.isRefreshing()) {
                            showLoader(false);
                        }

                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
            } else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs_joined))) {
                Call<JsonObject> call = apiService.clubsJoined();
                call.enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(JsonObject paResponse) {
                        if (!refreshLayout.isRefreshing()) {
                            showLoader(false);
                        }
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        if (listPA.size() > 0) {
                            listPA.clear();
                        }
                        JsonArray clubsArray = paResponse.getAsJsonArray("clubs");
                        if (clubsArray.size() > 0) {
                            OPA paModel;
                            Gson gson = new Gson();
                            String isFrom = "";
                            for (int index = 0; index < clubsArray.size(); index++) {
                                JsonObject opaObject = clubsArray.get(index).getAsJsonObject();
                                paModel = gson.fromJson(opaObject, OPA.class);
                                if (opaObject.get("type").getAsString().equalsIgnoreCase("club:details")) {
                                    isFrom = "Clubs";
                                } else if (opaObject.get("type").getAsString().equalsIgnoreCase("retail:details")) {
                                    isFrom = mainActivity.getString(R.string.retail_amp_commercial);
                                } else {
                                    isFrom = "Parks & Amenities";
                                }
                                paModel.closeTimeHashMap = CommonUtils.getOpenCloseMap(opaObject.getAsJsonObject("open_periods"));
                                paModel.setIsFromWhich(isFrom);
                                listPA.add(paModel);
                            }
                            listPA.trimToSize();
                        }
                        paAdapter.setPAs(listPA);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        super.onFailure(call, t);
                        if (!refreshLayout.isRefreshing()) {
                            showLoader(false);
                        }

                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        }
    }


    /**
     * Records the opened item in lsDetailViewed only when its id is positive, then opens the
     * details screen with the id, the origin set during parsing and the name, with this fragment
     * as target under GoogleMapFragment's request code.
     */
    @Override
    public void onBtnMoreClicked(OPA opa) {
        if (lsDetailViewed == null) {
            lsDetailViewed = new ArrayList<>();
        }
        if (opa.id > 0) {
            DetailViewsModel detailViewsModel = new DetailViewsModel();
            detailViewsModel.id = opa.id;
            detailViewsModel.name = opa.name;
            lsDetailViewed.add(detailViewsModel);
        }

        final Fragment fragment = PADetailsFragment.newInstance(opa.id, opa.isFromWhich, opa.name);
        fragment.setTargetFragment(this, GoogleMapFragment.REQUEST_CODE_PA_DETAILS);


        // pushFragment is not called directly but through post.
        post(new Runnable() {
            @Override
            public void run() {
                pushFragment(fragment);
            }
        });

    }

    @Override
    public void onActivityResult(final int reqCode, final int rspCode, final Intent data) {
        // Receives the search fragment's result, because this fragment was set as its target. Only
        // REQUEST_CODE_PA_SEARCH with RESULT_OK and non-null data is used; "flag" defaults to true
        // when missing, and a missing "search" value is null, which filterPALists treats as empty
        // and so shows the full list.
        super.onActivityResult(reqCode, rspCode, data);
        switch (reqCode) {
            case REQUEST_CODE_PA_SEARCH: {
                if (rspCode == Activity.RESULT_OK && data != null) {
                    searchKeyWord = data.getStringExtra("search");
                    isReservable = data.getBooleanExtra("flag", true);
                    Log.e(getClass().getSimpleName(), "onActivityResult: data comes " + searchKeyWord);
                    filterPALists();
                }
                break;
            }
        }
    }

    /**
     * Filters listPA by a case-insensitive substring of the name: "pool" matches "Lap Pool" and
     * "POOLSIDE". When isReservable is false, a match is also dropped if any of its events has
     * isReservation equal to TRUE; a null value counts as not reservable. An empty keyword shows
     * the full listPA and ignores the flag. The chip selection is not applied here.
     */
    private void filterPALists() {
        if (!TextUtils.isEmpty(searchKeyWord)) {

            ArrayList<OPA> filtered = new ArrayList<>();
            for (int index = 0; index < listPA.size(); index++) {
                OPA opa = listPA.get(index);
                // A place keeps the origin its type gave it; only one without takes fromWhich.
                if (opa.isFromWhich == null)
                    opa.setIsFromWhich(fromWhich);
                if (opa.name.toLowerCase().contains(searchKeyWord.toLowerCase())) {
                    if (!isReservable) {
                        boolean isReservation = false;
                        if (opa.events != null && !opa.events.isEmpty()) {
                            for (int eventIndex = 0; eventIndex < opa.events.size(); eventIndex++) {
                                Event event = opa.events.get(eventIndex);
                                if (event.isReservation != null && event.isReservation) {
                                    isReservation = true;
                                    break;
                                }
                            }
                        }

                        if (!isReservation) {
                            filtered.add(opa);
                        }
                    } else {
                        filtered.add(opa);
                    }
                }
            }
            filtered.trimToSize();
            paAdapter.setPAs(filtered);
        } else {
            paAdapter.setPAs(listPA);
        }
    }

    /**
     * Swipe refresh dismisses the indicator and reloads the list shown, with the loader of its
     * own source.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(false);
        // The profile keys are checked first so those views reload from their own endpoints even
        // though menuId and isSmartButton may also be set; after them, smart buttons take
        // precedence over menu ids.
        if (fromWhich.equalsIgnoreCase("ProfileMyClubsAndGroups")) {
            populateMyClubsAndGroups();
        } else if (fromWhich.equalsIgnoreCase("ProfileMyPlaces")) {
            populateMyPlaces();
        } else if (isSmartButton) {
            retrievePAslisting();
        } else if (menuId != 0) {
            retrieveMenuPAs(menuId);
        } else {
            retrievePAs();
        }
    }

    /**
     * The list passed in is not used; chips are always rebuilt from lsAllFilters.
     */
    @Override
    public void getFilterData(List<OPA> opaList) {
        populateTags();
    }

    /**
     * Does nothing when there are no filters, leaving the chip row's visibility as it was.
     * Otherwise it installs a new horizontal adapter over the shared filter and selection lists,
     * so chips show the current selection.
     */
    private void populateTags() {

        if (lsAllFilters != null && !lsAllFilters.isEmpty()) {
            rvTags.setVisibility(View.VISIBLE);
            rvTags.setHasFixedSize(true);

            rvTags.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            rvTags.setItemAnimator(new DefaultItemAnimator());
            filterTagsAdapter = new FilterTagsAdapter(getContext(), lsAllFilters, lsSelectedChipIds, this);
            rvTags.setAdapter(filterTagsAdapter);
        }
    }

    @Override
    public void onTagItemCLick(int filterId) {
        lsFilteredElements.clear();
        refreshLayout.setRefreshing(true);

        if (!lsSelectedChipIds.contains(filterId)) {
            lsSelectedChipIds.add(filterId);
            performFilterOperation();
        } else if (lsSelectedChipIds.size() > 1) {
            lsSelectedChipIds.remove(Integer.valueOf(filterId));
            performFilterOperation();
        } else {
            lsSelectedChipIds.clear();
            lsFilteredElements.clear();
            paAdapter.setPAs(listPA);
        }
        refreshLayout.setRefreshing(false);
    }

    /**
     * Keeps a place if any of its filter ids is selected (OR). With {2,7} selected, a place with
     * ids [7,9] is kept and one with [1] is dropped; the break stops a place with several matching
     * ids from being added twice. A HashSet makes each lookup constant-time, and results are
     * appended to lsFilteredElements in listPA order.
     */
    private void performFilterOperation() {
        Set<Integer> selectedIds = new HashSet<>(lsSelectedChipIds);
        for (OPA opa : listPA) {
            for (Integer filterId : opa.getFilterIds()) {
                if (selectedIds.contains(filterId)) {
                    lsFilteredElements.add(opa);
                    break;
                }
            }
        }
        paAdapter.setPAs(lsFilteredElements);
    }

    /**
     * Reapplies a chip selection after a reload. The static selection and filtered list outlive
     * this fragment, so the filtered list is rebuilt from the new listPA. It does nothing unless
     * both lists are non-empty.
     */
    private void retainFilter() {
        if (!lsSelectedChipIds.isEmpty() && !lsFilteredElements.isEmpty()) {
            populateTags();
            lsFilteredElements.clear();
            performFilterOperation();
            // Switches the "open now/nearby" control to its reset look (white background and text,
            // labelled "Reset Filter") to show that a filter is active.
            open_now_nearby.setBackground(requireActivity().getResources().getDrawable(R.drawable.bg_button_smart_button_white_bg));
            open_now_nearby.setTextColor(requireActivity().getResources().getColor(R.color.white));
            open_now_nearby.setText("Reset Filter");
        }
    }
}
