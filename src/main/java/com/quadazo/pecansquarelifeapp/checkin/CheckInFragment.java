/*
 * Runs the check-in screen: a profile header with editable first and last name and photo, lists of
 * nearby places, linked family members and community passes handed in through newInstance, a clubs
 * list fetched from the server, and a mobile access control section. Confirming check-in posts the
 * place, pass and family selections held in static fields of the three adapters, then resets them.
 * Access control reads a roles list cached as JSON in UserPreferences, refetching it when the
 * saved timestamp check fails, then requests Bluetooth and location permissions, opens a device
 * list dialog and sends data to the chosen device through the activity-scoped view model kept in
 * MainActivity. Photo and name edits go through updateUser and callUpdateAPI, which write the
 * returned user back into preferences.
 */
package com.quadazo.pecansquarelifeapp.checkin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.adapter.MyClubsGroupsAdapter;
import com.quadazo.pecansquarelifeapp.app.RanchLifeApplication;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.aws.AWSManager;
import com.quadazo.pecansquarelifeapp.fragment.BaseFragment;
import com.quadazo.pecansquarelifeapp.fragment.PADetailsFragment;
import com.quadazo.pecansquarelifeapp.fragment.PAFragment;
import com.quadazo.pecansquarelifeapp.fragment.RecurringFragment;
import com.quadazo.pecansquarelifeapp.imagepicker.ImagePickerInterfaceSetting;
import com.quadazo.pecansquarelifeapp.imagepicker.ImagePickerSetting;
import com.quadazo.pecansquarelifeapp.model.CheckinNearyByPlacesModel;
import com.quadazo.pecansquarelifeapp.model.CheckinResModel;
import com.quadazo.pecansquarelifeapp.model.ConditionalRolesResModel;
import com.quadazo.pecansquarelifeapp.model.DetailViewsModel;
import com.quadazo.pecansquarelifeapp.model.LinkedFamilyMembersModel;
import com.quadazo.pecansquarelifeapp.model.OPA;
import com.quadazo.pecansquarelifeapp.model.OUser;
import com.quadazo.pecansquarelifeapp.model.UserResponse;
import com.quadazo.pecansquarelifeapp.nordic.BLEUtils;
import com.quadazo.pecansquarelifeapp.nordic.DeviceListDialog;
import com.quadazo.pecansquarelifeapp.nordic.adapters.DiscoveredBluetoothDevice;
import com.quadazo.pecansquarelifeapp.nordic.viewmodels.BlinkyViewModel;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.ble.livedata.state.ConnectionState;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

import org.json.JSONException;

import retrofit2.Call;

/**
 * Acts as the click listener for the clubs adapter, as the host that starts the picker's camera
 * and gallery intents, and as the listener that receives the picked image back.
 */
public class CheckInFragment extends BaseFragment implements MyClubsGroupsAdapter.OnItemClickListener, ImagePickerInterfaceSetting, ImagePickerSetting.OnGetBitmapListener {
    private static final String TAG = "CheckInFragment";
    ImageView img_pro, llDots;
    Context context;
    private EditText titleTextView, subTitleTextView;
    private TextView userAddress;
    private TextView subTitletext;
    private TextView titlename;
    private UserPreferences preferences;
    /**
     * Created anew on each openImagePicker call and read in onActivityResult for the picker's two
     * request codes.
     */
    private ImagePickerSetting imagePicker;
    /**
     * Holds the last gallery Uri; it is kept across results and is not reset for camera results.
     */
    private Uri uri;
    private RoundedImageView profileImageView;
    CommunityPassesAdapter mPassesAdapter;
    NearbyPlacesAdapter mNearbyAdapter;
    FamilyMembersAdapter mFamiylMembersAdapter;
    private LinearLayout lay_img;
    /**
     * Local path of the last picked image; while it is non-empty, updateUser uploads it before
     * calling the update API.
     */
    private String selectedPath;
    /**
     * Set by newInstance and read by the back button and the post-check-in redirect:
     * "HOME_CHECKIN" pops this fragment, "SIDE_MENU_SETTING" starts MainActivity, and any other
     * value only sets MainActivity.doublePressed. Being static, the value comes from the latest
     * newInstance call, whichever instance reads it.
     */
    private static String isSettingText;
    /**
     * These static lists are replaced by reference in newInstance and read once in onViewCreated
     * to build the three lists, so they must be non-null by then, since isEmpty is called on each.
     */
    public static ArrayList<CheckinNearyByPlacesModel.placesList> lsPlaces = new ArrayList<>(); // LS PLACES
    public static ArrayList<LinkedFamilyMembersModel.UsersList> lsFamilyMembers = new ArrayList<>(); //LS FAMILY MEMBERS
    public static ArrayList<ConditionalRolesResModel.ConditionalRolesData> lsRoles = new ArrayList<>(); //LS ROLES
    private TextView noNearbyTitle, noFamilyTitle, noCondtionalRolesTitle;
    private LinearLayout llSuspendedAccount, llMobAccessActive;
    private TextView tvMobIdInfo, tvMobAccessStatus, tvMobAccessDate;
    private TextView tvMyClubsGroups;
    private RecyclerView rvClubsGroups;
    private RelativeLayout rlBleuAccess;
    private TextView tvMyEvent, tvMyPlace;
    private TextView tvNoClubFound, tvPhone, tvEmail, tvStreetAddress, tvAccessControl;
    SwitchMaterial swAccessControl;
    private MyClubsGroupsAdapter clubsGroupsAdapter;

    /**
     * Arguments go into static fields rather than a Bundle, so each call overwrites what earlier
     * instances will read. Passing null for any list makes onViewCreated throw on its isEmpty
     * check.
     */
    public static CheckInFragment newInstance(String isSetting, ArrayList<CheckinNearyByPlacesModel.placesList> lsPlaces, ArrayList<LinkedFamilyMembersModel.UsersList> users, ArrayList<ConditionalRolesResModel.ConditionalRolesData> lsCR) {
        isSettingText = isSetting;
        CheckInFragment.lsPlaces = lsPlaces;
        CheckInFragment.lsFamilyMembers = users;
        CheckInFragment.lsRoles = lsCR;
        return new CheckInFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.check_in_fragment, container, false);
    }

    /**
     * Roles used for access control, filled either by parsing the cache in getCRFromCache or from
     * the server in fetchNCacheCR; its size decides whether the Bluetooth flow starts. It is
     * separate from the static lsRoles shown in the passes list.
     */
    public ArrayList<ConditionalRolesResModel.ConditionalRolesData> lsConditionalRoles = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "CheckIn View");
        preferences = UserPreferences.getInstance();
        context = getActivity();
        subTitleTextView = view.findViewById(R.id.fragment_setting_tv_subtitle);
        subTitletext = view.findViewById(R.id.txt_lastname);
        titlename = view.findViewById(R.id.txt_name);
        titleTextView = view.findViewById(R.id.fragment_setting_tv_title);
        profileImageView = view.findViewById(R.id.fragment_setting_iv_image);
        RecyclerView rvPlaces = view.findViewById(R.id.rvPlaces);
        RecyclerView rvFamilyMembers = view.findViewById(R.id.rvFamily);
        RecyclerView rvRoles = view.findViewById(R.id.rvPass);
        userAddress = view.findViewById(R.id.address);
        MaterialButton btConfirmCheckin = view.findViewById(R.id.btConfirmCheckin);
        llSuspendedAccount = view.findViewById(R.id.llSuspendedAccount);
        tvMobIdInfo = view.findViewById(R.id.tvMobIdInfo);
        tvMyEvent = view.findViewById(R.id.tvMyEvent);
        tvMyPlace = view.findViewById(R.id.tvMyPlace);
        tvMyClubsGroups = view.findViewById(R.id.tvMyClubsGroups);
        tvPhone = view.findViewById(R.id.tvPhone);
        tvEmail = view.findViewById(R.id.tvEmail);
        tvStreetAddress = view.findViewById(R.id.tvStreetAddress);
        rvClubsGroups = view.findViewById(R.id.rvClubsGroups);
        rlBleuAccess = view.findViewById(R.id.rlBleuAccess);
        tvAccessControl = view.findViewById(R.id.tvAccessControl);
        swAccessControl = view.findViewById(R.id.swAccessControl);
        tvMobAccessStatus = view.findViewById(R.id.tvMobAccessStatus);
        tvMobAccessDate = view.findViewById(R.id.tvMobAccessDate);
        llMobAccessActive = view.findViewById(R.id.llMobAccessActive);
        llDots = view.findViewById(R.id.llDots);

        // Refreshes the roles cache and timestamp each time the view is created, without starting
        // Bluetooth. It runs after llMobAccessActive, llDots and tvMobAccessDate are found,
        // because the success callback touches those views.
        fetchNCacheCR(false);

        noFamilyTitle = view.findViewById(R.id.noFamilyTitle);
        noNearbyTitle = view.findViewById(R.id.noNearbyTitle);
        noCondtionalRolesTitle = view.findViewById(R.id.noCondtionalRolesTitle);
        tvNoClubFound = view.findViewById(R.id.tvNoClubFound);
        lay_img = view.findViewById(R.id.lay_image_upload);


        // The photo area checks the camera permission first and opens the picker directly when it
        // is granted. Otherwise the Permissions library asks with a rationale dialog; a grant
        // opens the picker, while a denial is only logged.
        lay_img.setOnClickListener(clickedView -> {
                    if ((requireActivity().checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                        openImagePicker();
                    } else {
                        String rationale = "Please provide camera permission.";
                        String[] permissions = new String[]{Manifest.permission.CAMERA};
                        Permissions.Options options = new Permissions.Options().setRationaleDialogTitle("Info").setSettingsDialogTitle("Warning");
                        Permissions.check(requireActivity(), permissions, rationale, options, new PermissionHandler() {
                            @Override
                            public void onGranted() {
                                openImagePicker();
                            }

                            @Override
                            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                                BLEUtils.showLog("Location Denied");
                            }
                        });
                    }
                }
        );
        img_pro = view.findViewById(R.id.profile_img);
        // Asynchronous; rvClubsGroups or the no-club text is filled in later by fillClubsList from
        // the response callback.
        fetchClubsGroupsList();
        llSuspendedAccount = view.findViewById(R.id.llSuspendedAccount);
        tvMobIdInfo = view.findViewById(R.id.tvMobIdInfo);
        // Tapping a name label swaps it for its EditText. Edits are committed only through the
        // Enter or Done handlers at the end of onViewCreated, which call updateUser.
        subTitletext.setOnClickListener(clickedView -> {
            subTitletext.setVisibility(View.GONE);
            subTitleTextView.setVisibility(View.VISIBLE);
        });
        titlename.setOnClickListener(clickedView -> {
            titlename.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
        });
        // Navigation depends on isSettingText, but MainActivity.doublePressed is set on every tap,
        // whichever branch ran.
        view.findViewById(R.id.ivBackFromDetails).setOnClickListener(clickedView -> {
            if (isSettingText.equals("HOME_CHECKIN")) {
                popFragment();
            } else if (isSettingText.equals("SIDE_MENU_SETTING")) {
                startActivity(new Intent(getActivity(), MainActivity.class));
            }
            MainActivity.doublePressed = true;
        });

        // Glide loads the logo into profileImageView. setProfileView, called next, targets the
        // same view with Picasso when a profile picture is stored.
        String url = preferences.getLogoUrl();
        if (!TextUtils.isEmpty(url)) {
            Glide.with(this)
                    .load(url)
                    .into(profileImageView);
        }
        setProfileView();

        // Each of the three lists is shown in a vertical RecyclerView when it has items; an empty
        // list hides the RecyclerView and shows its matching "no items" title instead.
        if (!lsPlaces.isEmpty()) {
            rvPlaces.setVisibility(View.VISIBLE);
            noNearbyTitle.setVisibility(View.GONE);
            mNearbyAdapter = new NearbyPlacesAdapter(getActivity(), lsPlaces);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            rvPlaces.setLayoutManager(mLayoutManager);
            rvPlaces.setAdapter(mNearbyAdapter);
        } else {
            rvPlaces.setVisibility(View.GONE);
            noNearbyTitle.setVisibility(View.VISIBLE);
        }
        if (!lsFamilyMembers.isEmpty()) {
            rvFamilyMembers.setVisibility(View.VISIBLE);
            noFamilyTitle.setVisibility(View.GONE);
            // The selected family ids are static and are sent by callCheckInUsers, so they are
            // cleared here before the new adapter is built; otherwise ticks from an earlier visit
            // would be posted.
            FamilyMembersAdapter.lsSelectedFamilyMembersId.clear();
            mFamiylMembersAdapter = new FamilyMembersAdapter(getActivity(), lsFamilyMembers);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            rvFamilyMembers.setLayoutManager(mLayoutManager);
            rvFamilyMembers.setAdapter(mFamiylMembersAdapter);
        } else {
            rvFamilyMembers.setVisibility(View.GONE);
            noFamilyTitle.setVisibility(View.VISIBLE);
        }
        if (!lsRoles.isEmpty()) {
            rvRoles.setVisibility(View.VISIBLE);
            noCondtionalRolesTitle.setVisibility(View.GONE);
            mPassesAdapter = new CommunityPassesAdapter(getActivity(), lsRoles, false);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            rvRoles.setLayoutManager(mLayoutManager);
            rvRoles.setAdapter(mPassesAdapter);
        } else {
            rvRoles.setVisibility(View.GONE);
            noCondtionalRolesTitle.setVisibility(View.VISIBLE);
        }
        btConfirmCheckin.setOnClickListener(clickedView -> {
            // A place id above 0 means a place was chosen in NearbyPlacesAdapter; 0 is also the
            // value written back after a successful check-in, so a second confirm without a new
            // choice shows the "no place" message.
            if (NearbyPlacesAdapter.selectedPlaceId > 0) {
                try {
                    callCheckInUsers();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                CommonUtils.showToastDialog(getContext().getString(R.string.no_place_selected_msg), getContext());
            }
        });

        tvMyClubsGroups.setOnClickListener(clickedView -> {
            pushFragment(PAFragment.newInstance("ProfileMyClubsAndGroups"));
        });
        tvMyPlace.setOnClickListener(clickedView -> {
            pushFragment(PAFragment.newInstance("ProfileMyPlaces"));
        });
        tvMyEvent.setOnClickListener(clickedView -> {
            pushFragment(RecurringFragment.newInstance("ProfileMyEvents"));
        });

        // The switch mirrors the stored auto-start flag. While it is on, the manual button is
        // disabled and greyed out, and access control starts at once through getCRFromCache.
        tvAccessControl.setEnabled(!preferences.getAutoStartAccessControl());
        swAccessControl.setChecked(preferences.getAutoStartAccessControl());
        tvAccessControl.setBackgroundResource(preferences.getAutoStartAccessControl() ? R.drawable.bg_button_smart_button_grey_hollow : R.drawable.bg_button_smart_button);
        tvAccessControl.setTextColor(ContextCompat.getColor(requireActivity(), preferences.getAutoStartAccessControl() ? R.color.grey : R.color.primary));
        if (preferences.getAutoStartAccessControl())
            getCRFromCache();
        // Guests only see a message. Other users need Bluetooth switched on before the cached
        // roles are read; otherwise they are asked to turn it on.
        tvAccessControl.setOnClickListener(clickedView -> {
            if (preferences.isGuest()) {
                CommonUtils.showToastDialog(getString(preferences.isGuest() ? R.string.guest_no_fobid_msg : R.string.logged_in_user_no_fobid_msg), requireActivity());
            } else {
                if (BLEUtils.isBluetoothEnabled())
                    getCRFromCache();
                else
                    CommonUtils.showToastDialog("Please switch on your device`s Bluetooth.", requireActivity());
            }

        });
        // Registered after setChecked above, so restoring the stored state does not fire it.
        // Toggling saves the flag, restyles the manual button to match, and switching on starts
        // access control immediately.
        swAccessControl.setOnCheckedChangeListener((compoundButton, checked) -> {
            preferences.setAutoStartAccessControl(checked);
            tvAccessControl.setEnabled(!checked);
            tvAccessControl.setBackgroundResource(checked ? R.drawable.bg_button_smart_button_grey_hollow : R.drawable.bg_button_smart_button);
            tvAccessControl.setTextColor(ContextCompat.getColor(requireActivity(), checked ? R.color.grey : R.color.primary));
            if (checked)
                getCRFromCache();
        });
        // Fires on an Enter key event or the Done action. Returning false lets the default editor
        // handling run as well. The surname field below behaves the same way.
        titleTextView.setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                updateUser();
            }
            return false;
        });

        subTitleTextView.setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                updateUser();
            }
            return false;
        });
    }

    /**
     * Fetches the joined clubs and turns each element of the "clubs" array into an OPA with Gson.
     * A missing or empty array yields an empty list, which shows the no-club text. The cast to
     * MainActivity requires that activity as host, or it throws ClassCastException.
     */
    private void fetchClubsGroupsList() {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> call = apiService.clubsJoined();
        call.enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(JsonObject paResponse) {
                ArrayList<OPA> lsData = new ArrayList<>();
                JsonArray clubs = paResponse.getAsJsonArray("clubs");
                if (clubs != null && clubs.size() > 0) {
                    Gson gson = new Gson();
                    for (int i = 0; i < clubs.size(); i++) {
                        OPA opa = gson.fromJson(clubs.get(i).getAsJsonObject(), OPA.class);
                        lsData.add(opa);
                    }
                }
                fillClubsList(lsData);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                super.onFailure(call, t);
            }
        });

    }

    /**
     * A fresh layout manager and adapter are set on each call, with this fragment as the click
     * listener, so taps arrive in onClubClick.
     */
    private void fillClubsList(ArrayList<OPA> lsData) {
        if (lsData.size() > 0) {
            tvNoClubFound.setVisibility(View.GONE);
            rvClubsGroups.setVisibility(View.VISIBLE);
            rvClubsGroups.setLayoutManager(new LinearLayoutManager(requireActivity()));
            clubsGroupsAdapter = new MyClubsGroupsAdapter(requireActivity(), lsData, this);
            rvClubsGroups.setAdapter(clubsGroupsAdapter);
        } else {
            tvNoClubFound.setVisibility(View.VISIBLE);
            rvClubsGroups.setVisibility(View.GONE);
        }
    }

    /**
     * Only RESULT_OK results with the gallery or camera request code reach the picker. It reports
     * the image through the listener set in openImagePicker, which is onGetBitmap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only gallery results carry a content Uri in the intent. For camera results
            // the Uri from an earlier pick, or null, is passed on, and the picker is
            // expected to handle it.
            if (requestCode == ImagePickerSetting.GALLERY_REQUEST) {
                uri = data.getData();
            }
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ImagePickerSetting.GALLERY_REQUEST || requestCode == ImagePickerSetting.CAMERA_REQUEST) {
                imagePicker.onActivityResult(requestCode, uri, data);
            }
        }
    }

    /**
     * Hides the logo title and toolbar each time the screen resumes, since other screens may have
     * shown them. The host must be MainActivity for the cast.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        activity.showLogoTitle(false);
        activity.showHideToolBar(false);
    }

    /**
     * Fills the header and contact rows from UserPreferences. With no stored profile picture, it
     * shows the placeholder icon and raises the photo request dialog each time the view is built.
     */
    private void setProfileView() {
        titleTextView.setText(preferences.getName());
        titlename.setText(preferences.getName());
        subTitleTextView.setText(preferences.getSurname());
        subTitletext.setText(preferences.getSurname());
        userAddress.setText(preferences.getAddress());
        if (preferences.getSuspendedAccount())
            llSuspendedAccount.setBackgroundResource(R.drawable.bg_corner_radius_one_side_dark_red);
        else
            llSuspendedAccount.setBackgroundResource(R.drawable.bg_corner_radius_one_side_green);
        // A TextView has to be selected for marquee ellipsizing to scroll its text.
        tvMobIdInfo.setSelected(true);
        tvMobIdInfo.setText(preferences.getMobIdInfo());
        String ppUrl = preferences.getProfilePicture();
        if (!TextUtils.isEmpty(ppUrl)) {
            // Picasso scales the picture down to fit 512 by 512. Thanks to onlyScaleDown, images
            // already within that size are not enlarged. The grey color shows until the load
            // completes.
            Picasso.get().load(String.format("%s", ppUrl))
                    .resize(512, 512)
                    .onlyScaleDown()
                    .placeholder(R.color.grey)
                    .into(profileImageView);

            profileImageView.setVisibility(View.VISIBLE);
            img_pro.setVisibility(View.GONE);
        } else {
            img_pro.setVisibility(View.VISIBLE);
            profileImageView.setVisibility(View.GONE);
            CommonUtils.showToastDialog("Please add your profile photo to your account to continue using your mobile community credential.", requireActivity());
        }
        tvPhone.setText("Phone: " + preferences.getPhone());
        tvEmail.setText("Email: " + preferences.getEmail());
        // getAddress must not return null here, since length is called on it. An empty address
        // turns the row into a green, clickable prompt.
        if (preferences.getAddress().length() > 0) {
            tvStreetAddress.setText("Street Address: " + preferences.getAddress());
        } else {
            tvStreetAddress.setText("Add a Address Now");
            tvStreetAddress.setTextColor(ContextCompat.getColor(context, R.color.green_color));
            // The listener is set only when the address is empty. ACTION_SENDTO with a mailto Uri
            // opens an email app with the subject and body filled in, started through the stored
            // context.
            tvStreetAddress.setOnClickListener(view -> {
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@support.example?subject=Add a Address - ResidentApp&body=" + "Thank you for updating your account.  Please provide your name and phone number to verify your account in this email as well as your updated home address.\n\nThank you,\nThe Support Team"));
                context.startActivity(sendIntent);
            });
        }
        if (preferences.getSuspendedAccount())
            llSuspendedAccount.setBackgroundResource(R.drawable.bg_corner_radius_one_side_dark_red);
        else
            llSuspendedAccount.setBackgroundResource(R.drawable.bg_corner_radius_one_side_green);
    }

    /**
     * Builds the check-in body from the adapters' static selections. For example, place 12 with no
     * pass gives place_id "12" and an empty conditional_user_role_id. The selected family ids are
     * added one by one to family_member_ids, in list order.
     */
    private void callCheckInUsers() throws JSONException {
        // The HUD cannot be cancelled by the user. It stays up until the success or failure
        // callback dismisses it.
        KProgressHUD progressHUD = KProgressHUD.create(requireActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(R.color.white)
                .setMaxProgress(100)
                .setDimAmount(0.5f)
                .setAnimationSpeed(2)
                .setCancellable(false)
                .show();
        progressHUD.setProgress(25);
        progressHUD.show();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("place_id", String.valueOf(NearbyPlacesAdapter.selectedPlaceId));
        if (CommunityPassesAdapter.selectedPass > 0) {
            jsonObject.addProperty("conditional_user_role_id", String.valueOf(CommunityPassesAdapter.selectedPass));
        } else
            jsonObject.addProperty("conditional_user_role_id", "");
        JsonArray array = new JsonArray();
        for (int i = 0; i < FamilyMembersAdapter.lsSelectedFamilyMembersId.size(); i++) {
            array.add(FamilyMembersAdapter.lsSelectedFamilyMembersId.get(i));
        }
        jsonObject.add("family_member_ids", array);
        Call<CheckinResModel> call = apiInterface.checkinUsers(jsonObject);
        call.enqueue(new ApiCallback<CheckinResModel>((MainActivity) getContext()) {
            @Override
            public void onSuccess(CheckinResModel checkinResModel) {
                progressHUD.dismiss();
                // A check-in counts as done only when the returned title equals "Thank you",
                // ignoring case. Any other title just dismisses the HUD, leaving the selections
                // and screen as they were.
                if (checkinResModel.getTitle().equalsIgnoreCase("Thank you")) {
                    NearbyPlacesAdapter.selectedPlaceId = 0;
                    CommunityPassesAdapter.selectedPass = 0;
                    FamilyMembersAdapter.lsSelectedFamilyMembersId.clear();
                    CommonUtils.showToastDialog(requireContext().getString(R.string.check_in_thank_you), getContext());
                    // The 3000 ms delay leaves the thank-you dialog visible before the screen is
                    // left. The exit follows the same rules as the back button.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (isSettingText.equals("HOME_CHECKIN")) {
                            popFragment();
                        } else if (isSettingText.equals("SIDE_MENU_SETTING")) {
                            startActivity(new Intent(getActivity(), MainActivity.class));
                        }
                        MainActivity.doublePressed = true;
                    }, 3000);
                }
            }

            @Override
            public void onFailure(Call<CheckinResModel> call, Throwable t) {
                progressHUD.dismiss();
                super.onFailure(call, t);
            }
        });
    }

    /**
     * Records the club in PAFragment.lsDetailViewed, creating that list on first use, but only for
     * ids above 0. It then opens the club details with this fragment as target under request code
     * 1. The push is handed to post rather than run inline.
     */
    @Override
    public void onClubClick(OPA opa) {
        if (PAFragment.lsDetailViewed == null)
            PAFragment.lsDetailViewed = new ArrayList<>();
        if (opa.id > 0) {
            DetailViewsModel dm = new DetailViewsModel();
            dm.id = opa.id;
            dm.name = opa.name;
            PAFragment.lsDetailViewed.add(dm);
        }
        Fragment dialogFrag = PADetailsFragment.newInstance(opa.id, getResources().getString(R.string.clubs), opa.name);
        dialogFrag.setTargetFragment(this, 1);
        post(() -> pushFragment(dialogFrag));
    }

    /**
     * Chooses among three paths. With no cached roles and no fob id, it shows the dots and stops.
     * With cached roles, it shows the active panel; if isDateNotOlderThanDays on the saved
     * timestamp passes, it parses the cache and starts Bluetooth when the list is non-empty, or
     * when it is empty but a fob id exists; otherwise it refetches. With no cache but a fob id, it
     * refetches. getCR and getFobID must not return null.
     */
    private void getCRFromCache() {
        String cachedCR = preferences.getCR();
        if (cachedCR.isEmpty() && preferences.getFobID().isEmpty()) {
            llMobAccessActive.setVisibility(View.GONE);
            llDots.setVisibility(View.VISIBLE);
        } else {
            if (!cachedCR.isEmpty()) {
                llMobAccessActive.setVisibility(View.VISIBLE);
                llDots.setVisibility(View.GONE);
                if (BLEUtils.isDateNotOlderThanDays(preferences.getSavedTS(), 3)) {
                    BLEUtils.showLog("--> Date is less than 3 days");
                    // The TypeToken carries the generic element type, which erasure would
                    // otherwise drop. Without it, Gson would build maps instead of
                    // ConditionalRolesData items.
                    lsConditionalRoles = new Gson().fromJson(cachedCR, new TypeToken<ArrayList<ConditionalRolesResModel.ConditionalRolesData>>() {
                    }.getType());
                    if (lsConditionalRoles != null && lsConditionalRoles.size() > 0) {
                        activateBLEProcess();
                    } else {
                        if (preferences.getFobID().length() > 0)
                            activateBLEProcess();
                    }
                } else {
                    BLEUtils.showLog("--> Date is older than 3 days");
                    fetchNCacheCR(true);
                }
            } else {
                BLEUtils.showLog("--> No CR available .. fetching new now.");
                fetchNCacheCR(true);
            }
        }
    }

    private void activateBLEProcess() {
        // Both runtime Bluetooth permissions are asked together (before Android 12 the install-time
        // ones). Location is asked afterwards in getPermissionForBleu, before the device list opens.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}
                : new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
        Permissions.Options options = new Permissions.Options().setRationaleDialogTitle("Info").setSettingsDialogTitle("Warning");
        // Only a full grant moves on to the location check in getPermissionForBleu. A denial is
        // logged, and nothing connects.
        Permissions.check(requireActivity(), permissions, "Please enable Bluetooth.", options, new PermissionHandler() {
            @Override
            public void onGranted() {
                getPermissionForBleu();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                BLEUtils.showLog("Bluetooth Denied");
            }
        });
    }

    /**
     * With shouldCallBLE false (from onViewCreated), this only refreshes the cache. With true
     * (from getCRFromCache), a successful answer continues into the Bluetooth flow. An answer
     * whose success flag is false only hides the loader, and the cache is left as it was.
     */
    private void fetchNCacheCR(boolean shouldCallBLE) {
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<ConditionalRolesResModel> call = apiInterface.getConditionalRoles();
        call.enqueue(new ApiCallback<ConditionalRolesResModel>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(ConditionalRolesResModel rolesResModel) {
                showLoader(false);
                if (rolesResModel.getSuccess()) {
                    // On success with an empty list, the cache and lsConditionalRoles are both
                    // cleared, so the size check below reads this answer.
                    if (rolesResModel.getRolesList().size() > 0) {
                        llMobAccessActive.setVisibility(View.VISIBLE);
                        llDots.setVisibility(View.GONE);
                        BLEUtils.showLog("-->" + BLEUtils.getCurrentDateTimeToSave());
                        // The timestamp is saved only for a non-empty list, so after an empty
                        // answer the previous timestamp stays in preferences.
                        preferences.setSavedTS(BLEUtils.getCurrentDateTimeToSave());
                        tvMobAccessDate.setText("Updated: " + BLEUtils.getCurrentDateTime());
                        lsConditionalRoles = rolesResModel.getRolesList();
                        String rolesJson = new Gson().toJson(lsConditionalRoles);
                        // Stored as a JSON array string, the form getCRFromCache parses back with
                        // its TypeToken.
                        preferences.setCR(rolesJson);
                    } else {
                        preferences.setCR("");
                        lsConditionalRoles = rolesResModel.getRolesList();
                    }
                    BLEUtils.showLog("--> ALL CRs Saved in preferences");
                    if (shouldCallBLE) {
                        if (lsConditionalRoles.size() > 0) {
                            // The cache and timestamp were just written, so getCRFromCache takes
                            // its parse-and-activate branch instead of fetching again, and the
                            // round trip ends there.
                            getCRFromCache();
                        } else {
                            if (preferences.getFobID().length() > 0)
                                activateBLEProcess();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ConditionalRolesResModel> call, Throwable t) {
                showLoader(false);
                super.onFailure(call, t);
            }
        });
    }


    /**
     * Resets the pass selection used by check-in before any device work, so a pass chosen earlier
     * on this screen is dropped once access control runs. Location must be granted before the
     * device list opens.
     */
    private void getPermissionForBleu() {
        CommunityPassesAdapter.selectedPass = 0;
        if ((requireActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            showDeviceListDialog();
        } else {
            String rationale = "Please provide location permission.";
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            Permissions.Options options = new Permissions.Options().setRationaleDialogTitle("Info").setSettingsDialogTitle("Warning");
            Permissions.check(requireActivity(), permissions, rationale, options, new PermissionHandler() {
                @Override
                public void onGranted() {
                    showDeviceListDialog();
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    BLEUtils.showLog("Location Denied");
                }
            });
        }
    }

    /**
     * Resets BLEUtils.deviceTrakcedOnce before showing the list. When a device is picked, the
     * dialog is hidden and the shared MainActivity.connectionModel is created on first use from
     * the activity's ViewModelProvider, so it outlives this fragment. Both branches then send to
     * the device.
     */
    private void showDeviceListDialog() {
        BLEUtils.deviceTrakcedOnce = false;
        DeviceListDialog.newInstance(device -> {
            BLEUtils.showLog("---> HELLO CLICK FROM CHECKIN FRAGMENT");
            DeviceListDialog.hideDialog(false);
            if (MainActivity.connectionModel == null) {
                BLEUtils.showLog("---> connectionModel IS NULL");
                MainActivity.connectionModel = new ViewModelProvider(requireActivity()).get(BlinkyViewModel.class);
                startSendingDataToDevice(device);
            } else {
                startSendingDataToDevice(device);
            }
        }).show(requireActivity().getSupportFragmentManager(), "BleFrag");
    }

    /**
     * The pass fob id takes priority over the account fob id; both getters must not return null,
     * since isEmpty is called on the first. Without any fob id, it tears down the scan and
     * connection state and shows a snackbar instead of connecting.
     */
    private void startSendingDataToDevice(DiscoveredBluetoothDevice device) {
        String fobID = "";
        if (!preferences.getPassFobID().isEmpty()) {
            fobID = preferences.getPassFobID();
        } else {
            fobID = preferences.getFobID();
        }
        if (fobID != null && !fobID.isEmpty()) {
            MainActivity.connectionModel.connect(device);
            // Observed with the activity as owner, so the observer outlives this fragment's view.
            // clearDevicesAndDisconnect removes it; an earlier attempt's observer is removed here.
            MainActivity.connectionModel.getConnectionState().removeObservers(requireActivity());
            // LiveData hands a newly registered observer its latest value, so a state reached
            // between connect and this call is still seen. READY sends the data, and the
            // completion callback disconnects and clears the scan.
            MainActivity.connectionModel.getConnectionState().observe(requireActivity(), espState -> {
                switch (espState.getState()) {
                    case CONNECTING:
                        Log.e("======>", "CONNECTING...");
                        break;
                    case INITIALIZING:
                        Log.e("======>", "INITIALIZING");
                        break;
                    case READY:
                        BLEUtils.trackEvent("Inside READY ENUM");
                        MainActivity.connectionModel.sendDataToDevice(true, device.getName(), context, () -> {
                            clearDevicesAndDisconnect();
                            BLEUtils.showLog("---> HELLO FINISH THING COMPLETE");
                        });
                        break;
                    case DISCONNECTED:
                        if (espState instanceof ConnectionState.Disconnected) {
                            ConnectionState.Disconnected disconnected = (ConnectionState.Disconnected) espState;
                            if (disconnected.getReason() == ConnectionObserver.REASON_NOT_SUPPORTED) {
                                Log.e("===>", "REASON_NOT_SUPPORTED");
                            } else if (disconnected.getReason() == ConnectionObserver.REASON_SUCCESS) {
                                Log.e("===>", "Device has been disconnected");
                            }
                        }
                        BLEUtils.trackEvent("Disconnected Finally");
                    // DISCONNECTED has no break before this label, so after its own logging it
                    // also runs the disconnecting log and event.
                    case DISCONNECTING:
                        Log.e("======>", "DISCONNECTING...");
                        BLEUtils.trackEvent("Disconnecting");
                        break;
                    default:
                        break;
                }
            });
        } else {
            clearDevicesAndDisconnect();
            BLEUtils.showSnackBar(titleTextView, "No FobId associated to account.");
        }
    }

    /**
     * Sets MainActivity.forceClearDevices first, then disconnects, drops the activity-owned
     * connection observers, empties the scanner's devices and records, and stops scanning.
     * MainActivity.connectionModel and scannerViewModel must both be set, and requireActivity
     * throws if the fragment is detached when the send callback arrives.
     */
    private void clearDevicesAndDisconnect() {
        MainActivity.forceClearDevices = true;
        MainActivity.connectionModel.disconnect();
        MainActivity.connectionModel.getConnectionState().removeObservers(requireActivity());
        MainActivity.scannerViewModel.getDevices().clear();
        MainActivity.scannerViewModel.getScannerState().clearRecords();
        MainActivity.scannerViewModel.stopScan();
    }

    public void openImagePicker() {
        // When the stored update-photo flag is false, only a message is shown and no picker is
        // created.
        if (!preferences.getUpdateDp()) {
            CommonUtils.showToastDialog(requireContext().getString(R.string.update_dp_msg), getContext());
            return;
        }
        imagePicker = new ImagePickerSetting(getActivity(), this);
        imagePicker.setOnGetBitmapListener(this);
        // Each missing permission is requested, and either granted one opens the chooser, once:
        // with both granted only the storage check opens it. Both requests use code 789, and a
        // grant re-enters this method through onRequestPermissionsResult.
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 789);
            else
                imagePicker.createImageChooser();
        } else
            imagePicker.createImageChooser();

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.CAMERA}, 789);
            else
                imagePicker.createImageChooser();
        } else if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED)
            imagePicker.createImageChooser();
    }

    /**
     * Request code 1 turns Bluetooth on through BLEUtils when its first result is granted. Code
     * 789 re-runs openImagePicker on a grant, so the chooser opens once both checks there pass; a
     * denial shows a message. Other codes go to the superclass. Only the first result is read, as
     * each request here asks for a single permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BLEUtils.setBluetooth(context, true);
                } else {
                    BLEUtils.showLog("Permission denied");
                }
                break;
            case 789:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();
                } else {
                    CommonUtils.showToastDialog("You are not able to pick photo from gallery", getContext());
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Started from the fragment, so the result returns to this fragment's onActivityResult under
     * CAMERA_REQUEST.
     */
    @Override
    public void handleCamera(Intent takePictureIntent) {
        startActivityForResult(takePictureIntent, ImagePickerSetting.CAMERA_REQUEST);
    }

    /**
     * Started from the fragment, so the result returns to onActivityResult under GALLERY_REQUEST,
     * where the Uri is taken from the data.
     */
    @Override
    public void handleGallery(Intent galleryPickerIntent) {
        startActivityForResult(galleryPickerIntent, ImagePickerSetting.GALLERY_REQUEST);
    }

    /**
     * An empty path is ignored. Otherwise the path is kept for upload, shown as a preview with the
     * account icon as placeholder, and sent right away through updateUser.
     */
    @Override
    public void onGetBitmap(Bitmap bitmap, String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "onGetBitmap: " + filePath);
            selectedPath = filePath;
            Picasso.get().load(new File(filePath))
                    .resize(512, 512)
                    .onlyScaleDown()
                    .placeholder(R.drawable.ic_account_circle_black)
                    .into(profileImageView);

            profileImageView.setVisibility(View.VISIBLE);
            img_pro.setVisibility(View.GONE);
            updateUser();
        }
    }

    /**
     * Sends an update when the trimmed first or last name differs from the stored one, ignoring
     * case, or when a photo is selected. So "anna" against a stored "Anna" counts as no change.
     * With a photo, the upload runs first and its URL goes to callUpdateAPI; a failed upload shows
     * a message. Without a photo, the empty URL leaves the picture field out.
     */
    private void updateUser() {
        String firstName = this.titleTextView.getText().toString().trim();
        String lastName = this.subTitleTextView.getText().toString().trim();
        if (!firstName.equalsIgnoreCase(preferences.getName()) ||
                !lastName.equalsIgnoreCase(preferences.getSurname()) ||
                !TextUtils.isEmpty(selectedPath)) {
            if (!TextUtils.isEmpty(selectedPath)) {
                showLoader(true);
                AWSManager.getInstance().uploadImage(preferences.getUserId(), selectedPath,
                        (uploaded, imageUrl) -> {
                            showLoader(false);
                            if (uploaded && !TextUtils.isEmpty(imageUrl)) {
                                callUpdateAPI(imageUrl);
                            } else {
                                showLoader(false);
                                CommonUtils.showToastDialog("Failed to upload Photo.", getContext());
                            }
                        });
            } else {
                Log.e(TAG, "updateUser: update available");
                callUpdateAPI("");
            }
        } else {
            Log.e(TAG, "updateUser: No update");
        }
    }

    /**
     * Both trimmed names must be at least 2 characters long: "Al" passes, "A" or only spaces
     * fails.
     */
    private boolean validateData() {
        boolean validated = false;
        String firstName = this.titleTextView.getText().toString().trim();
        String lastName = this.subTitleTextView.getText().toString().trim();
        if (!TextUtils.isEmpty(firstName) && firstName.length() >= 2 && !TextUtils.isEmpty(lastName) && lastName.length() >= 2) {
            validated = true;
        }
        return validated;
    }

    /**
     * Posts {"user": {first_name, last_name, picture}}, where picture is added only for a
     * non-empty URL. The activity cast is taken before the request, and the success callback uses
     * it to refresh the navigation header.
     */
    private void callUpdateAPI(String imageUrl) {
        MainActivity mActivity = ((MainActivity) context);
        showLoader(true);
        String firstName = this.titleTextView.getText().toString().trim();
        String lastName = this.subTitleTextView.getText().toString().trim();

        JsonObject user = new JsonObject();
        user.addProperty("first_name", firstName);
        user.addProperty("last_name", lastName);

        if (!TextUtils.isEmpty(imageUrl)) {
            user.addProperty("picture", imageUrl);
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("user", user);

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<UserResponse> call = apiInterface.updateUser(jsonObject);
        call.enqueue(new ApiCallback<UserResponse>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(UserResponse userModel) {
                showLoader(false);
                OUser user = userModel.user;
                preferences.setEmail(user.email);
                preferences.setPhone(user.phone);
                preferences.setName(user.firstName);
                preferences.setSurname(user.lastName);
                preferences.setUserBio(user.bio);
                preferences.setHidePaymentButton(user.hide_payment_button);
                preferences.setProfilePicture(user.picture);
                preferences.setAddress(user.address);
                // Only the first fob id is stored. A null or empty list keeps the previous fob id,
                // which access control reads through getFobID.
                if (user.fobIds != null && !user.fobIds.isEmpty())
                    preferences.setFobID(user.fobIds.get(0));

                // A zero week count keeps the stored value, and a null token keeps the current
                // token.
                if (user.getVisible_place_calendar_weeks() != 0)
                    preferences.setVisible_place_calendar_weeks(user.getVisible_place_calendar_weeks());

                preferences.setUserType(user.userType);
                if (user.token != null)
                    preferences.setUserToken(user.token);

                preferences.setFollowers(user.followers);
                preferences.setSearchable(user.isSearchable);

                preferences.setPrivacy(user.isPhonePrivacy, user.isEmailPrivacy, user.isAddressPrivacy);
                mActivity.updateNavigationHeaderTitles();
                CommonUtils.showSuccessToastDialog("Profile Updated", context);

            }


            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    /**
     * Grants reported through this callback start nothing here; the picker and Bluetooth flows
     * continue from onRequestPermissionsResult and the Permissions handlers.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }
}
