/*
 * Keeps the signed-in user's profile, session tokens, site selection and UI flags in one
 * process-wide object backed by a private SharedPreferences file. The single instance is created
 * through getInstance(Context), whose constructor loads every stored value into fields through
 * initialize(). After that, most getters return those in-memory fields without touching storage.
 * Most setters assign the field first and then queue an asynchronous write with apply(), so a
 * getter sees the new value at once, before the disk write finishes. reset() writes empty, zero or
 * false values for the account and session fields, and leaves device-level and onboarding values
 * in place.
 */
package com.quadazo.pecansquarelifeapp.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quadazo.pecansquarelifeapp.utils.Validator;

public class UserPreferences {
    /**
     * Name of the backing preferences file. Changing it makes every earlier stored value
     * unreachable, because the constructor opens the file by this name.
     */
    public static final String PREFERENCES_NAME =
            "com.example.ibis.android.app.UserPreferences.PREFERENCES";

    private static final String PREFERENCES_VERSION_KEY = "PREFERENCES_VERSION";
    /**
     * Schema version compared in initialize(). Raising it clears the whole file on the next start
     * and then stamps the new number.
     */
    private static final int LATEST_VERSION = 2;
    /**
     * Returned when no version has been stored yet. Because it can never equal LATEST_VERSION, a
     * fresh install always takes the clear-and-stamp branch.
     */
    private static final int DEFAULT_PREFERENCES_VERSION = -1;
    private static final String CLIENT_ID_KEY = "CLIENT_ID";
    private static final String STORAGE_ID_KEY = "STORAGE_ID";
    private static final String STORAGE_NAME_KEY = "STORAGE_NAME";
    private static final String WORK_TYPE_KEY = "WORK_TYPE";
    private static final String TEMPORARY_KEY = "TEMPORARY";
    private static final String TRACKING_POSITION_KEY = "TRACKING_POSITION";
    private static final String SITE_LAT_KEY = "SITE_LAT";
    private static final String SITE_LONG_KEY = "SITE_LONG";
    private static final String SITE_ADDRESS_KEY = "SITE_ADDRESS";
    private static final String SITE_NAME_KEY = "SITE_NAME";
    private static final String NAME_KEY = "NAME";
    private static final String PHONE_KEY = "PHONE";
    private static final String PWD_KEY = "PASSWORD";
    private static final String EMAIL_KEY = "EMAIL";
    private static final String PICTURE_KEY = "PROFILE_PICTURE";
    private static final String SITE_ID_KEY = "SITE_ID";
    private static final String CLIENT_TOKEN_KEY = "CLIENT_TOKEN";
    private static final String DEVICE_ID_KEY = "DEVICE_ID";
    private static final String USER_TYPE_KEY = "USER_TYPE";
    private static final String FIREBASE_TOKEN_KEY = "FIREBASE_TOKEN";
    private static final String USER_TOKEN = "USER_TOKEN";
    private static final String FOLLOWERS = "FOLLOWERS";
    private static final String SEARCHABLE = "SEARCHABLE";
    private static final String PRIVACY_PHONE = "PRIVACY_PHONE";
    private static final String PRIVACY_EMAIL = "PRIVACY_EMAIL";
    private static final String PRIVACY_ADDRESS = "PRIVACY_ADDRESS";
    private static final String DEVICE_TOKEN_UPDATED = "DEVICE_TOKEN_UPDATED";
    private static final String DEVICE_TOKEN = "DEVICE_TOKEN";
    private static final String USER_ID = "USER_ID";
    private static final String SOURCE_ID = "SOURCE_ID";
    private static final String SUGGESTED_OPTIONS = "SUGGESTED_OPTIONS";
    private static final String IS_FIRST_TIME = "IS_FIRST_TIME";
    private static final String IS_GUEST = "IS_GUEST";
    private static final String IS_RESET_PASSWORD = "IS_RESET_PASSWORD";
    private static final String GUEST_NAME = "GUEST_NAME";
    private static final String TIME_ZONE = "TIME_ZONE";
    private static final String ISBIOMATRIC = "ISBIOMATRIC";
    private static final String ISLOGIN = "ISLOGIN";
    private static final String ROLES = "ROLES";
    private static final String HIDDEN_MENUS = "HIDDEN_MENUS";
    private static final String LOGO_URL = "LOGO_URL";
    private static final String APPNAME = "APPNAME";
    private static final String VISIBLEPLACECALENDARWEEKS = "VISIBLE_PLACE_CALENDARWEEKS";
    private static final String IS_SHAKE_DEVICE_SHOWN = "ShakeDeviceShown";
    private static final String FOB_ID = "FobID";
    private static final String PASS_FOB_ID = "CommunityPassFobID";
    private static final String SUSPENDED_ACCOUNT = "SuspendedAccount";
    private static final String MOB_ID_INFO = "MobileIdInformation";
    private static final String UPDATE_DP = "UpdateProfilePhoto";
    private static final String SHOW_DIRECTIONS_BUTTON = "showDirectionsButton";
    /**
     * In-memory mirrors of the stored values. initialize() fills them once, and the matching
     * setters keep each field and its key in step.
     */
    private String sourceId;
    private boolean isDeviceTokenUpdated;
    private String userToken;
    private int userId;
    private int followers;
    private boolean isBiomatric;
    private boolean isLogin = false;
    private float siteLongitude, siteLatitude;
    private String trackingPosition;
    private int clientId;
    private int storageId;
    private String storageName;
    private String name;
    private String workType = null;
    private String userType;
    private String suggested_options;
    private String surname;
    private String password;
    private String email;
    private String phone;
    private String deviceToken;
    private String devcieId;
    private String profilePicture;
    private String clientToken;
    private boolean searchable;
    private boolean addressPrivacy;
    private boolean phonePrivacy;
    private boolean emailPrivacy;
    private long siteId;
    private String address;
    private String timeZone;
    private String guestName;
    private String roles;
    private String HiddenMenus;
    private String lsConditionalRoles;
    private String logoUrl;
    private String appName;
    private String fobID;
    private String passFobID;
    private String mobileIdInformation;

    private int temporary;
    private boolean isFirstTime;
    private boolean resetPassword;
    private boolean isGuest;
    private int visible_place_calendar_weeks;
    /**
     * Makes initialize() run its load only once per instance.
     */
    private boolean hasInitialized;

    private boolean isShakeDeviceShown = false;

    private final SharedPreferences preferences;
    private boolean suspendedAccount;

    /**
     * Passes a null Context. This only works after getInstance(Context) has created the instance,
     * because otherwise the constructor throws IllegalArgumentException.
     */
    public static UserPreferences getInstance() {
        return getInstance(null);
    }

    /**
     * volatile is what makes the double-checked locking below valid: a thread that sees a non-null
     * reference also sees the fully constructed object.
     */
    private static volatile UserPreferences instance = null;
    private boolean updateProfilePhoto;
    private boolean showDirectionButton;
    private boolean paymentDialogClosed;
    private boolean autoStartAccessConrtol;
    private String userBio;
    private boolean hide_payment_button;
    private boolean checkInButtonExists;
    private String savedTimeStamp;

    static UserPreferences getInstance(final Context context) {
        // Copies the volatile field into a local, so the common path where the instance already
        // exists reads it only once.
        UserPreferences localInstance = instance;
        if (localInstance == null) {
            synchronized (UserPreferences.class) {
                // Re-reads inside the lock because another thread may have created the instance
                // while this one was waiting. Without this check a second instance could replace
                // the first.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new UserPreferences(context);
                }
            }
        }

        return localInstance;
    }

    /**
     * Private so the only way in is the synchronized factory. A null context is rejected before
     * any field is touched.
     */
    private UserPreferences(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Must run after preferences is assigned, because initialize() reads every value from it.
        initialize();
    }

    /**
     * Writes blank values through the normal setters, so each field and its stored key change
     * together. Device id, device token, site id, temporary, first-time, reset-password, calendar
     * weeks and auto-start access control are not touched.
     */
    public void reset() {
        setName("");
        setPwd("");
        setEmail("");
        setPhone("");
        setSurname("");
        // Passing a null name removes the stored key, as putString with null does. The coordinates
        // become 0.0.
        setStorage(0, null, 0, 0);
        // Writes 0, not the load default of -1. After reset() getClientId() returns 0, while a
        // fresh install returns -1.
        setClientId(0);
        // A null work type makes isCheckedIn() return false. It also removes the stored key, so
        // the next load reads null again.
        setWorkType(null);
        setProfilePicture("");
        setClientToken("");
        setUserType("");
        setUserToken("");
        setFirebaseToken("");
        setTrackingPositions("");
        setFollowers(0);
        setUserId(0);
        setSourceId("");
        setSuggestedOptions("");
        setHiddenMenu("");
        setRoles("");
        // These write false, although initialize() defaults searchable and all three privacy flags
        // to true when the keys are missing.
        setSearchable(false);
        setPrivacy(false, false, false);
        setDeviceTokenUpdated(false);
        setGuest(false);
        setGuestName("");
        setTimeZone("");
        setBiomatric(false);
        setLogin(false);
        setLogoUrl("");
        setAddress("");
        setAppName("");
        setFobID("");
        setPassFobID("");
        setShakeDeviceShown(false);
        setSuspendedAccount(false);
        setMobIdInfo("");
        setUpdateDp(false);
        setShowDirectionsButton(false);
        setPaymentDialogClosed(false);
        setUserBio("");
        setHidePaymentButton(false);
        setCheckInButtonExists(false);
        setCR("");
        setSavedTS("");
    }
    /**
     * Stores the string as given, and null removes the key. The next load then returns the default
     * "".
     */
    public void setSavedTS(final String val) {
        this.savedTimeStamp = val;
        preferences.edit().putString(SAVED_TS_CACHE, val).apply();
    }

    public String getSavedTS() {
        return savedTimeStamp;
    }
    public String getCR() {
        return lsConditionalRoles;
    }

    public void setCR(String lsConditionalRoles) {
        this.lsConditionalRoles = lsConditionalRoles;
        preferences.edit().putString(LS_CONDITIONAL_ROLES, lsConditionalRoles).apply();
    }
    /**
     * The key constant is declared below this method. That is fine, because static constants are
     * set before any instance method runs.
     */
    public void setCheckInButtonExists(boolean checkInButtonExists) {
        this.checkInButtonExists = checkInButtonExists;
        preferences.edit().putBoolean(CHECK_IN_SB_EXISTS, checkInButtonExists).apply();
    }
    private static final String CHECK_IN_SB_EXISTS = "CheckInSBExists";
    public boolean getCheckInButtonExists() {
        return checkInButtonExists;
    }
    public String getPhone() {
        return phone;
    }

    /**
     * Null and empty input both become "", so the field and the stored value are never null after
     * this call, and the validator always receives a non-null string.
     */
    public void setPhone(String phone) {
        if(TextUtils.isEmpty(phone)){
            phone = "";
        }

        Validator.notNullOrThrow(phone);

        this.phone = phone;

        preferences.edit().putString(PHONE_KEY, phone).apply();
    }
    public void setHidePaymentButton(boolean hide_payment_button) {
        this.hide_payment_button = hide_payment_button;
        preferences.edit().putBoolean(HIDE_PAYMENT_BUTTON, hide_payment_button).apply();
    }
    public boolean getHidePaymentButton() {
        return hide_payment_button;
    }
    public void setUserBio(String userBio) {
        this.userBio = userBio;
        preferences.edit().putString(USER_BIO, userBio).apply();
    }
    public String getUserBio() {
        return userBio;
    }
    public void setAutoStartAccessControl(boolean autoStartAccessConrtol) {
        this.autoStartAccessConrtol = autoStartAccessConrtol;
        preferences.edit().putBoolean(AUTO_START_ACCESS_CONTROL, autoStartAccessConrtol).apply();
    }
    public boolean getAutoStartAccessControl() {
        return autoStartAccessConrtol;
    }
    public void setPaymentDialogClosed(boolean paymentDialogClosed) {
        this.paymentDialogClosed = paymentDialogClosed;
        preferences.edit().putBoolean(PAYMENT_DIALOG_CLOSED, paymentDialogClosed).apply();
    }
    public boolean getPaymentDialogClosed() {
        return paymentDialogClosed;
    }
    private static final String AUTO_START_ACCESS_CONTROL = "autoStartAccessControl";
    private static final String USER_BIO = "UserBio";
    private static final String HIDE_PAYMENT_BUTTON = "HidePaymentButton";
    private static final String PAYMENT_DIALOG_CLOSED = "paymentDialogClosed";
    public void setShowDirectionsButton(boolean showDirectionButton) {
        this.showDirectionButton = showDirectionButton;
        preferences.edit().putBoolean(SHOW_DIRECTIONS_BUTTON, showDirectionButton).apply();
    }

    public boolean getShowDirectionsButton() {
        return showDirectionButton;
    }
    public void setUpdateDp(boolean updateProfilePhoto) {
        this.updateProfilePhoto = updateProfilePhoto;
        preferences.edit().putBoolean(UPDATE_DP, updateProfilePhoto).apply();
    }

    public boolean getUpdateDp() {
        return updateProfilePhoto;
    }

    public void setMobIdInfo(String mobileIdInformation) {
        this.mobileIdInformation = mobileIdInformation;
        preferences.edit().putString(MOB_ID_INFO, mobileIdInformation).apply();
    }

    public String getMobIdInfo() {
        return mobileIdInformation;
    }

    public void setSuspendedAccount(boolean suspendedAccount) {
        this.suspendedAccount = suspendedAccount;
        preferences.edit().putBoolean(SUSPENDED_ACCOUNT, suspendedAccount).apply();
    }

    public boolean getSuspendedAccount() {
        return suspendedAccount;
    }

    public void setPassFobID(String passFobID) {
        this.passFobID = passFobID;
        preferences.edit().putString(PASS_FOB_ID, passFobID).apply();
    }

    public String getPassFobID() {
        return passFobID;
    }

    public void setFobID(String fobID) {
        this.fobID = fobID;
        preferences.edit().putString(FOB_ID, fobID).apply();
    }

    public String getFobID() {
        return fobID;
    }

    public void setShakeDeviceShown(boolean isShakeDeviceShown) {
        this.isShakeDeviceShown = isShakeDeviceShown;
        preferences.edit().putBoolean(IS_SHAKE_DEVICE_SHOWN, isShakeDeviceShown).apply();
    }

    public boolean getIsShakeDeviceShown() {
        return isShakeDeviceShown;
    }

    /**
     * Stores the flag, then reloads the cached logo URL from storage.
     */
    public void setBiomatric(boolean isBiomatric) {
        this.isBiomatric = isBiomatric;
        preferences.edit().putBoolean(ISBIOMATRIC, isBiomatric).apply();
        this.logoUrl = preferences.getString(LOGO_URL, "");
    }

    public boolean isBiomatric() {
        return isBiomatric;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean login) {
        isLogin = login;
        preferences.edit().putBoolean(ISLOGIN, login).apply();
    }


    /**
     * Persists the field after it is assigned, so the stored value and the field always match.
     */
    public void setFirstTime(boolean flag) {
        this.isFirstTime = flag;
        preferences.edit().putBoolean(IS_FIRST_TIME, isFirstTime).apply();
    }

    public void setResetPassword(boolean flag) {
        this.resetPassword = flag;
        preferences.edit().putBoolean(IS_RESET_PASSWORD, resetPassword).apply();
    }

    public void setGuest(boolean flag) {
        this.isGuest = flag;
        preferences.edit().putBoolean(IS_GUEST, isGuest).apply();
    }

    /**
     * Stored as given, with no empty-to-blank step. A null argument removes the key, and the next
     * load turns it into "".
     */
    public void setSuggestedOptions(String options) {
        this.suggested_options = options;
        preferences.edit().putString(SUGGESTED_OPTIONS, options).apply();
    }

    public void setRoles(String roles) {
        this.roles = roles;
        preferences.edit().putString(ROLES, roles).apply();
    }

    public void setHiddenMenu(String HiddenMenus) {
        this.HiddenMenus = HiddenMenus;
        preferences.edit().putString(HIDDEN_MENUS, HiddenMenus).apply();
    }

    public void setGuestName(String guestName) {
        this.guestName = guestName;
        preferences.edit().putString(GUEST_NAME, guestName).apply();
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        preferences.edit().putString(TIME_ZONE, timeZone).apply();
    }

    public String getHiddenMenus() {
        return HiddenMenus;
    }

    public String getRoles() {
        return roles;
    }

    /**
     * True for any non-empty client token. Blank and null both count as not a client user, and
     * reset() leaves it blank.
     */
    public boolean isClientUser() {
        return !TextUtils.isEmpty(clientToken);
    }

    public boolean isAdminUser() {
        // Exact, case-sensitive match. For example, "Admin" or "admin " returns false, and so does
        // a blank type.
        return !TextUtils.isEmpty(userType) && userType.equals("admin");

    }

    public boolean isCheckedIn() {
        // Empty and null work types both mean not checked in.
        return !TextUtils.isEmpty(workType);
    }

    /**
     * Called only from the constructor. It first wipes the file when the stored schema version
     * differs, then copies every key into its field, using per-key defaults for missing values.
     */
    private void initialize() {
        if (hasInitialized) {
            return;
        }

        hasInitialized = true;

        // Example: on a fresh install getInt returns -1, and -1 differs from 2, so the file is
        // cleared and 2 is written. On the next start 2 equals 2 and nothing is cleared.
        if (LATEST_VERSION != preferences.getInt(PREFERENCES_VERSION_KEY, DEFAULT_PREFERENCES_VERSION)) {
            // apply() updates the in-memory map at once, so the reads below already see the
            // cleared file and fall back to their defaults.
            preferences.edit()
                    .clear()
                    .putInt(PREFERENCES_VERSION_KEY, LATEST_VERSION)
                    .apply();
        }

        // -1 marks these ids as never set. There is no setter for siteId here, so it keeps
        // whatever the file held or -1.
        siteId = preferences.getLong(SITE_ID_KEY, -1);
        clientId = preferences.getInt(CLIENT_ID_KEY, -1);
        storageId = preferences.getInt(STORAGE_ID_KEY, -1);
        storageName = preferences.getString(STORAGE_NAME_KEY, null);
        siteLatitude = preferences.getFloat(SITE_LAT_KEY, 0);
        siteLongitude = preferences.getFloat(SITE_LONG_KEY, 0);
        workType = preferences.getString(WORK_TYPE_KEY, null);
        guestName = preferences.getString(GUEST_NAME, "");
        timeZone = preferences.getString(TIME_ZONE, "");
        name = preferences.getString(NAME_KEY, "");
        // The surname is read from SITE_NAME_KEY, the same key setSurname writes, so the two stay
        // paired.
        surname = preferences.getString(SITE_NAME_KEY, "");
        // The address uses SITE_ADDRESS_KEY, matching setAddress.
        address = preferences.getString(SITE_ADDRESS_KEY, "");
        // setPwd removes this key, so after any setPwd call this read returns "".
        password = preferences.getString(PWD_KEY, "");
        email = preferences.getString(EMAIL_KEY, "");
        profilePicture = preferences.getString(PICTURE_KEY, "");
        clientToken = preferences.getString(CLIENT_TOKEN_KEY, "");
        userType = preferences.getString(USER_TYPE_KEY, "");
        devcieId = preferences.getString(DEVICE_ID_KEY, "");
        trackingPosition = preferences.getString(TRACKING_POSITION_KEY, "");
        userToken = preferences.getString(USER_TOKEN, "");
        temporary = preferences.getInt(TEMPORARY_KEY, 0);
        followers = preferences.getInt(FOLLOWERS, 0);
        // Missing search and privacy flags default to true here, while reset() writes false for
        // all four.
        searchable = preferences.getBoolean(SEARCHABLE, true);
        phonePrivacy = preferences.getBoolean(PRIVACY_PHONE, true);
        emailPrivacy = preferences.getBoolean(PRIVACY_EMAIL, true);
        addressPrivacy = preferences.getBoolean(PRIVACY_ADDRESS, true);
        isDeviceTokenUpdated = preferences.getBoolean(DEVICE_TOKEN_UPDATED, false);
        userId = preferences.getInt(USER_ID, 0);
        sourceId = preferences.getString(SOURCE_ID, "");
        deviceToken = preferences.getString(DEVICE_TOKEN, "");
        suggested_options = preferences.getString(SUGGESTED_OPTIONS, "");
        // Defaults to true until setFirstTime(false) stores a value.
        isFirstTime = preferences.getBoolean(IS_FIRST_TIME, true);
        resetPassword = preferences.getBoolean(IS_RESET_PASSWORD, false);
        isGuest = preferences.getBoolean(IS_GUEST, false);
        visible_place_calendar_weeks = preferences.getInt(VISIBLEPLACECALENDARWEEKS, 0);
        isBiomatric = preferences.getBoolean(ISBIOMATRIC, false);
        isLogin = preferences.getBoolean(ISLOGIN, false);
        appName = preferences.getString(APPNAME, "");
        isShakeDeviceShown = preferences.getBoolean(IS_SHAKE_DEVICE_SHOWN, false);
        fobID = preferences.getString(FOB_ID, "");
        passFobID = preferences.getString(PASS_FOB_ID, "");
        suspendedAccount = preferences.getBoolean(SUSPENDED_ACCOUNT, false);
        mobileIdInformation = preferences.getString(MOB_ID_INFO, "");
        updateProfilePhoto = preferences.getBoolean(UPDATE_DP, false);
        showDirectionButton = preferences.getBoolean(SHOW_DIRECTIONS_BUTTON, false);
        paymentDialogClosed=preferences.getBoolean(PAYMENT_DIALOG_CLOSED, false);
        autoStartAccessConrtol=preferences.getBoolean(AUTO_START_ACCESS_CONTROL, false);
        phone=preferences.getString(PHONE_KEY, "");
        userBio=preferences.getString(USER_BIO, "");
        hide_payment_button=preferences.getBoolean(HIDE_PAYMENT_BUTTON, false);
        checkInButtonExists=preferences.getBoolean(CHECK_IN_SB_EXISTS, false);
        lsConditionalRoles=preferences.getString(LS_CONDITIONAL_ROLES,"");
        savedTimeStamp=preferences.getString(SAVED_TS_CACHE, "");
        // Loaded last, after every other key.
        logoUrl=preferences.getString(LOGO_URL, "");
    }

    /**
     * Declared after initialize(). Being static finals, they are already set when initialize()
     * first reads them.
     */
    private static final String LS_CONDITIONAL_ROLES = "ConditionalRoles";
    private static final String SAVED_TS_CACHE = "SavedCacheTimeStamp";
    public String getName() {
        return name;
    }

    /**
     * Null and empty names both become "", so getName() never returns null after this call.
     */
    public void setName(String name) {
        if(TextUtils.isEmpty(name)){
            name = "";
        }

        Validator.notNullOrThrow(name);

        this.name = name;

        preferences.edit().putString(NAME_KEY, name).apply();
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getDeviceId() {
        return devcieId;
    }

    /**
     * No empty-to-blank step here. The argument goes to the validator exactly as given.
     */
    public void setDeviceId(final String deviceId) {
        Validator.notNullOrThrow(deviceId);

        this.devcieId = deviceId;

        preferences.edit().putString(DEVICE_ID_KEY, deviceId).apply();
    }

    public void setPwd(final String pwd) {
        this.password = pwd;
        // The password is kept in memory only; a copy stored by an earlier version is removed.
        preferences.edit().remove(PWD_KEY).apply();
    }

    /**
     * Returns only the in-memory value. After a restart it is "", because the stored key is
     * removed on every set.
     */
    public String getPwd() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        if(TextUtils.isEmpty(email)){
            email = "";
        }

        Validator.notNullOrThrow(email);

        this.email = email;

        preferences.edit().putString(EMAIL_KEY, email).apply();
    }

    public String getSurname() {
        return surname;
    }


    public int getFollowers() {
        return followers;
    }

    public String getStorageName() {
        return storageName;
    }

    public int getStorageId() {
        return storageId;
    }


    public long getSiteId() {
        return siteId;
    }

    public int getClientId() {
        return clientId;
    }

    public int getUserId() {
        return userId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }


    public String getSuggestedOptions() {
        return suggested_options;
    }

    public float getSiteLatitude() {
        return siteLatitude;
    }

    public float getSiteLongitude() {
        return siteLongitude;
    }

    public boolean isFirstTime() {
        return isFirstTime;
    }

    public boolean isResetPassword() {
        return resetPassword;
    }

    public boolean isGuest() {
        return isGuest;
    }

    public String getGuestName() {
        return guestName;
    }

    /**
     * Null and empty both become "". Unlike setName, it skips the validator and writes under
     * SITE_NAME_KEY.
     */
    public void setSurname(String surname) {
        if(TextUtils.isEmpty(surname)){
            surname = "";
        }

        this.surname = surname;

        preferences.edit().putString(SITE_NAME_KEY, surname).apply();
    }

    /**
     * The value is stored as given, and reset() does not change it.
     */
    public void setTemporary(int value) {
        temporary = value;
        preferences.edit().putInt(TEMPORARY_KEY, temporary).apply();
    }

    public int getTemporary() {
        return temporary;
    }

    public boolean isSearchable() {
        return searchable;
    }


    public boolean isPhonePrivacy() {
        return phonePrivacy;
    }

    public boolean isEmailPrivacy() {
        return emailPrivacy;
    }

    public boolean isAddressPrivacy() {
        return addressPrivacy;
    }

    public boolean isDeviceTokenUpdated() {
        return isDeviceTokenUpdated;
    }

    /**
     * Both coordinates are narrowed from double to float, which keeps only about 7 significant
     * digits. For example, 37.774929 is stored as roughly 37.77493. All four keys go through one
     * editor, so they are written together.
     */
    public void setStorage(final int id, final String name, final double latitude, final double longitude) {
        this.storageId = id;
        this.storageName = name;
        this.siteLatitude = (float) latitude;
        this.siteLongitude = (float) longitude;

        preferences.edit()
                .putInt(STORAGE_ID_KEY, id)
                .putString(STORAGE_NAME_KEY, name)
                .putFloat(SITE_LAT_KEY, siteLatitude)
                .putFloat(SITE_LONG_KEY, siteLongitude)
                .apply();
    }

    public void setClientId(int id) {
        this.clientId = id;
        preferences.edit()
                .putInt(CLIENT_ID_KEY, id)
                .apply();
    }

    public void setFollowers(int val) {
        this.followers = val;
        preferences.edit()
                .putInt(FOLLOWERS, val)
                .apply();
    }

    public void setUserId(int id) {
        this.userId = id;
        preferences.edit()
                .putInt(USER_ID, id)
                .apply();
    }

    public void setSourceId(String id) {
        this.sourceId = id;
        preferences.edit()
                .putString(SOURCE_ID, id)
                .apply();
    }


    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        preferences.edit()
                .putString(DEVICE_TOKEN, deviceToken)
                .apply();
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
        preferences.edit()
                .putBoolean(SEARCHABLE, this.searchable)
                .apply();
    }

    /**
     * All three fields are set before any write. Each flag then gets its own editor and its own
     * apply(), so the three writes are queued one after another.
     */
    public void setPrivacy(boolean phone, boolean email, boolean address) {
        this.phonePrivacy = phone;
        this.emailPrivacy = email;
        this.addressPrivacy = address;

        preferences.edit()
                .putBoolean(PRIVACY_PHONE, phonePrivacy)
                .apply();

        preferences.edit()
                .putBoolean(PRIVACY_EMAIL, emailPrivacy)
                .apply();

        preferences.edit()
                .putBoolean(PRIVACY_ADDRESS, addressPrivacy)
                .apply();
    }

    public void setDeviceTokenUpdated(boolean val) {
        this.isDeviceTokenUpdated = val;
        preferences.edit()
                .putBoolean(DEVICE_TOKEN_UPDATED, this.isDeviceTokenUpdated)
                .apply();
    }

    public String getWorkType() {
        return workType;
    }

    /**
     * Null is allowed and removes the stored key. isCheckedIn() reads this field.
     */
    public void setWorkType(final String workType) {
        this.workType = workType;
        preferences.edit().putString(WORK_TYPE_KEY, workType).apply();
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    /**
     * Null and empty both become "" before the validator runs, so the stored picture is never
     * null.
     */
    public void setProfilePicture(String picture) {
        if(TextUtils.isEmpty(picture)){
            picture = "";
        }

        Validator.notNullOrThrow(picture);

        this.profilePicture = picture;

        preferences.edit().putString(PICTURE_KEY, picture).apply();
    }

    /**
     * The token is not normalised, so an empty string is stored as is, and isClientUser() then
     * returns false.
     */
    public void setClientToken(final String token) {
        Validator.notNullOrThrow(token);

        this.clientToken = token;

        preferences.edit().putString(CLIENT_TOKEN_KEY, token).apply();
    }

    /**
     * Normalises null to "", which keeps isAdminUser() from seeing a null type.
     */
    public void setUserType(String userType) {
        if(TextUtils.isEmpty(userType)){
            userType = "";
        }

        Validator.notNullOrThrow(userType);

        this.userType = userType;

        preferences.edit().putString(USER_TYPE_KEY, userType).apply();

    }

    /**
     * Same empty-to-blank rule as setPhone, so the stored token is never null.
     */
    public void setUserToken(String token) {
        if(TextUtils.isEmpty(token)){
            token = "";
        }
        Validator.notNullOrThrow(token);

        this.userToken = token;
        preferences.edit().putString(USER_TOKEN, token).apply();

    }

    public String getUserToken() {
        return userToken;
    }

    public String getUserType() {
        return userType;
    }

    /**
     * Unlike the other getters, this reads the file on every call, because there is no cached
     * field. It is synchronized together with the setter below.
     */
    public synchronized String getFirebaseToken() {
        return preferences.getString(FIREBASE_TOKEN_KEY, "");
    }

    /**
     * Only persisted, with no field. Because apply() updates the in-memory map at once, the getter
     * sees the new token right away.
     */
    public synchronized void setFirebaseToken(final String token) {
        Validator.notNullOrThrow(token);


        preferences.edit().putString(FIREBASE_TOKEN_KEY, token).apply();
    }

    /**
     * The list string is passed to the validator without normalisation and cached for
     * getTrackingPositions().
     */
    public void setTrackingPositions(final String list) {
        Validator.notNullOrThrow(list);

        this.trackingPosition = list;

        preferences.edit().putString(TRACKING_POSITION_KEY, list).apply();
    }

    public String getTrackingPositions() {
        return trackingPosition;
    }

    public int getVisible_place_calendar_weeks() {
        return visible_place_calendar_weeks;
    }

    /**
     * Defaults to 0 on load, and reset() does not change it.
     */
    public void setVisible_place_calendar_weeks(int visible_place_calendar_weeks) {
        this.visible_place_calendar_weeks = visible_place_calendar_weeks;
        preferences.edit().putInt(VISIBLEPLACECALENDARWEEKS, visible_place_calendar_weeks).apply();

    }

    public String getAddress() {
        return address;
    }

    /**
     * Null and empty both become "", with no validator call.
     */
    public void setAddress(String address) {
        if(TextUtils.isEmpty(address)){
            address = "";
        }
        this.address = address;

        preferences.edit().putString(SITE_ADDRESS_KEY, address).apply();
    }

    /**
     * Stored as given, so a null argument removes the key and the next load returns "".
     */
    public void setAppName(String appName) {
        this.appName = appName;
        preferences.edit().putString(APPNAME, appName).apply();
    }

    public String getAppName() {
        return appName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * The URL goes to the validator before the field and the stored value are replaced.
     */
    public void setLogoUrl(String logoUrl) {
        Validator.notNullOrThrow(logoUrl);

        this.logoUrl = logoUrl;
        preferences.edit().putString(LOGO_URL, logoUrl).apply();
    }
}
