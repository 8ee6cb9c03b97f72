package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A ticket kind of an event.
 */
public class TicketSetting implements Serializable {

    /**
     * Boxed, so it is null when the key is absent.
     */
    @SerializedName("id")
    public Integer id;

    @SerializedName("name")
    public String name;
}
