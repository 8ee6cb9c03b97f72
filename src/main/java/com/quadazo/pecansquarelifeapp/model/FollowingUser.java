/*
 * Gson model of a community member that also travels between screens as a Parcelable. Gson fills
 * the fields from JSON. writeToParcel and the Parcel constructor must handle the fields in exactly
 * the same order, because a Parcel has no field names. Adding a field means adding it at matching
 * positions in both. isFollowed is carried as a byte, 1 or 0.
 */
package com.quadazo.pecansquarelifeapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A community member as listed on the neighbours screens. Parcelable because the detail screen
 * hands it back in an Intent extra.
 */
public class FollowingUser implements Parcelable, Serializable {

    @SerializedName("id")
    public int id;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("bio")
    public String bio;

    @SerializedName("event_details")
    public String[] event_details;

    @SerializedName("clubs_details")
    public String[] clubs_details;

    @SerializedName("phone")
    public String phone;

    @SerializedName("email")
    public String email;

    @SerializedName("address")
    public String address;

    /**
     * "user_role" makes the list show the roles instead of the follower count.
     */
    @SerializedName("settings_identifier")
    private String settings_identifier;

    @SerializedName("roles")
    private List<String> roles = new ArrayList<>();

    @SerializedName("followers")
    public int followers;

    @SerializedName("picture")
    private String picture;

    @SerializedName("is_followed")
    public boolean isFollowed;

    public FollowingUser() {
    }

    /**
     * Reads mirror writeToParcel one for one; a single misordered read shifts every later value.
     */
    protected FollowingUser(Parcel in) {
        id = in.readInt();
        firstName = in.readString();
        lastName = in.readString();
        bio = in.readString();
        // createStringArray returns null when a null array was written, so these fields can stay
        // null after unparcelling.
        event_details = in.createStringArray();
        clubs_details = in.createStringArray();
        phone = in.readString();
        email = in.readString();
        address = in.readString();
        settings_identifier = in.readString();
        // A null list written by writeStringList comes back null here, replacing the empty
        // default.
        roles = in.createStringArrayList();
        followers = in.readInt();
        picture = in.readString();
        // Any non-zero byte is true, matching the 1/0 written below.
        isFollowed = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(bio);
        dest.writeStringArray(event_details);
        dest.writeStringArray(clubs_details);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(address);
        dest.writeString(settings_identifier);
        dest.writeStringList(roles);
        dest.writeInt(followers);
        dest.writeString(picture);
        dest.writeByte((byte) (isFollowed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<FollowingUser> CREATOR = new Creator<FollowingUser>() {
        @Override
        public FollowingUser createFromParcel(Parcel in) {
            return new FollowingUser(in);
        }

        @Override
        public FollowingUser[] newArray(int size) {
            return new FollowingUser[size];
        }
    };

    public int getId() {
        return id;
    }

    /**
     * Named after the JSON-style field it returns.
     */
    public String getSettings_identifier() {
        return settings_identifier;
    }

    public List<String> getRoles() {
        return roles;
    }

    public String getPicture() {
        return picture;
    }

    public boolean getFollowed() {
        return isFollowed;
    }
}
