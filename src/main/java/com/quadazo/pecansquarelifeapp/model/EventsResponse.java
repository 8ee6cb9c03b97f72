/*
 * Carries an events listing: Event objects under events plus id/name filter entries under filters,
 * both starting as empty lists, so a reply missing either key still gives a list.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class EventsResponse  implements Serializable {
    @SerializedName("message")
    public String message="";

    @SerializedName("success")
    public boolean isSuccess =false;

    @SerializedName("events")
    public ArrayList<Event> events = new ArrayList<>();
    @Expose
    @SerializedName("filters")
    public ArrayList<PendingCheckinsResModel.IDNameModel> filters = new ArrayList<>();


}
