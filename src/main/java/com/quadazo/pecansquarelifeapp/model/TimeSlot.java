package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A time slot of a place's date. State is "available" or "booked"; a booked slot of this user
 * carries its reservation.
 */
public class TimeSlot implements Serializable {

    @SerializedName("time")
    private String time;

    @SerializedName("desc")
    private String desc;

    /**
     * Compared as text with "available" or "booked".
     */
    @SerializedName("state")
    private String state;

    @SerializedName("username")
    private String username;

    @SerializedName("note")
    private String note;

    /**
     * Null when the key is absent, as on available slots. Check it before reading its id or state.
     */
    @SerializedName("reservation")
    private Reservation reservation;

    public String getTime() {
        return time;
    }

    public String getDesc() {
        return desc;
    }

    public String getState() {
        return state;
    }

    public String getUsername() {
        return username;
    }

    public String getNote() {
        return note;
    }

    public Reservation getReservation() {
        return reservation;
    }
}
