/*
 * Gson model of the nearby check-in places response: a success flag and a list of places. The list
 * starts empty when "places" is absent. Each entry's id and distance are primitives and become 0
 * when missing.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Places near the user where a check-in is possible.
 */
public class CheckinNearyByPlacesModel implements Serializable {

    @SerializedName("success")
    private boolean success;

    @SerializedName("places")
    private ArrayList<placesList> places = new ArrayList<>();

    public boolean getSuccess() {
        return success;
    }

    public ArrayList<placesList> getPlaces() {
        return places;
    }

    public static class placesList implements Serializable {

        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        @SerializedName("address")
        public String address;

        /**
         * Distance from the user, in miles.
         */
        @SerializedName("distance")
        public double distance;
    }
}
