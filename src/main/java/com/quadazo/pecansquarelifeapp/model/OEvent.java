package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Short form of an event in EventResponse's "data" list.
 */
public class OEvent implements Serializable {

    /**
     * Boxed fields: both stay null when the server omits them.
     */
    @SerializedName("id")
    public Integer id;

    @SerializedName("name")
    public String name;
}
