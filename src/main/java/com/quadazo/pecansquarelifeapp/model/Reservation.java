/*
 * Read-only Gson model of a reservation's id, state and cancel flag. The fields are private and
 * exposed through getters only.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's reservation: state "pending" or "approved".
 */
public class Reservation implements Serializable {

    @SerializedName("id")
    private Integer id;

    @SerializedName("state")
    private String state;

    /**
     * A primitive, so an absent is_cancelable key reads as false.
     */
    @SerializedName("is_cancelable")
    private boolean isCancelable;

    public Integer getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public boolean isCancelable() {
        return isCancelable;
    }
}
