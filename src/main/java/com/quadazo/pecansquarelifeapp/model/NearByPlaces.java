/*
 * Gson response that maps the JSON "places" array into a list of OPA, empty when absent, plus a
 * success flag.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Places within the asked radius of a position.
 */
public class NearByPlaces implements Serializable {

    @SerializedName("success")
    private boolean success;

    @SerializedName("places")
    private List<OPA> list = new ArrayList<>();

    public boolean getSuccess() {
        return success;
    }

    public List<OPA> getList() {
        return list;
    }
}
