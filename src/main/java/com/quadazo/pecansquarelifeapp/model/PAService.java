package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A bookable service of a place: duration in minutes, amount in cents as text.
 */
public class PAService implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    /**
     * Minutes; 0 when the key is absent.
     */
    @SerializedName("duration")
    private int duration;

    /**
     * Cents as text, for example "1500" for 15.00. Parse it before doing arithmetic.
     */
    @SerializedName("amount")
    private String amount;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDuration() {
        return duration;
    }

    public String getAmount() {
        return amount;
    }
}
