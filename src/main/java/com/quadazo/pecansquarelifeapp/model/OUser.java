/*
 * Holds a user record parsed by Gson, each field filled from the JSON key named in its
 * SerializedName annotation. It is Serializable, so a whole instance can be written out with Java
 * serialization. Some wrapper fields start with a value, so an omitted key leaves that value in
 * place instead of null. Fields without one stay null, 0 or false.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user (or guest) as the server returns it. Flags and counts the callers store
 * without null checks have non-null defaults.
 */
public class OUser implements Serializable {

    @SerializedName("id")
    public Integer id;

    @SerializedName("email")
    public String email;

    @SerializedName("phone")
    public String phone;

    /**
     * Read from the JSON key "password" but kept under the name pwd.
     */
    @SerializedName("password")
    public String pwd;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("bio")
    public String bio;

    @SerializedName("address")
    public String address;

    @SerializedName("picture")
    public String picture;

    /**
     * Starts as false, so an omitted hide_payment_button key still gives a non-null Boolean.
     */
    @SerializedName("hide_payment_button")
    public Boolean hide_payment_button = false;

    /**
     * Starts as an empty list, so an omitted fob_ids key gives an empty list rather than null.
     */
    @SerializedName("fob_ids")
    public List<String> fobIds = new ArrayList<>();

    /**
     * "admin" or another role name.
     */
    @SerializedName("user_type")
    public String userType;

    @SerializedName("token")
    public String token;

    @SerializedName("followers")
    public Integer followers = 0;

    /**
     * This flag and the three after it start as true when the JSON omits their keys. The three
     * after this read the shows_* keys despite their isXPrivacy names.
     */
    @SerializedName("is_searchable")
    public Boolean isSearchable = true;

    @SerializedName("shows_phone")
    public Boolean isPhonePrivacy = true;

    @SerializedName("shows_email")
    public Boolean isEmailPrivacy = true;

    @SerializedName("shows_address")
    public Boolean isAddressPrivacy = true;

    /**
     * Has no starting value, so it is null when suggested_options is absent.
     */
    @SerializedName("suggested_options")
    public List<String> suggestedOptions;

    @SerializedName("hide_menus")
    private List<String> hidemenus;

    @SerializedName("roles")
    private List<String> roles;

    @SerializedName("time_zone")
    public String timeZone;

    /**
     * A primitive int, so an omitted key reads as 0 weeks.
     */
    @SerializedName("visible_place_calendar_weeks")
    private int visible_place_calendar_weeks;

    /**
     * This primitive flag and isGuest read as false when their keys are absent.
     */
    @SerializedName("must_change_password")
    public boolean mustChangePassword;

    @SerializedName("is_guest")
    public boolean isGuest;

    @SerializedName("guest_experience_name")
    public String guestExperienceName;

    public List<String> getHidemenus() {
        return hidemenus;
    }

    public List<String> getRoles() {
        return roles;
    }

    public int getVisible_place_calendar_weeks() {
        return visible_place_calendar_weeks;
    }
}
