/*
 * Shows a list of users on a neighbors screen, fetched from one of several REST endpoints, with a
 * horizontal row of smart buttons above it that switch which list is shown. The fragment arguments
 * pick the starting list in onResume. Smart-button clicks set the mode fields clickedClubId,
 * blPlaceCheckin and blNeighborClicked, and onRefresh, the search box and the scroll listener all
 * read them. Each loader clears the shared followingUsers list and the adapter unless a load-more
 * is running, then enqueues a Retrofit call. Its callback appends the users, passes the
 * accumulated list to the adapter, and swaps between the list and a hint text. Search either asks
 * the server or filters the adapter locally, depending on the mode, and a follow toggle reloads
 * the list afterwards.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.adapter.FollowingUsersAdapter;
import com.quadazo.pecansquarelifeapp.adapter.SmartbuttonAdapter;
import com.quadazo.pecansquarelifeapp.app.RanchLifeApplication;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.interfaces.SmartButtonClickHandler;
import com.quadazo.pecansquarelifeapp.model.CommonResponse;
import com.quadazo.pecansquarelifeapp.model.FollowingUser;
import com.quadazo.pecansquarelifeapp.model.FollowingUsersResponse;
import com.quadazo.pecansquarelifeapp.model.OPA;
import com.quadazo.pecansquarelifeapp.model.SmartButtonModel;
import com.quadazo.pecansquarelifeapp.nordic.BLEUtils;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;
import com.quadazo.pecansquarelifeapp.utils.SmartButtonEventHandler;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Acts as three callbacks at once: row taps from FollowingUsersAdapter, pull-to-refresh (also
 * called directly by the load-more scroll listener and the search clear icon), and clicks on the
 * smart-button row.
 */
public class FollowingFragment extends BaseFragment implements FollowingUsersAdapter.Listener,
        SwipeRefreshLayout.OnRefreshListener, SmartButtonClickHandler {

    /**
     * Bundle keys written by the newInstance factories and read back once in onViewCreated;
     * getBoolean returns false and getString returns null when a key is absent.
     */
    private static final String ISFOLLOWINGBYME = "ISFOLLOWINGBYME";
    private static final String ISFOLLOWINGTOME = "ISFOLLOWINGTOME";
    private static final String SMART_BUTTON_ID = "smart-button_id";
    private static final String SMART_BUTTON_ACTION = "smart-button_action";
    /**
     * Only onActivityResult checks this code; a matching OK result must carry the user as a
     * parcelable extra under "search".
     */
    private static final int REQUEST_CODE_UNFOLLOW_FRAGMENT = 1000;
    ImageView ivBackFromDetails;
    EditText etSearch;
    /**
     * Accumulates users across pages and is shared by every loader; loaders empty it unless
     * _blLoadMore is set, and getSmartButtonsFollowingUsers replaces the reference with the
     * response's own list.
     */
    private ArrayList<FollowingUser> followingUsers = new ArrayList<>();
    private FollowingUsersAdapter followingUsersAdapter;
    private ListView usersListView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set from the arguments; a non-null id with an action equal to one of the
     * SmartButtonEventHandler tags selects the club, check-in or event loader, and any other
     * non-empty id selects getSmartButtonsFollowingUsers.
     */
    private String smartButtonId;
    private String smartButtonAction;
    /**
     * Argument flags choosing the follows-by-me or follows-to-me list when no smart button id is
     * given; they also decide which hint text the loaders show when the list is empty.
     */
    private boolean isFollowingbyme = false;
    private boolean isFollowingtome = false;
    private TextView txtUserHint;
    private UserPreferences userPreference;
    private RecyclerView rvSmartbutton;
    private SmartbuttonAdapter smartbuttonAdapter;
    /**
     * Backing list for the button row; getSmartButtons clears and rebuilds it, and getDynamicSBs
     * appends club buttons to the same list before handing it to the adapter again.
     */
    private final List<SmartButtonModel.SmartButton> smartButtonModels = new ArrayList<>();
    /**
     * One-based page number for the paged endpoints, which all request 10 users per page;
     * onResume, onRefresh (except load-more) and onSmartButtonClick reset it to 1.
     */
    private int _page = 1;
    /**
     * True only while the scroll listener's synchronous onRefresh call runs; loaders read it
     * before enqueuing, so clearing it right after that call still lets that one request keep the
     * existing rows.
     */
    private boolean _blLoadMore = false;
    /**
     * Set when a search or a smart button replaces the general list, so the back arrow reloads the
     * general list instead of leaving the screen.
     */
    private boolean blGetGenList = false;
    /**
     * True while one of the two follow lists chosen from the buttons is shown; this stops scroll
     * paging and makes search and the clear icon filter the adapter locally instead of calling the
     * server.
     */
    private boolean blNeighborClicked = false;
    /**
     * Id of the club button last tapped, as a string; when non-empty, onRefresh reloads that
     * club's users first and getSearchedUsers sends it with the keyword.
     */
    private String clickedClubId = "";
    /**
     * Set by the check-in button; makes onRefresh reload place check-ins even without a smart
     * button id, and makes getSearchedUsers send true as its check-in parameter.
     */
    private boolean blPlaceCheckin = false;
    private Drawable clearIcon;

    /**
     * Creates the fragment with no arguments, so onResume falls through to the paged general list.
     */
    public static FollowingFragment newInstance() {
        return new FollowingFragment();
    }

    /**
     * Creates the fragment for a smart button; the id and action decide the loader in onResume and
     * onRefresh.
     */
    public static FollowingFragment newInstance(String smartButtonId, String smartButtonAction) {
        FollowingFragment fragmentInstance = new FollowingFragment();
        Bundle argumentsBundle = new Bundle();
        argumentsBundle.putString(SMART_BUTTON_ID, smartButtonId);
        argumentsBundle.putString(SMART_BUTTON_ACTION, smartButtonAction);
        fragmentInstance.setArguments(argumentsBundle);
        return fragmentInstance;
    }

    /**
     * Creates the fragment for one of the follow lists; if both flags are true, the follows-by-me
     * list wins everywhere they are checked.
     */
    public static FollowingFragment newInstance(boolean isFollowingbyme, boolean isFollowingtome) {
        FollowingFragment fragmentInstance = new FollowingFragment();
        Bundle argumentsBundle = new Bundle();
        argumentsBundle.putBoolean(ISFOLLOWINGBYME, isFollowingbyme);
        argumentsBundle.putBoolean(ISFOLLOWINGTOME, isFollowingtome);
        fragmentInstance.setArguments(argumentsBundle);
        return fragmentInstance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts the fragment into options-menu callbacks from its host activity.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_following, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Screen Name Tracking
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Neighbors View");

        // Passing this as the adapter's listener routes row taps to onBtnEditClicked.
        followingUsersAdapter = new FollowingUsersAdapter(getContext(), this);
        usersListView = view.findViewById(R.id.fragment_following_listview);
        refreshLayout = view.findViewById(R.id.fragment_following_refresh_layout);
        txtUserHint = view.findViewById(R.id.txtUserHint);
        rvSmartbutton = view.findViewById(R.id.rvSmartbutton);
        rvSmartbutton.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter calls back onSmartButtonClick on this fragment; the list given by fillList
        // is still empty here and is filled later by getSmartButtons and getDynamicSBs.
        smartbuttonAdapter = new SmartbuttonAdapter(this, null, "Augmented Button", false);
        smartbuttonAdapter.fillList(smartButtonModels);
        rvSmartbutton.setAdapter(smartbuttonAdapter);
        refreshLayout.setColorSchemeResources(R.color.community_rose_color,
                R.color.feed_pink_color, R.color.orange);
        refreshLayout.setOnRefreshListener(this);

        // Cached for the current user id and the check-in-button setting used by the loaders and
        // getSmartButtons.
        userPreference = UserPreferences.getInstance();

        usersListView.setAdapter(followingUsersAdapter);
        etSearch = view.findViewById(R.id.etSearch);
        // Load-more: when the last row comes into view, requests the next page through onRefresh.
        usersListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // First visible position at the last load; onScroll fires repeatedly while the list
            // rests at the bottom, and this stops the same bottom position from requesting several
            // pages.
            private int lastVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Paging is off while search text is present, because searched or filtered results
                // are not paged.
                if (etSearch.getText().toString().isEmpty()) {
                    // Bottom reached when first plus visible equals total, e.g. first 5 + visible
                    // 5 == total 10; a total of 0 is excluded so an empty list never pages.
                    if (visibleItemCount + firstVisibleItem == totalItemCount && totalItemCount != 0) {
                        if (lastVisibleItem != firstVisibleItem && !blNeighborClicked) {
                            lastVisibleItem = firstVisibleItem;
                            // Example: on page 1 with 10 rows, scrolling to the end sets _page to
                            // 2 and calls onRefresh with _blLoadMore true, so the chosen loader
                            // appends page 2 instead of clearing.
                            _page++;
                            _blLoadMore = true;
                            onRefresh();
                            _blLoadMore = false;
                        }
                    }
                }
            }
        });
        ivBackFromDetails = view.findViewById(R.id.ivBackFromDetails);
        ivBackFromDetails.setOnClickListener(view1 -> {
            // While a button-selected or searched list is showing, back returns to the general
            // list instead of leaving the screen. Clearing blPlaceCheckin, blNeighborClicked and
            // clickedClubId keeps onRefresh and the search from using the button's list again.
            if (blGetGenList) {
                blGetGenList = false;
                _blLoadMore = false;
                blPlaceCheckin = false;
                blNeighborClicked = false;
                clickedClubId = "";
                etSearch.setText("");
                onRefresh();
            } else {
                // With entries on the back stack, pops the top one and then pops everything down
                // to and including the first entry, emptying the stack; with none, it drops this
                // fragment and restarts MainActivity in place of the current activity.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    hideKeyboard();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.popBackStackImmediate();
                    fragmentManager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    popFragment();
                    getContext().startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                }
                MainActivity.doublePressed = true;
            }
        });

        // Get the clear icon from resources
        clearIcon = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_cross);
        toggleClearIconVisibility(etSearch.getText().length() > 0); // Show/hide the clear icon based on the text length

        // Reset before reading so a fragment created without smart-button arguments keeps a null
        // id, which sends onResume and onRefresh to the follow or general lists.
        smartButtonId = null;
        if (getArguments() != null) {
            smartButtonId = getArguments().getString(SMART_BUTTON_ID);
        }
        if (getArguments() != null) {
            smartButtonAction = getArguments().getString(SMART_BUTTON_ACTION);
        }

        if (getArguments() != null) {
            isFollowingbyme = getArguments().getBoolean(ISFOLLOWINGBYME);
        }

        if (getArguments() != null) {
            isFollowingtome = getArguments().getBoolean(ISFOLLOWINGTOME);
        }

        // Shows the hint up front for the follows-by-me list; the loaders hide it again once users
        // arrive.
        if (isFollowingbyme) {
            txtUserHint.setVisibility(View.VISIBLE);
            txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_by_me));
        }

        // Handles the keyboard search action only; other editor actions return false so default
        // handling continues.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                CommonUtils.closeKeyboardOnSearch(etSearch, requireActivity());
                String searchKeyword = etSearch.getText().toString();
                BLEUtils.showLog(searchKeyword);
                // A non-empty keyword goes to the server unless a follow list is shown; otherwise
                // the adapter's filter runs on the typed text, which may be empty.
                if (!blNeighborClicked && !searchKeyword.isEmpty()) {
                    getSearchedUsers(searchKeyword);
                } else {
                    if (followingUsersAdapter != null)
                        followingUsersAdapter.getFilter().filter(etSearch.getText().toString());
                }
                // Returning true consumes the search action.
                return true;
            }
            return false;
        });

        handleSearchButton();

        // Detects taps on the clear icon, which is a compound drawable and not a separate view.
        etSearch.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Check if the touch is within the clear button drawable's bounds
                int drawableWidth = clearIcon.getIntrinsicWidth();  // Get the width of the drawable
                // While the icon shows (there is text), treats a release within one drawable width
                // of the field's right edge as a tap on the clear icon.
                if (etSearch.getText().length() > 0 && event.getRawX() >= (etSearch.getRight() - drawableWidth)) {
                    // Clear the text if the clear button is clicked
                    if (!blNeighborClicked) {
                        // Clearing blPlaceCheckin means onRefresh reloads the club list if one is
                        // selected, or else the argument-based list, rather than place check-ins.
                        blPlaceCheckin = false;
                        etSearch.setText("");
                        onRefresh();
                    } else {
                        // While a follow list is shown, clearing only re-filters the adapter with
                        // empty text instead of reloading from the server.
                        etSearch.setText("");
                        if (followingUsersAdapter != null)
                            followingUsersAdapter.getFilter().filter(etSearch.getText().toString());
                    }
                    return true;  // Consume the event
                }
            }
            return false;  // Not consumed
        });
    }

    /**
     * Sets or removes the end drawable; the touch listener's hit test uses the right edge, which
     * matches the end side in left-to-right layouts.
     */
    private void toggleClearIconVisibility(boolean show) {
        Drawable rightDrawable = show ? clearIcon : null;
        etSearch.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, rightDrawable, null);
    }

    /**
     * Searches users by keyword on the server, narrowed by the selected club and check-in mode
     * when those are active.
     */
    private void getSearchedUsers(String searchKeywords) {
        showLoader(true);
        // Marks the list as a non-general one so the back arrow restores the general list.
        blGetGenList = true;
        if (!followingUsers.isEmpty()) {
            followingUsers.clear();
            followingUsersAdapter.clearUsers();
        }
        ApiClient.getClient().
                create(ApiInterface.class)
                .searchUsers(searchKeywords,
                        (!clickedClubId.isEmpty() && Integer.parseInt(clickedClubId) > 0) ? clickedClubId : null,
                        !blPlaceCheckin ? null : true).enqueue(new ApiCallback<FollowingUsersResponse>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(FollowingUsersResponse followingUsersResponse) {
                showLoader(false);
                // Removes the current user from results by comparing ids with the stored user id.
                for (FollowingUser user : followingUsersResponse.users) {
                    if (user.getId() != UserPreferences.getInstance().getUserId()) {
                        followingUsers.add(user);
                    }
                }

                // With no users left, only a snackbar appears; the list was emptied before the
                // request, so the screen stays blank.
                if (!followingUsers.isEmpty()) {
                    try {
                        followingUsersAdapter.addUnFollowUsers(followingUsers);
                        refreshLayout.setVisibility(View.VISIBLE);
                        txtUserHint.setVisibility(View.GONE);
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    } catch (Exception e) {
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        e.printStackTrace();
                    }
                } else {
                    BLEUtils.showSnackBar(refreshLayout, "No record found");
                }
            }

            @Override
            public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Loads the users attached to a smart button id; the endpoint is not paged and the list is
     * always emptied first, even on load-more.
     */
    private void getSmartButtonsFollowingUsers(String smartButtonId) {
        if (followingUsers.size() > 0) {
            followingUsers.clear();
        }
        followingUsersAdapter.clearUsers();
        // Emptying the search box also fires the text watcher, which hides the clear icon.
        etSearch.getText().clear();

        // When the pull-to-refresh spinner is already showing, the full-screen loader is skipped
        // so only one indicator shows; the callbacks mirror this check.
        if (!refreshLayout.isRefreshing()) {
            showLoader(true);
        }
        ApiClient.getClient().create(ApiInterface.class)
                .getFollowingSmartButtonUsers(smartButtonId)
                .enqueue(new ApiCallback<FollowingUsersResponse>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(FollowingUsersResponse followingUsersResponse) {
                        if (!refreshLayout.isRefreshing()) {
                            showLoader(false);
                        }
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        // Takes the response list as the new backing list, so any later appends by
                        // other loaders go into that list object.
                        followingUsers = followingUsersResponse.users;
                        followingUsersAdapter.addUnFollowUsers(followingUsers);
                        // Shows the list when it has users and the hint otherwise; the hint text
                        // is left as it was.
                        if (followingUsers.size() > 0) {
                            txtUserHint.setVisibility(View.GONE);
                            refreshLayout.setVisibility(View.VISIBLE);
                        } else {
                            refreshLayout.setVisibility(View.GONE);
                            txtUserHint.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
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
     * Rebuilds the button row: an optional check-in button, two fixed follow buttons, the server's
     * buttons for "Users", then club buttons appended by getDynamicSBs.
     */
    private void getSmartButtons() {
        // Cleared before the request so repeated refreshes do not duplicate buttons.
        if (!smartButtonModels.isEmpty()) {
            smartButtonModels.clear();
        }
        ApiClient.getClient()
                .create(ApiInterface.class).getSmartButtons("Users", "")
                .enqueue(new ApiCallback<SmartButtonModel>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(SmartButtonModel smartButtonResponse) {
                        showLoader(false);
                        // Skips building the row if the fragment is no longer visible when the
                        // response arrives, which also keeps getResources off a detached fragment.
                        if (isVisible()) {
                            if (userPreference.getCheckInButtonExists()) {
                                // SmartButton is an inner class, so each instance needs an
                                // enclosing SmartButtonModel.
                                SmartButtonModel.SmartButton smartButton = new SmartButtonModel().new SmartButton();
                                smartButton.setTitle(getResources().getString(R.string.str_check_in));
                                smartButtonModels.add(0, smartButton);
                            }
                            SmartButtonModel.SmartButton btnM = new SmartButtonModel().new SmartButton();
                            btnM.setTitle(getResources().getString(R.string.str_members_you_are_following));
                            // Indices depend on the check-in button: with it the order is check-in
                            // 0, following 1, followers 2; without it following 0, followers 1.
                            // The list was cleared, so these inserts land at those exact
                            // positions.
                            smartButtonModels.add(userPreference.getCheckInButtonExists() ? 1 : 0, btnM);
                            btnM = new SmartButtonModel().new SmartButton();
                            btnM.setTitle(getResources().getString(R.string.str_members_following_you));
                            smartButtonModels.add(userPreference.getCheckInButtonExists() ? 2 : 1, btnM);
                            // fillList runs here only when the server list is non-null; otherwise
                            // the adapter next receives the list from getDynamicSBs when at least
                            // one club is returned.
                            if (smartButtonResponse.getSmartButtons() != null) {
                                smartButtonModels.addAll(smartButtonResponse.getSmartButtons());
                                smartbuttonAdapter.fillList(smartButtonModels);
                            }
                            // Club smart buttons are appended as well
                            getDynamicSBs();
                        }
                    }

                    @Override
                    public void onFailure(Call<SmartButtonModel> call, Throwable t) {
                        super.onFailure(call, t);
                        showLoader(false);
                    }
                });
    }

    /**
     * Loads the follows-by-me list, the follows-to-me list, or the paged general list; the
     * parameters shadow the same-named fields, so a smart-button click can pick a list without
     * changing the fields.
     */
    private void getFollowingUsers(boolean isFollowingbyme, boolean isFollowingtome) {

        showLoader(true);

        // A load-more keeps the rows already loaded so the next page is appended.
        if(!_blLoadMore) {
            if (!followingUsers.isEmpty()) {
                followingUsers.clear();
            }
            followingUsersAdapter.clearUsers();
        }

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<FollowingUsersResponse> apiCall;
        if (isFollowingbyme) {
            // Follow lists are requested by the current user's id and are not paged; only the
            // general list uses _page with a size of 10.
            apiCall = apiInterface.getFollowingByMeUsers(String.valueOf(userPreference.getUserId()));
        } else if (isFollowingtome) {
            apiCall = apiInterface.getFollowingToMeUsers(String.valueOf(userPreference.getUserId()));
        } else {
            apiCall = apiInterface.getFollowingUsers(_page, 10);
        }

        apiCall.enqueue(new ApiCallback<FollowingUsersResponse>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(FollowingUsersResponse followingUsersResponse) {
                showLoader(false);

                // Excludes the current user from every list this method loads.
                for (FollowingUser user : followingUsersResponse.users) {
                    if (user.getId() != UserPreferences.getInstance().getUserId()) {
                        followingUsers.add(user);
                    }
                }
                // Passes the whole accumulated list, earlier pages included, to the adapter.
                followingUsersAdapter.addUnFollowUsers(followingUsers);
                try {
                    // The hint text follows the parameters, e.g. getFollowingUsers(false, true)
                    // from the followers button shows the follows-to-me text when empty.
                    if (isFollowingbyme || isFollowingtome) {
                        if (isFollowingbyme) {
                            if (followingUsers.size() > 0) {
                                txtUserHint.setVisibility(View.GONE);
                                refreshLayout.setVisibility(View.VISIBLE);
                            } else {
                                refreshLayout.setVisibility(View.GONE);
                                txtUserHint.setVisibility(View.VISIBLE);
                                txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_by_me));
                            }
                        } else if (isFollowingtome) {
                            if (followingUsers.size() > 0) {
                                txtUserHint.setVisibility(View.GONE);
                                refreshLayout.setVisibility(View.VISIBLE);
                            } else {
                                refreshLayout.setVisibility(View.GONE);
                                txtUserHint.setVisibility(View.VISIBLE);
                                txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_to_me));
                            }
                        }
                    } else {
                        if (followingUsers.size() > 0) {
                            txtUserHint.setVisibility(View.GONE);
                            refreshLayout.setVisibility(View.VISIBLE);
                        } else {
                            refreshLayout.setVisibility(View.GONE);
                            txtUserHint.setVisibility(View.VISIBLE);
                        }
                    }
                    if (followingUsers == null || followingUsers.isEmpty()) {
                        refreshLayout.setVisibility(View.GONE);
                        txtUserHint.setVisibility(View.VISIBLE);
                    }
                    // Stops the pull-to-refresh spinner in both the normal and the exception path.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                } catch (Exception e) {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Loads the members of the club named by smartButtonId, 10 per page from _page.
     */
    private void getClubMembers() {
        showLoader(true);
        if(!_blLoadMore) {
            if (!followingUsers.isEmpty()) {
                followingUsers.clear();
            }
            followingUsersAdapter.clearUsers();
        }
        // Empties the search box, so the scroll listener's empty-text check allows paging through
        // club members.
        etSearch.getText().clear();

        ApiClient.getClient().create(ApiInterface.class)
                .getClubMembers(smartButtonId, _page, 10)
                .enqueue(new ApiCallback<FollowingUsersResponse>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(FollowingUsersResponse followingUsersResponse) {
                        showLoader(false);
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        // Keeps only users with a positive id; unlike the search and follow
                        // loaders, the current user is not removed here.
                        for (FollowingUser user : followingUsersResponse.users) {
                            if (user.getId() > 0) {
                                followingUsers.add(user);
                            }
                        }

                        followingUsersAdapter.addUnFollowUsers(followingUsers);
                        try {
                            // Unlike getFollowingUsers, the hint choice reads the fields set from
                            // the arguments.
                            if (isFollowingbyme || isFollowingtome) {
                                if (isFollowingbyme) {
                                    if (followingUsers.size() > 0) {
                                        txtUserHint.setVisibility(View.GONE);
                                        refreshLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        refreshLayout.setVisibility(View.GONE);
                                        txtUserHint.setVisibility(View.VISIBLE);
                                        txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_by_me));
                                    }
                                } else if (isFollowingtome) {
                                    if (followingUsers.size() > 0) {
                                        txtUserHint.setVisibility(View.GONE);
                                        refreshLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        refreshLayout.setVisibility(View.GONE);
                                        txtUserHint.setVisibility(View.VISIBLE);
                                        txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_to_me));
                                    }
                                }
                            } else {
                                if (followingUsers.size() > 0) {
                                    txtUserHint.setVisibility(View.GONE);
                                    refreshLayout.setVisibility(View.VISIBLE);
                                } else {
                                    refreshLayout.setVisibility(View.GONE);
                                    txtUserHint.setVisibility(View.VISIBLE);
                                }
                            }
                            if (followingUsers == null || followingUsers.isEmpty()) {
                                refreshLayout.setVisibility(View.GONE);
                                txtUserHint.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showLoader(false);
                        }
                    }

                    @Override
                    public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
                        super.onFailure(call, t);
                        showLoader(false);
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Loads users checked in at places, 10 per page, with the check-in parameter fixed to true.
     */
    private void getPlaceCheckInUsers() {
        showLoader(true);
        if(!_blLoadMore) {
            if (followingUsers.size() > 0) {
                followingUsers.clear();
            }
            followingUsersAdapter.clearUsers();
        }
        etSearch.getText().clear();

        ApiClient.getClient().create(ApiInterface.class)
                .getPlaceCheckinUsers(true, _page, 10)
                .enqueue(new ApiCallback<FollowingUsersResponse>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(FollowingUsersResponse followingUsersResponse) {
                        showLoader(false);
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        // Keeps only users with a positive id before handing the list to the
                        // adapter.
                        for (FollowingUser user : followingUsersResponse.users) {
                            if (user.getId() > 0) {
                                followingUsers.add(user);
                            }
                        }

                        followingUsersAdapter.addUnFollowUsers(followingUsers);
                        try {
                            if (isFollowingbyme || isFollowingtome) {
                                if (isFollowingbyme) {
                                    if (followingUsers.size() > 0) {
                                        txtUserHint.setVisibility(View.GONE);
                                        refreshLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        refreshLayout.setVisibility(View.GONE);
                                        txtUserHint.setVisibility(View.VISIBLE);
                                        txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_by_me));
                                    }
                                } else if (isFollowingtome) {
                                    if (followingUsers.size() > 0) {
                                        txtUserHint.setVisibility(View.GONE);
                                        refreshLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        refreshLayout.setVisibility(View.GONE);
                                        txtUserHint.setVisibility(View.VISIBLE);
                                        txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_to_me));
                                    }
                                }
                            } else {
                                if (followingUsers.size() > 0) {
                                    txtUserHint.setVisibility(View.GONE);
                                    refreshLayout.setVisibility(View.VISIBLE);
                                } else {
                                    refreshLayout.setVisibility(View.GONE);
                                    txtUserHint.setVisibility(View.VISIBLE);
                                }
                            }
                            if (followingUsers == null || followingUsers.isEmpty()) {
                                refreshLayout.setVisibility(View.GONE);
                                txtUserHint.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showLoader(false);
                        }
                    }

                    @Override
                    public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
                        super.onFailure(call, t);
                        showLoader(false);
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Loads the attendees of the event named by smartButtonId; not paged, and it always clears the
     * list regardless of _blLoadMore.
     */
    private void getEventAttendeees() {
        showLoader(true);
        if (followingUsers.size() > 0) {
            followingUsers.clear();
        }
        etSearch.getText().clear();
        followingUsersAdapter.clearUsers();
        ApiClient.getClient().create(ApiInterface.class)
                .getEventAttendees(smartButtonId)
                .enqueue(new ApiCallback<FollowingUsersResponse>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(FollowingUsersResponse followingUsersResponse) {
                        showLoader(false);
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        // Keeps only users with a positive id.
                        for (FollowingUser user : followingUsersResponse.users) {
                            if (user.getId() > 0) {
                                followingUsers.add(user);
                            }
                        }

                        followingUsersAdapter.addUnFollowUsers(followingUsers);
                        try {
                            if (isFollowingbyme || isFollowingtome) {
                                if (isFollowingbyme) {
                                    if (followingUsers.size() > 0) {
                                        txtUserHint.setVisibility(View.GONE);
                                        refreshLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        refreshLayout.setVisibility(View.GONE);
                                        txtUserHint.setVisibility(View.VISIBLE);
                                        txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_by_me));
                                    }
                                } else if (isFollowingtome) {
                                    if (followingUsers.size() > 0) {
                                        txtUserHint.setVisibility(View.GONE);
                                        refreshLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        refreshLayout.setVisibility(View.GONE);
                                        txtUserHint.setVisibility(View.VISIBLE);
                                        txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_to_me));
                                    }
                                }
                            } else {
                                if (followingUsers.size() > 0) {
                                    txtUserHint.setVisibility(View.GONE);
                                    refreshLayout.setVisibility(View.VISIBLE);
                                } else {
                                    refreshLayout.setVisibility(View.GONE);
                                    txtUserHint.setVisibility(View.VISIBLE);
                                }
                            }
                            if (followingUsers == null || followingUsers.isEmpty()) {
                                refreshLayout.setVisibility(View.GONE);
                                txtUserHint.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showLoader(false);
                        }
                    }

                    @Override
                    public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
                        super.onFailure(call, t);
                        kProgressHUD.dismiss();
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on an OK result for REQUEST_CODE_UNFOLLOW_FRAGMENT with data, toggling follow
        // for the user carried in the "search" extra.
        if (requestCode == REQUEST_CODE_UNFOLLOW_FRAGMENT) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    FollowingUser unFollowedUser = data.getParcelableExtra("search");
                    doFollowUnfollow(unFollowedUser);
                }
            }
        }
    }

    @Override
    public void onBtnEditClicked(final FollowingUser followingUser, final boolean isToMove) {
        if (isToMove) {
            moveToNeighborDetailFragment(followingUser);
        } else {
            doFollowUnfollow(followingUser);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Restores the title each time the fragment is shown again after being hidden.
        if (!hidden) {
            setTitle(R.string.following);
        }
    }

    private void moveToNeighborDetailFragment(FollowingUser followingUser) {
        // Only the user id is passed; the detail fragment is pushed from inside a Runnable handed
        // to post.
        final Fragment neighborDetailFragment = NeighborDetailFragment.newInstance(followingUser.getId());
        post(new Runnable() {
            @Override
            public void run() {
                pushFragment(neighborDetailFragment);
            }
        });
    }

    /**
     * Toggles following for one user, then reloads the list so the row reflects the new state.
     */
    private void doFollowUnfollow(final FollowingUser followingUser) {

        showLoader(true);
        JsonObject jsonObject = new JsonObject();
        ApiClient.getClient()
                .create(ApiInterface.class)
                .toggleUserFollowing("users/" + followingUser.id + "/toggle_following",jsonObject)
                .enqueue(new ApiCallback<CommonResponse>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(CommonResponse commonResponse) {
                        showLoader(false);

                        // After a toggle, a smart-button list reloads by its id; otherwise the
                        // follow or general list reloads with the current _page, without
                        // consulting the club or check-in mode.
                        if (smartButtonId != null && !TextUtils.isEmpty(smartButtonId)) {
                            getSmartButtonsFollowingUsers(smartButtonId);
                        } else {
                            if (isFollowingbyme) {
                                getFollowingUsers(true, false);
                            } else {
                                getFollowingUsers(false, isFollowingtome);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        super.onFailure(call, t);
                        showLoader(false);
                    }
                });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the logo title and the toolbar on MainActivity each time the screen resumes.
        MainActivity activity = (MainActivity) getActivity();
        activity.showLogoTitle(false);
        activity.showHideToolBar(false);

        // Every resume starts again from page 1, not appending.
        _blLoadMore = false;
        _page = 1;
        // Action tags are tested before the generic non-empty id branch, so club, check-in and
        // event actions never reach getSmartButtonsFollowingUsers. Only the arguments are read
        // here; clickedClubId and blPlaceCheckin are not consulted on resume.
        if (smartButtonId != null
                && smartButtonAction.equalsIgnoreCase(SmartButtonEventHandler.TAG_VIEW_CLUB_MEMBERS)) {
            getClubMembers();
        } else if (smartButtonId != null && smartButtonAction.equalsIgnoreCase(SmartButtonEventHandler.TAG_PLACE_CHECKIN_USERS)) {
            getPlaceCheckInUsers();
        } else if (smartButtonId != null && smartButtonAction.equalsIgnoreCase(SmartButtonEventHandler.TAG_VIEW_EVENT_MEMBERS)) {
            getEventAttendeees();
        } else if (smartButtonId != null && !TextUtils.isEmpty(smartButtonId)) {
            getSmartButtonsFollowingUsers(smartButtonId);
        } else {
            if (isFollowingbyme) {
                getFollowingUsers(true, false);
            } else {
                getFollowingUsers(false, isFollowingtome);
            }
        }


        // The button row is rebuilt on every resume.
        getSmartButtons();
    }

    @Override
    public void onRefresh() {
        // Only a load-more request goes on from the current page; any other reload starts again.
        if (!_blLoadMore) {
            _page = 1;
        }
        // Setting the spinner first makes loaders such as getSmartButtonsFollowingUsers skip the
        // separate full-screen loader.
        refreshLayout.setRefreshing(true);
        // A club chosen from the joined-club buttons keeps its member list on refresh and load-more.
        if (!clickedClubId.isEmpty()) {
            callGetFilterUsersByClub(clickedClubId);
        } else if (smartButtonId != null
                && smartButtonAction.equalsIgnoreCase(SmartButtonEventHandler.TAG_VIEW_CLUB_MEMBERS)) {
            getClubMembers();
        } else if (smartButtonId != null && smartButtonAction.equalsIgnoreCase(SmartButtonEventHandler.TAG_PLACE_CHECKIN_USERS)
                || blPlaceCheckin) {
            getPlaceCheckInUsers();
        } else if (smartButtonId != null && smartButtonAction.equalsIgnoreCase(SmartButtonEventHandler.TAG_VIEW_EVENT_MEMBERS)) {
            getEventAttendeees();
        } else if (smartButtonId != null && !TextUtils.isEmpty(smartButtonId)) {
            getSmartButtonsFollowingUsers(smartButtonId);
        } else {
            if (isFollowingbyme) {
                getFollowingUsers(true, false);
            } else {
                getFollowingUsers(false, isFollowingtome);
            }
        }
        // The button row reloads only on a full refresh, not on every page.
        if (!_blLoadMore) {
            getSmartButtons();
        }
        // Stops the spinner once the calls are enqueued; the callbacks check and stop it again if
        // it is still showing.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onSmartButtonClick(SmartButtonModel.SmartButton smartButton) {
        // Each button choice starts at page 1 and marks the list as non-general for the back
        // arrow.
        _blLoadMore = false;
        blGetGenList = true;
        _page = 1;
        // Fixed buttons are matched by title against the same string resources getSmartButtons
        // used, so a server button with one of those titles takes the fixed path.
        if (smartButton != null && smartButton.getTitle().equalsIgnoreCase(getResources().getString(R.string.str_members_you_are_following))) {
            blNeighborClicked = true;
            blPlaceCheckin = false;
            clickedClubId = "";
            getFollowingUsers(true, false);
        } else if (smartButton != null
                && smartButton.getTitle().equalsIgnoreCase(getResources().getString(R.string.str_check_in))) {
            blPlaceCheckin = true;
            blNeighborClicked = false;
            clickedClubId = "";
            getPlaceCheckInUsers();
        } else if (smartButton != null
                && smartButton.getTitle().equalsIgnoreCase(getResources().getString(R.string.str_members_following_you))) {
            blNeighborClicked = true;
            blPlaceCheckin = false;
            clickedClubId = "";
            getFollowingUsers(false, true);
        } else if (smartButton != null && smartButton.getType().equalsIgnoreCase("club:details")) {
            blNeighborClicked = false;
            blPlaceCheckin = false;
            clickedClubId = String.valueOf(smartButton.getId());
            callGetFilterUsersByClub(String.valueOf(smartButton.getId()));
        } else {
            blNeighborClicked = false;
            blPlaceCheckin = false;
            clickedClubId = "";
            // Any other button is handed to SmartButtonEventHandler, with the mode fields cleared
            // so onRefresh falls back to the argument-based list.
            SmartButtonEventHandler eventHandler = new SmartButtonEventHandler(PADetailsFragment.class.getSimpleName(), getActivity(), smartButton, this);
            eventHandler.handleEvents(null);
        }
        hideKeyboard();
    }

    private void hideKeyboard() {
        // Exceptions are caught because getActivity or getView can be null when this runs while
        // the fragment is detached or has no view.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the users of one club, 10 per page from _page, removing the current user.
     */
    private void callGetFilterUsersByClub(String clubId) {

        showLoader(true);
        if(!_blLoadMore) {
            if (followingUsers.size() > 0) {
                followingUsers.clear();
            }
            followingUsersAdapter.clearUsers();
        }
        // Emptying the search box keeps scroll paging active for the club list.
        etSearch.getText().clear();

        ApiClient.getClient().create(ApiInterface.class)
                .filterUsersByClub(clubId, _page, 10)
                .enqueue(new ApiCallback<FollowingUsersResponse>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(FollowingUsersResponse followingUsersResponse) {
                        showLoader(false);
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        // Without users in the response, only a snackbar appears; the earlier
                        // clear has already emptied the list unless this was a load-more.
                        if (followingUsersResponse.users != null && followingUsersResponse.users.size() > 0) {
                            for (FollowingUser user : followingUsersResponse.users) {
                                if (user.getId() != UserPreferences.getInstance().getUserId()) {
                                    followingUsers.add(user);
                                }
                            }

                            followingUsersAdapter.addUnFollowUsers(followingUsers);
                            try {
                                if (isFollowingbyme || isFollowingtome) {
                                    if (isFollowingbyme) {
                                        if (followingUsers.size() > 0) {
                                            txtUserHint.setVisibility(View.GONE);
                                            refreshLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            refreshLayout.setVisibility(View.GONE);
                                            txtUserHint.setVisibility(View.VISIBLE);
                                            txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_by_me));
                                        }
                                    } else if (isFollowingtome) {
                                        if (followingUsers.size() > 0) {
                                            txtUserHint.setVisibility(View.GONE);
                                            refreshLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            refreshLayout.setVisibility(View.GONE);
                                            txtUserHint.setVisibility(View.VISIBLE);
                                            txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_to_me));
                                        }
                                    }
                                } else {
                                    if (followingUsers.size() > 0) {
                                        txtUserHint.setVisibility(View.GONE);
                                        refreshLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        refreshLayout.setVisibility(View.GONE);
                                        txtUserHint.setVisibility(View.VISIBLE);
                                    }
                                }
                                if (followingUsers == null || followingUsers.isEmpty()) {
                                    refreshLayout.setVisibility(View.GONE);
                                    txtUserHint.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // The snackbar is anchored to the back arrow, since the list container
                            // may be hidden.
                            BLEUtils.showSnackBar(ivBackFromDetails, "No record found.");
                        }
                    }

                    @Override
                    public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
                        super.onFailure(call, t);
                        showLoader(false);
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    private void handleSearchButton() {
        // Only onTextChanged acts; every edit, including programmatic clears, updates the clear
        // icon.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Update the visibility of the clear icon based on whether there is text
                toggleClearIconVisibility(s.length() > 0);
            }
        });
    }

    // Adds a smart button for each club the user has joined
    private void getDynamicSBs() {
        // Requests the clubs the user has joined; it runs after getSmartButtons has rebuilt the
        // list, so club buttons come after the server buttons.
        ApiClient.getClient()
                .create(ApiInterface.class)
                .clubsJoined()
                .enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(JsonObject clubsResponse) {
                        showLoader(false);
                        JsonArray clubArr = clubsResponse.getAsJsonArray("clubs");
                        if (clubArr.size() > 0) {
                            Gson gson = new Gson();
                            for (int i = 0; i < clubArr.size(); i++) {
                                // Each club JSON object is parsed with Gson; e.g. a club named
                                // "Garden" with id 7 becomes a button titled "Garden - Members"
                                // with id 7 and the club's type.
                                OPA club = gson.fromJson(clubArr.get(i).getAsJsonObject(), OPA.class);
                                SmartButtonModel.SmartButton smartButton = new SmartButtonModel().new SmartButton();
                                smartButton.setTitle(club.name + " - Members");
                                smartButton.setId(club.id);
                                smartButton.setType(club.type);
                                smartButtonModels.add(smartButton);
                            }
                            // The adapter is refilled once after all clubs are appended, and only
                            // when the array has at least one club.
                            smartbuttonAdapter.fillList(smartButtonModels);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        super.onFailure(call, t);
                        showLoader(false);
                    }
                });
    }
}
