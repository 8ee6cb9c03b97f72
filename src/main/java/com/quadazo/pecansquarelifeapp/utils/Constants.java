package com.quadazo.pecansquarelifeapp.utils;

import com.quadazo.pecansquarelifeapp.BuildConfig;

/**
 * App-wide values. user is set by the login screens and read to tell a guest from a signed-in
 * user.
 */
public class Constants {

    /**
     * Static and in memory only, so it is null again in a new process until a login screen sets
     * it.
     */
    public static User user;

    public static final String VERSION = BuildConfig.VERSION_NAME;

    /**
     * Shown on the settings screen when the build date cannot be formatted.
     */
    public static final String RELEASAEDATE = "";
}
