package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Gson model of a place, amenity or club. Serializable because places travel in Intents and are
 * held by Event.
 */
public class OPA implements Serializable {

    @SerializedName("id")
    public Integer id;

    @SerializedName("name")
    public String name;

    /**
     * "club:details", "retail:details" or a place type.
     */
    @SerializedName("type")
    public String type;

    /**
     * Boxed, so null when absent. EyeViewActivity skips a place unless both coordinates are set.
     */
    @SerializedName("latitude")
    public Double latitude;

    @SerializedName("longitude")
    public Double longitude;

    /**
     * Starts false, but an explicit null from the server replaces it, so getOpenNow can return
     * null.
     */
    @SerializedName("is_open_now")
    public Boolean isOpenNow = false;

    /**
     * Features such as "map", "ar", "ar_on_page" and "opening".
     */
    @SerializedName("ui_features")
    public List<String> ui_features = new ArrayList<>();

    /**
     * The lists start empty, so a missing key gives an empty list rather than null.
     */
    @SerializedName("resources")
    public ArrayList<Resource> resources = new ArrayList<>();

    @SerializedName("events")
    public List<Event> events = new ArrayList<>();

    @SerializedName("filter_ids")
    public List<Integer> filter_ids = new ArrayList<>();

    @SerializedName("services")
    public List<PAService> services = new ArrayList<>();

    /**
     * Reservable dates with their time slots.
     */
    @SerializedName("reservations")
    public List<ReservationModel> reservations = new ArrayList<>();

    /**
     * Set by the app: the section the place was listed under ("Clubs", "Parks & Amenities", ...).
     */
    public transient String isFromWhich;

    /**
     * Set by the app from the raw "open_periods" object (CommonUtils.getOpenCloseMap).
     */
    public transient HashMap<String, String> closeTimeHashMap;

    public Boolean getOpenNow() {
        return isOpenNow;
    }

    public List<String> getUi_features() {
        return ui_features;
    }

    public List<Integer> getFilterIds() {
        return filter_ids;
    }

    public List<PAService> getServices() {
        return services;
    }

    public List<ReservationModel> getReservations() {
        return reservations;
    }

    /**
     * isFromWhich and closeTimeHashMap are transient: Gson skips them and Java serialization drops
     * them, so after passing through an Intent they are null and must be set again.
     */
    public void setIsFromWhich(String isFromWhich) {
        this.isFromWhich = isFromWhich;
    }
}
