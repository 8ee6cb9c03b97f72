/*
 * Shows and edits the signed-in user's profile settings, loaded from UserPreferences: first and
 * last name, bio, address, profile photo, the searchable and three contact switches, the payment
 * row and a version line. Every edit (done on a text field, a switch tap, a picked photo) goes to
 * updateUser. updateUser compares the screen with the stored values, uploads a pending photo
 * through AWSManager first, then lets callUpdateAPI post the user JSON and write the server's
 * reply back into preferences. The photo path runs openImagePicker, then the picker intents
 * started by handleCamera or handleGallery, then onActivityResult, then onGetBitmap; selectedPath
 * carries the picked file from picking to the update. The location row chains three requests
 * (nearby places, linked users, conditional roles) and then replaces the full container with
 * CheckInFragment, while the static isSettingText decides what the back arrow does.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.quadazo.pecansquarelifeapp.BuildConfig;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.activity.PaymentSelectionActivity;
import com.quadazo.pecansquarelifeapp.adapter.MyClubsGroupsAdapter;
import com.quadazo.pecansquarelifeapp.app.RanchLifeApplication;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.aws.AWSManager;
import com.quadazo.pecansquarelifeapp.checkin.CheckInFragment;
import com.quadazo.pecansquarelifeapp.checkin.FamilyMembersAdapter;
import com.quadazo.pecansquarelifeapp.checkin.NoLocationDialogFragment;
import com.quadazo.pecansquarelifeapp.imagepicker.ImagePickerInterfaceSetting;
import com.quadazo.pecansquarelifeapp.imagepicker.ImagePickerSetting;
import com.quadazo.pecansquarelifeapp.model.CardModel;
import com.quadazo.pecansquarelifeapp.model.CheckinNearyByPlacesModel;
import com.quadazo.pecansquarelifeapp.model.ConditionalRolesResModel;
import com.quadazo.pecansquarelifeapp.model.DetailViewsModel;
import com.quadazo.pecansquarelifeapp.model.LinkedFamilyMembersModel;
import com.quadazo.pecansquarelifeapp.model.OPA;
import com.quadazo.pecansquarelifeapp.model.OUser;
import com.quadazo.pecansquarelifeapp.model.UserResponse;
import com.quadazo.pecansquarelifeapp.nordic.BLEUtils;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.ui.CustomFonts.TextViewBold;
import com.quadazo.pecansquarelifeapp.ui.CustomFonts.TextViewRegular;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;
import com.quadazo.pecansquarelifeapp.utils.Constants;
import com.quadazo.pecansquarelifeapp.utils.User;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for its own views, as the host that starts the image picker's
 * intents, as the card-result listener MainActivity calls after payment selection (registered in
 * onResume), and as the club-click handler for MyClubsGroupsAdapter.
 */
public class SettingFragment extends BaseFragment
        implements View.OnClickListener,
        ImagePickerInterfaceSetting,
        ImagePickerSetting.OnGetBitmapListener,
        MainActivity.OnCardResultListener,
        MyClubsGroupsAdapter.OnItemClickListener {
    private static final String TAG = "SettingFragment";
    /**
     * Request code passed only by the bluetooth branch of openSettingAlert.
     */
    private final int REQUEST_ENABLE_BT = 10210;
    private View _mainView;
    /**
     * Built afresh on every allowed openImagePicker call; onActivityResult hands camera and
     * gallery results to whichever instance was built last.
     */
    private ImagePickerSetting imagePicker;
    MainActivity parentActivity;
    Context context;
    KProgressHUD kProgressHUD;
    /**
     * Local path of a picked photo that has not yet gone out in an update. While it is non-empty,
     * updateUser uploads before sending and bio-only edits are held back; a successful update sets
     * it back to null.
     */
    private String selectedPath;
    /**
     * Set only from a successful gallery result and then passed to the picker for camera results
     * too, so a camera result gets the last gallery uri or null.
     */
    private Uri uri = null;
    private UserPreferences preferences;
    private EditText titleTextView;
    private EditText subTitleTextView;
    private TextView subTitletext, userAddress;
    private TextView titlename;
    private RoundedImageView profileImageView;
    ImageView img_pro;
    private TextView versionCodeWithtext;
    private SwitchCompat searchableCheckBox;
    private CheckBox paymentCheckBox;
    private TextView tvPaymentHeading;
    private SwitchCompat phoneCheckBox;
    private SwitchCompat emailCheckBox;
    private SwitchCompat addressCheckBox;
    private static final int LOCATION_PERMISSION_ID = 1001;
    private TextInputEditText etUserBio;

    private TextView paymentDetailsTextView, paymentLinearLayout;
    private LinearLayout lay_img, tvPaymentLine;
    private TextView tvMobIdInfo, llEnableLocation;
    private LinearLayout llSuspendedAccount;
    private TextView followersTextView;

    public SettingFragment() {
        // Required empty public constructor
    }

    /**
     * Request code for the system location settings screen opened from openSettingAlert.
     */
    private final int REQUEST_ENABLE_LOCATION = 10210;


    /**
     * Holds "HOME_SETTING" or "SIDE_MENU_SETTING" for the back arrow. Being static, it is shared
     * by every instance, and the value last written by newInstance or onCreate wins.
     */
    private static String isSettingText = null;

    /**
     * @return a new instance of {@link SettingFragment}
     */
    public static SettingFragment newInstance(String mainView) {
        // The mode lives in a static field that the back button reads; it is kept in the
        // arguments too, so a fragment that the system restores in a new process sets it again.
        isSettingText = mainView;
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        args.putString("mainView", mainView);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rewrites the static mode from this instance's own arguments, so the back arrow follows the
     * fragment being created rather than whichever newInstance ran last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSettingText = requireArguments().getString("mainView");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.new_fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _mainView = view;

        // Reports a screen view named "Setting View" to the application's tracker each time the
        // view is created.
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Setting View");

        preferences = UserPreferences.getInstance();
        // Kept as the activity; callUpdateAPI later casts it to MainActivity for the header
        // refresh and the success toast.
        context = getActivity();
        titleTextView = view.findViewById(R.id.fragment_setting_tv_title);
        subTitleTextView = view.findViewById(R.id.fragment_setting_tv_subtitle);
        subTitletext = view.findViewById(R.id.txt_lastname);
        titlename = view.findViewById(R.id.txt_name);
        profileImageView = view.findViewById(R.id.fragment_setting_iv_image);
        versionCodeWithtext = view.findViewById(R.id.fragment_setting_tv_payment_version_code_withdate);
        paymentDetailsTextView = view.findViewById(R.id.fragment_setting_tv_payment_detail);
        searchableCheckBox = view.findViewById(R.id.fragment_setting_cb_searchable);
        paymentCheckBox = view.findViewById(R.id.fragment_setting_cb_add_payment);
        phoneCheckBox = view.findViewById(R.id.fragment_setting_cb_phone_privacy);
        emailCheckBox = view.findViewById(R.id.fragment_setting_cb_email_privacy);
        addressCheckBox = view.findViewById(R.id.fragment_setting_cb_address_privacy);
        paymentLinearLayout = view.findViewById(R.id.fragment_setting_ll_payment);
        TextView needHelpTextView = view.findViewById(R.id.fragment_setting_btn_need_help);
        llEnableLocation = view.findViewById(R.id.llEnableLocation);
        img_pro = view.findViewById(R.id.profile_img);
        userAddress = view.findViewById(R.id.address);
        tvPaymentHeading = view.findViewById(R.id.tvPaymentHeading);
        lay_img = view.findViewById(R.id.lay_image_upload);
        // Same camera-permission flow as a tap on the profile image in onClick. With the
        // permission already granted the picker opens at once; otherwise the Permissions library
        // asks, titling its rationale dialog "Info" and its go-to-settings dialog "Warning".
        lay_img.setOnClickListener(v -> {
            if (requireActivity().checkCallingOrSelfPermission(Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else {

                String[] permission = {
                        Manifest.permission.CAMERA
                };
                Permissions.Options options = new Permissions.Options()
                        .setRationaleDialogTitle("Info")
                        .setSettingsDialogTitle("Warning");
                Permissions.check(requireActivity(), permission, "Please provide camera permission.", options, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        openImagePicker();
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        // A refused camera permission only writes a log line; the user sees
                        // nothing more from here.
                        BLEUtils.showLog("Location Denied");
                    }
                });
            }
        });

        tvPaymentLine = view.findViewById(R.id.tvPaymentLine);
        llSuspendedAccount = view.findViewById(R.id.llSuspendedAccount);
        tvMobIdInfo = view.findViewById(R.id.tvMobIdInfo);
        etUserBio = view.findViewById(R.id.etUserBio);

        // Each of these views is dispatched by id in onClick.
        profileImageView.setOnClickListener(this);
        paymentLinearLayout.setOnClickListener(this);
        llEnableLocation.setOnClickListener(this);
        needHelpTextView.setOnClickListener(this);
        searchableCheckBox.setOnClickListener(this);
        phoneCheckBox.setOnClickListener(this);
        emailCheckBox.setOnClickListener(this);
        addressCheckBox.setOnClickListener(this);


        // The logo shows first as a placeholder image. When the user has a profile picture,
        // setProfileView then starts a second Picasso load into the same view, and that later
        // request takes over the view.
        String url = preferences.getLogoUrl();
        if (!TextUtils.isEmpty(url)) {
            Picasso.get().load(String.format("%s", url)).placeholder(R.color.grey).into(profileImageView);
        }

        setProfileView();

        // Formats the build time as abbreviated month, two-digit day and four-digit year. The line
        // then reads the version word, Constants.VERSION, " - " and that date, falling back to
        // Constants.RELEASAEDATE when the formatted text is empty.
        String buildDate = (String) DateFormat.format("MMM dd, yyyy", BuildConfig.BUILD_TIME);

        if (buildDate != null && !TextUtils.isEmpty(buildDate)) {
            versionCodeWithtext.setText(getContext().getResources().getString(R.string.version) + " " + Constants.VERSION + " - " + buildDate);
        } else {
            versionCodeWithtext.setText(getContext().getResources().getString(R.string.version) + " " + Constants.VERSION + " - " + Constants.RELEASAEDATE);
        }

        // Tapping the read-only surname label hides it and shows the editable field in its place.
        // The label text is not refreshed afterwards, so only the edit field shows later changes.
        subTitletext.setOnClickListener(v -> {
            subTitletext.setVisibility(View.GONE);
            subTitleTextView.setVisibility(View.VISIBLE);
        });

        titlename.setOnClickListener(v -> {
            titlename.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
        });

        // Enter or the IME done action sends the name fields through updateUser(false), which
        // validates both names first. Returning false leaves the action unconsumed, so the field's
        // default editor handling still runs.
        titleTextView.setOnEditorActionListener((v, actionId, keyEvent) -> {
            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                updateUser(false);
            }
            return false;
        });
        subTitleTextView.setOnEditorActionListener((v, actionId, keyEvent) -> {
            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                updateUser(false);
            }
            return false;
        });
        // The bio field uses the bio-only mode, which ignores the name fields and switches when
        // deciding whether to send.
        etUserBio.setOnEditorActionListener((v, actionId, keyEvent) -> {
            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                updateUser(true);
            }
            return false;
        });


        // From home the fragment is popped. From the side menu it is popped only when the back
        // stack holds more than one entry; otherwise a fresh MainActivity is started. Any other
        // mode does nothing beyond setting MainActivity.doublePressed, which happens after every
        // branch.
        view.findViewById(R.id.ivBackFromDetails).setOnClickListener(v -> {
            if (isSettingText.equals("HOME_SETTING")) {
                popFragment();
            } else if (isSettingText.equals("SIDE_MENU_SETTING")) {
                if (getActivity() instanceof MainActivity && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    popFragment();
                } else {
                    startActivity(new Intent(getActivity(), MainActivity.class));
                }
            }
            MainActivity.doublePressed = true;
        });
    }

    /**
     * Two modes decide whether anything goes to the server. Bio mode sends only when the trimmed
     * bio differs case-insensitively from the stored bio and no photo is pending. Either mode ends
     * in callUpdateAPI, which sends every field as it stands on screen, not just the one that
     * changed.
     */
    private void updateUser(boolean isOnlyBio) {
        if (isOnlyBio) {
            if (!etUserBio.getEditableText().toString().trim().equalsIgnoreCase(preferences.getUserBio()) &&
                    TextUtils.isEmpty(selectedPath)) {
                Log.e(TAG, "updateUser: update available");
                callUpdateAPI("");
            } else {
                Log.e(TAG, "updateUser: No update");
            }
            return;
        }
        // Names shorter than two characters stop the update silently, so the switches and the
        // photo stay unsent as well.
        if (!validateData()) {
            return;
        }


        String title = titleTextView.getText().toString().trim();
        String subTitle = subTitleTextView.getText().toString().trim();

        boolean isSearchable = searchableCheckBox.isChecked();
        boolean isPrivatePhone = phoneCheckBox.isChecked();
        boolean isPrivateEmail = emailCheckBox.isChecked();
        boolean isPrivateAddress = addressCheckBox.isChecked();
        boolean update = false;

        // Text fields are compared ignoring case. For example, editing a stored "Anna" to "anna"
        // sets no flag, so a case-only rename is never sent.
        update = update || !title.equalsIgnoreCase(preferences.getName());
        update = update || !subTitle.equalsIgnoreCase(preferences.getSurname());
        update = update || (isSearchable != preferences.isSearchable());
        update = update || (isPrivatePhone != preferences.isPhonePrivacy());
        update = update || (isPrivateEmail != preferences.isEmailPrivacy());
        update = update || (isPrivateAddress != preferences.isAddressPrivacy());

        // With no pending photo, a change is posted directly. A pending photo is uploaded even
        // when nothing else changed, and its returned URL becomes the picture field. Otherwise
        // only a log line is written.
        if (update && TextUtils.isEmpty(selectedPath)) {
            Log.e(TAG, "updateUser: update available");
            callUpdateAPI("");
        } else if (!TextUtils.isEmpty(selectedPath)) {
            parentActivity = (MainActivity) getActivity();
            showLoader(true);
            // The upload is keyed by the user id. A success without a URL is handled like a
            // failure: the photo stays pending in selectedPath and an error dialog is shown.
            AWSManager.getInstance().uploadImage(preferences.getUserId(), selectedPath,
                    (isSuccess, imageUrl) -> {
                        showLoader(false);
                        if (isSuccess && !TextUtils.isEmpty(imageUrl)) {
                            callUpdateAPI(imageUrl);
                        } else {
                            showLoader(false);
                            CommonUtils.showToastDialog("Failed to upload Photo.", getContext());
                        }
                    });
        } else {
            Log.e(TAG, "updateUser: No update");
        }
    }


    /**
     * Reads every field again at send time and wraps it as {"user": {...}}. pictureName is added
     * only when non-empty, so callers pass "" to send no picture field. On success the stored
     * profile is overwritten from the server's reply rather than from the local fields.
     */
    private void callUpdateAPI(String pictureName) {
        MainActivity parentActivity = (MainActivity) context;
        String title = titleTextView.getText().toString().trim();
        String subTitle = subTitleTextView.getText().toString().trim();
        boolean isSearchable = searchableCheckBox.isChecked();
        boolean isPrivatePhone = phoneCheckBox.isChecked();
        boolean isPrivateEmail = emailCheckBox.isChecked();
        boolean isPrivateAddress = addressCheckBox.isChecked();
        String bio = etUserBio.getEditableText().toString().trim();

        JsonObject user = new JsonObject();
        user.addProperty("first_name", title);
        user.addProperty("last_name", subTitle);
        // The checked state of each contact switch goes out unchanged under the matching shows_
        // key.
        user.addProperty("is_searchable", isSearchable);
        user.addProperty("shows_phone", isPrivatePhone);
        user.addProperty("shows_email", isPrivateEmail);
        user.addProperty("shows_address", isPrivateAddress);
        user.addProperty("bio", bio);

        if (!TextUtils.isEmpty(pictureName)) {
            user.addProperty("picture", pictureName);
        }

        JsonObject body = new JsonObject();
        body.add("user", user);

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        showLoader(true);
        apiService.updateUser(body).enqueue(new ApiCallback<UserResponse>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(UserResponse userresponse) {
                showLoader(false);
                // The picked photo has gone out with this update, so it is no longer pending.
                selectedPath = null;
                // Fields are copied from the reply as-is, including the hide-payment flag that
                // setProfileView later uses to show or hide the payment rows.
                OUser user = userresponse.user;
                preferences.setEmail(user.email);
                preferences.setName(user.firstName);
                preferences.setSurname(user.lastName);
                preferences.setProfilePicture(user.picture);
                preferences.setAddress(user.address);

                preferences.setUserBio(user.bio);
                preferences.setHidePaymentButton(user.hide_payment_button);
                // Only the first fob id is kept; a null or empty list leaves the previously stored
                // id in place.
                if (user.fobIds != null && !user.fobIds.isEmpty()) {
                    preferences.setFobID(user.fobIds.get(0));
                }

                // A week count of zero is treated as absent and keeps the stored value.
                if (user.getVisible_place_calendar_weeks() != 0)
                    preferences.setVisible_place_calendar_weeks(user.getVisible_place_calendar_weeks());

                preferences.setUserType(user.userType);
                // A reply without a token keeps the stored token instead of clearing it.
                if (user.token != null) {
                    preferences.setUserToken(user.token);
                }
                preferences.setFollowers(user.followers);

                preferences.setSearchable(user.isSearchable);
                preferences.setPrivacy(user.isPhonePrivacy, user.isEmailPrivacy, user.isAddressPrivacy);

                // Refreshes the navigation drawer header from the newly stored name and picture.
                parentActivity.updateNavigationHeaderTitles();

                CommonUtils.showSuccessToastDialog("Profile Updated", context);
            }


            // Runs the shared ApiCallback failure handling before hiding the loader; selectedPath
            // stays set, so a pending photo is uploaded again on the next update.
            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    /**
     * Both trimmed names need at least two characters. For example, "J" fails, while " Al " trims
     * to "Al" and passes.
     */
    private boolean validateData() {
        String title = titleTextView.getText().toString().trim();
        String subTitle = subTitleTextView.getText().toString().trim();

        boolean isDataValid = true;
        if (TextUtils.isEmpty(title) || title.length() < 2) {
            isDataValid = false;
        }
        if (TextUtils.isEmpty(subTitle) || subTitle.length() < 2) {
            isDataValid = false;
        }
        return isDataValid;
    }

    /**
     * Fills both the read-only labels and the edit fields from preferences. The rounded image is
     * shown when a picture URL exists, and the placeholder icon otherwise.
     */
    private void setProfileView() {
        titleTextView.setText(preferences.getName());
        titlename.setText(preferences.getName());

        subTitleTextView.setText(preferences.getSurname());
        subTitletext.setText(preferences.getSurname());

        userAddress.setText(preferences.getAddress());

        etUserBio.setText(preferences.getUserBio());

        String url = preferences.getProfilePicture();
        if (!TextUtils.isEmpty(url)) {
            // Picasso shrinks large pictures to fit 512 by 512 but, with onlyScaleDown, never
            // enlarges small ones.
            Picasso.get().load(String.format("%s", url)).resize(512, 512).onlyScaleDown().placeholder(R.color.grey).into(profileImageView);
            profileImageView.setVisibility(View.VISIBLE);
            img_pro.setVisibility(View.GONE);
        } else {
            img_pro.setVisibility(View.VISIBLE);
            profileImageView.setVisibility(View.GONE);
        }

        searchableCheckBox.setChecked(preferences.isSearchable());

        phoneCheckBox.setChecked(preferences.isPhonePrivacy());
        emailCheckBox.setChecked(preferences.isEmailPrivacy());
        addressCheckBox.setChecked(preferences.isAddressPrivacy());

        // A suspended account gets the dark red background and any other account the green one.
        if (preferences.getSuspendedAccount()) {
            llSuspendedAccount.setBackgroundResource(R.drawable.bg_corner_radius_one_side_dark_red);
        } else {
            llSuspendedAccount.setBackgroundResource(R.drawable.bg_corner_radius_one_side_green);
        }

        // setSelected(true) is what lets a TextView with marquee ellipsizing scroll its text.
        tvMobIdInfo.setSelected(true);
        tvMobIdInfo.setText(preferences.getMobIdInfo());
        // One preference hides or shows the payment row, its heading and its divider together.
        paymentLinearLayout.setVisibility(preferences.getHidePaymentButton() ? View.GONE : View.VISIBLE);
        tvPaymentHeading.setVisibility(preferences.getHidePaymentButton() ? View.GONE : View.VISIBLE);
        tvPaymentLine.setVisibility(preferences.getHidePaymentButton() ? View.GONE : View.VISIBLE);
    }

    /**
     * Only RESULT_OK results for the picker's two request codes reach the picker; cancelled picks
     * and other codes stop here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == Activity.RESULT_OK) && (requestCode == ImagePickerSetting.GALLERY_REQUEST)) {
            uri = data.getData();
        }

        if (resultCode == Activity.RESULT_OK && (requestCode == ImagePickerSetting.GALLERY_REQUEST || requestCode == ImagePickerSetting.CAMERA_REQUEST)) {
            imagePicker.onActivityResult(requestCode, uri, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_setting_iv_image:
                if (requireActivity().checkCallingOrSelfPermission(Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();
                } else {

                    String[] permission = {
                            Manifest.permission.CAMERA
                    };
                    Permissions.Options options = new Permissions.Options()
                            .setRationaleDialogTitle("Info")
                            .setSettingsDialogTitle("Warning");
                    Permissions.check(requireActivity(), permission, "Please provide camera permission.", options, new PermissionHandler() {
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
                break;
            // Every switch tap runs the full update. If either name is too short, the tap stays on
            // screen but is not sent.
            case R.id.fragment_setting_cb_searchable:
            case R.id.fragment_setting_cb_phone_privacy:
            case R.id.fragment_setting_cb_email_privacy:
            case R.id.fragment_setting_cb_address_privacy:
                updateUser(false);
                break;
            case R.id.fragment_setting_ll_payment:
                Intent intent = new Intent(getContext(), PaymentSelectionActivity.class);
                // The result goes to the activity, not this fragment; the card comes back
                // through onCardReceived, registered in onResume.
                getActivity().startActivityForResult(intent, MainActivity.REQUEST_PAYMENT_CARD);
                break;
            case R.id.fragment_setting_btn_need_help:
                openMailComposer();
                break;
            // Guests get a login-required message. A granted location permission clears the static
            // selected-family list shared with FamilyMembersAdapter before the check-in request
            // chain starts.
            case R.id.llEnableLocation:
                if (Constants.user == User.GUEST) {
                    CommonUtils.showToastDialog(getActivity().getString(R.string.check_in_login_required_msg), getActivity());
                    return;
                }
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    FamilyMembersAdapter.lsSelectedFamilyMembersId.clear();
                    callGetNearbyPlaces();
                } else {
                    String[] permission = {
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    };
                    Permissions.Options options = new Permissions.Options()
                            .setRationaleDialogTitle("Info")
                            .setSettingsDialogTitle("Warning");
                    Permissions.check(getActivity(), permission, "Please provide location permission.", options, new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            FamilyMembersAdapter.lsSelectedFamilyMembersId.clear();
                            callGetNearbyPlaces();
                        }

                        @Override
                        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                            // A refused location permission shows the same no-location dialog that
                            // callGetNearbyPlaces uses when there is no position.
                            NoLocationDialogFragment.newInstance().show(getParentFragmentManager(), "NoLocationDialogFrag");
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Registers again on every resume so card results that arrive after returning from
     * PaymentSelectionActivity come to this instance. It also hides the logo title and the toolbar
     * while the screen is shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof MainActivity) {
            final MainActivity activity = (MainActivity) getActivity();
            activity.setOnCardResultListener(this);
            activity.showLogoTitle(false);
            activity.showHideToolBar(false);

        }
    }


    /**
     * Shows a full-width dialog that cannot be dismissed by back or by an outside tap. The close
     * icon dismisses it; the open-settings button dismisses it and opens either the location
     * settings screen or the bluetooth enable request, depending on isBluetooth.
     */
    private void openSettingAlert(String title, boolean isBluetooth) {
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_show_setting);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        // The window background is cleared and the dimming removed, so only the dialog layout's
        // own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(false);


        TextViewBold tvOpenSettings = dialog.findViewById(R.id.tv_OpenSettings);
        TextViewRegular tvMessage = dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(title);
        ImageView iv_close = dialog.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(v -> dialog.dismiss());
        tvOpenSettings.setOnClickListener(v -> {
            if (!isBluetooth) {
                dialog.dismiss();
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_LOCATION);
            } else {
                dialog.dismiss();
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            }
        });
        dialog.show();
    }


    /**
     * Function to open a mail composer addressed to the contact e-mail
     */
    private void openMailComposer() {
        try {
            // ACTION_SENDTO with a mailto uri leaves only mail-handling apps in the chooser. Any
            // exception is printed to the log and not shown to the user.
            Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", getString(R.string.contact_us_email), null));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_emailAddress));
            intent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(intent, getString(R.string.contact_us_emailAddress)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The picker builds the intents, but the fragment starts them so the results come back to this
     * fragment's onActivityResult.
     */
    @Override
    public void handleCamera(Intent intent) {
        startActivityForResult(intent, ImagePickerSetting.CAMERA_REQUEST);
    }

    @Override
    public void handleGallery(Intent intent) {
        startActivityForResult(intent, ImagePickerSetting.GALLERY_REQUEST);
    }

    /**
     * An empty path is ignored. A real path becomes the pending photo, is previewed at once from
     * the file, and triggers an immediate update; if the names are invalid there, the photo stays
     * pending until a later update passes validation.
     */
    @Override
    public void onGetBitmap(Bitmap bitmap, String path) {
        if (!TextUtils.isEmpty(path)) {
            Log.e(TAG, "onGetBitmap: " + path);
            selectedPath = path;
            Picasso.get().load(new File(path)).resize(512, 512).onlyScaleDown().placeholder(R.drawable.ic_account_circle_black).into(profileImageView);
            profileImageView.setVisibility(View.VISIBLE);
            img_pro.setVisibility(View.GONE);
            updateUser(false);
        }
    }


    /**
     * Picking is allowed only while the update-picture preference is true, and a new picker is
     * built for every attempt.
     */
    public void openImagePicker() {
        if (preferences.getUpdateDp()) {
            imagePicker = new ImagePickerSetting(getActivity(), this);
            imagePicker.setOnGetBitmapListener(this);

            int writePermission = ContextCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int cameraPermission = ContextCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.CAMERA);
            // Each missing permission is requested, and either granted one opens the chooser,
            // once: with both granted only the storage check opens it.
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                // Below Android 6.0 permissions are granted at install, so the chooser opens
                // without asking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            789);
                } else {
                    imagePicker.createImageChooser();
                }
            } else {
                imagePicker.createImageChooser();
            }
            // The camera branch requests the camera permission under the same code 789.
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{Manifest.permission.CAMERA},
                            789);
                } else {
                    imagePicker.createImageChooser();
                }
            } else if (writePermission != PackageManager.PERMISSION_GRANTED) {
                imagePicker.createImageChooser();
            }
        } else {
            CommonUtils.showToastDialog(requireContext().getString(R.string.update_dp_msg), getContext());
        }

    }

    /**
     * Code 789 looks only at the first result. A grant reruns openImagePicker, which checks both
     * permissions again; a refusal shows the cannot-pick message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 789:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();
                } else {
                    CommonUtils.showToastDialog("You are not able to pick " +
                            "photo from gallery", getContext());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }


    /**
     * Called by MainActivity with the card picked in PaymentSelectionActivity, which is then sent
     * to the server.
     */
    @Override
    public void onCardReceived(CardModel.cards card) {
        Log.e(TAG, "onCardReceived: " + card);
        syncCardDetail(card);
    }

    /**
     * Sends the card to the server without waiting on the result: neither callback acts, so the
     * screen shows no outcome.
     */
    private void syncCardDetail(CardModel.cards card) {
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.SyncCard(card);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * The static detail-history list in PAFragment is created on first use, and only clubs with a
     * positive id are added to it. The details screen is opened either way, with this fragment as
     * its target under GoogleMapFragment's request code.
     */
    @Override
    public void onClubClick(OPA opa) {
        if (PAFragment.lsDetailViewed == null)
            PAFragment.lsDetailViewed = new ArrayList<>();
        if (opa.id > 0) {
            DetailViewsModel detailViewsModel = new DetailViewsModel();
            detailViewsModel.id = opa.id;
            detailViewsModel.name = opa.name;
            PAFragment.lsDetailViewed.add(detailViewsModel);
        }
        Fragment detailsFragment = PADetailsFragment.newInstance(opa.id,
                getResources().getString(R.string.clubs), opa.name);
        detailsFragment.setTargetFragment(this, GoogleMapFragment.REQUEST_CODE_PA_DETAILS);
        post(() -> {
            pushFragment(detailsFragment);
        });
    }

    /**
     * Function to Fetch nearby places
     **/
    private void callGetNearbyPlaces() {
        if (RanchLifeApplication.gps.getLatitude() == 0.0 && RanchLifeApplication.gps.getLongitude() == 0.0) {
            NoLocationDialogFragment.newInstance().show(getParentFragmentManager(), "NoLocationDialogFrag");
        } else {
            final MainActivity activity = (MainActivity) getActivity();
            ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
            showLoader(true);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("lat", String.valueOf(RanchLifeApplication.gps.getLatitude()));
            jsonObject.addProperty("lng", String.valueOf(RanchLifeApplication.gps.getLongitude()));
            // The coordinates go out as the string form of the doubles read from the shared GPS
            // helper.
            Call<CheckinNearyByPlacesModel> call = apiInterface.getNearbyPlacesCheckIn(
                    String.valueOf(RanchLifeApplication.gps.getLatitude()),
                    String.valueOf(RanchLifeApplication.gps.getLongitude()));
            call.enqueue(new ApiCallback<CheckinNearyByPlacesModel>((MainActivity) getContext()) {
                @Override
                public void onSuccess(CheckinNearyByPlacesModel model) {
                    showLoader(false);
                    if (model.getSuccess()) {
                        if (model.getPlaces().size() > 0) {
                            callLinkedUsers(model.getPlaces());
                        } else {
                            CommonUtils.showToastDialog(getContext().getString(R.string.no_places_check_in_msg), getContext());
                        }
                    }
                }

                @Override
                public void onFailure(Call<CheckinNearyByPlacesModel> call, Throwable t) {
                    showLoader(false);
                    super.onFailure(call, t);
                }
            });
        }
    }

    /**
     * Function to Fetch linked users
     */
    private void callLinkedUsers(ArrayList<CheckinNearyByPlacesModel.placesList> lsPlaces) {
        final MainActivity activity = (MainActivity) getActivity();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        showLoader(true);
        Call<LinkedFamilyMembersModel> call = apiInterface.getLinkedUsers();
        call.enqueue(new ApiCallback<LinkedFamilyMembersModel>((MainActivity) getContext()) {
            @Override
            public void onSuccess(LinkedFamilyMembersModel model) {
                showLoader(false);
                if (model.getSuccess()) {
                    callGetConditionalRoles(lsPlaces, model.getUsersList());
                }
            }

            @Override
            public void onFailure(Call<LinkedFamilyMembersModel> call, Throwable t) {
                showLoader(false);
                super.onFailure(call, t);
            }
        });
    }

    /**
     * Function to Fetch Conditional Roles
     */
    private void callGetConditionalRoles(ArrayList<CheckinNearyByPlacesModel.placesList> lsPlaces,
                                         ArrayList<LinkedFamilyMembersModel.UsersList> lsLinkedFamilyMembers) {
        final MainActivity activity = (MainActivity) getActivity();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        showLoader(true);
        Call<ConditionalRolesResModel> call = apiInterface.getConditionalRoles();
        call.enqueue(new ApiCallback<ConditionalRolesResModel>((MainActivity) getContext()) {
            @Override
            public void onSuccess(ConditionalRolesResModel model) {
                showLoader(false);
                if (model.getSuccess()) {
                    CheckInFragment fragment = CheckInFragment.newInstance("HOME_CHECKIN",
                            lsPlaces, lsLinkedFamilyMembers, model.getRolesList());

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                            .beginTransaction();
                    // The four animators cover enter, exit, pop-enter and pop-exit in that order,
                    // so going back flips the other way.
                    transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                            R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                    // Replaces the activity's full-screen container rather than this fragment's
                    // own container. The back-stack entry is named after this class, so back
                    // returns to the settings screen.
                    transaction.replace(((MainActivity) getActivity()).getFullContainerId(), fragment, fragment.getClass().getSimpleName());
                    transaction.addToBackStack(getClass().getSimpleName());
                    transaction.commit();
                }
            }

            @Override
            public void onFailure(Call<ConditionalRolesResModel> call, Throwable t) {
                showLoader(false);
                super.onFailure(call, t);
            }
        });
    }
}
