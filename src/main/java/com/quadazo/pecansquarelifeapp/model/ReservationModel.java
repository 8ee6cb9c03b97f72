/*
 * Read-only Gson model that pairs one date string with the TimeSlot entries of that date.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One reservable date of a place with its time slots.
 */
public class ReservationModel implements Serializable {

    @SerializedName("date")
    private String date;

    /**
     * Starts as an empty list, so getTimeSlots gives an empty list instead of null when time_slots
     * is omitted.
     */
    @SerializedName("time_slots")
    private List<TimeSlot> timeSlots = new ArrayList<>();

    public String getDate() {
        return date;
    }

    public List<TimeSlot> getTimeSlots() {
        return timeSlots;
    }
}
