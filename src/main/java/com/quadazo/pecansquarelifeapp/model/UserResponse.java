package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer of the login, sign-up and profile calls.
 */
public class UserResponse implements Serializable {

    /**
     * These defaults hold when a key is absent, so a bare {} reads as unsuccessful with an empty
     * message.
     */
    @SerializedName("success")
    public boolean isSuccess = false;

    @SerializedName("message")
    public String message = "";

    @SerializedName("user")
    public OUser user;
}
