package com.quadazo.pecansquarelifeapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.GoogleMapActivity;
import com.quadazo.pecansquarelifeapp.fragment.FollowingFragment;
import com.quadazo.pecansquarelifeapp.fragment.GoogleMapFragment;
import com.quadazo.pecansquarelifeapp.fragment.ImageGalleryFragment;
import com.quadazo.pecansquarelifeapp.fragment.PAFragment;
import com.quadazo.pecansquarelifeapp.interfaces.SmartButtonClickHandler;
import com.quadazo.pecansquarelifeapp.model.SmartButtonModel;
import com.quadazo.pecansquarelifeapp.navigation.StackController;

/**
 * Opens what a smart button stands for, chosen by its "type". The screens open on the activity's
 * stack (the activity must be a StackController, as MainActivity is).
 */
public class SmartButtonEventHandler {

    private static final String TAG = "SmartButtonEventHandler";

    /**
     * The source tag of a smart button tapped in a chat thread (ChatAdapter).
     */
    public static final String TAG_SMART_BUTTON = "smart_button";

    // Smart button types.
    public static final String TAG_VIEW_CLUB_MEMBERS = "club:members";
    public static final String TAG_PLACE_CHECKIN_USERS = "place:checkin_users";
    public static final String TAG_VIEW_EVENT_MEMBERS = "event:members";
    public static final String TAG_USERS = "users";
    public static final String TAG_MAP = "map";
    public static final String TAG_AR = "ar";
    public static final String TAG_IMAGE_GALLERY = "image:gallery";
    public static final String TAG_PLACES = "places";

    /**
     * The AR button GoogleMapActivity was started for; it reads the AR radius from it.
     */
    public static SmartButtonModel.SmartButton smartButtonModel;

    private final String sourceTag;
    private final Activity activity;
    private final SmartButtonModel.SmartButton smartButton;

    /**
     * @param sourceTag    names where the button was tapped (for the log)
     * @param clickHandler the screen whose button row was tapped
     */
    public SmartButtonEventHandler(String sourceTag, Activity activity, SmartButtonModel.SmartButton smartButton, SmartButtonClickHandler clickHandler) {
        this.sourceTag = sourceTag;
        this.activity = activity;
        this.smartButton = smartButton;
    }

    /**
     * Routes the button by its type: member and user lists to FollowingFragment, map to GoogleMapFragment,
     * AR to GoogleMapActivity, image gallery to ImageGalleryFragment, places to PAFragment's
     * smart-button list. Other types do nothing.
     *
     * @param title title of the screen that opens; null takes the button's title
     */
    public void handleEvents(String title) {
        String type = smartButton.getType();
        // Only null falls back to the button's title; an empty title is kept.
        String screenTitle = title != null ? title : smartButton.getTitle();
        Log.i(TAG, sourceTag + ": smart button " + smartButton.getId() + " of type " + type);

        // Types compare ignoring case, so "Club:Members" also matches. A null type matches nothing
        // and opens nothing.
        if (TAG_VIEW_CLUB_MEMBERS.equalsIgnoreCase(type)
                || TAG_PLACE_CHECKIN_USERS.equalsIgnoreCase(type)
                || TAG_VIEW_EVENT_MEMBERS.equalsIgnoreCase(type)
                || TAG_USERS.equalsIgnoreCase(type)) {
            // The type goes along with the id so that FollowingFragment knows which member list to
            // load.
            push(FollowingFragment.newInstance(String.valueOf(smartButton.getId()), type));
        } else if (TAG_MAP.equalsIgnoreCase(type)) {
            push(GoogleMapFragment.newInstance(smartButton, activity));
        } else if (TAG_AR.equalsIgnoreCase(type)) {
            // The button is handed over through the static field rather than the intent, and the
            // field stays set after the activity opens.
            smartButtonModel = smartButton;
            activity.startActivity(new Intent(activity, GoogleMapActivity.class));
        } else if (TAG_IMAGE_GALLERY.equalsIgnoreCase(type)) {
            push(ImageGalleryFragment.newInstance(smartButton.getImages(), screenTitle));
        } else if (TAG_PLACES.equalsIgnoreCase(type)) {
            // The first argument is always the R.string.parks_amp_amenities text, whatever the
            // button is.
            push(PAFragment.newInstance(activity.getString(R.string.parks_amp_amenities), true, String.valueOf(smartButton.getId()), screenTitle));
        }
    }

    /**
     * Throws ClassCastException when the activity is not a StackController.
     */
    private void push(Fragment fragment) {
        ((StackController) activity).pushFragment(fragment);
    }
}
