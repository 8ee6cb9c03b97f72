/*
 * Wraps a reply whose data key holds a list of OEvent items; here success arrives as an int
 * defaulting to 0, not a boolean.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventResponse  implements Serializable {

    @SerializedName("message")
    public String message = "";

    @SerializedName("success")
    public int isSuccess = 0;
    @SerializedName("data")
    public List<OEvent> events = new ArrayList<>();
}
