package com.quadazo.pecansquarelifeapp.utils;

/**
 * The kind of session the app runs: a guest (passcode login) or a signed-in user.
 */
public enum User {
    /**
     * Tests set NORMAL through signIn before rebuilding the API client.
     */
    GUEST,
    NORMAL
}
