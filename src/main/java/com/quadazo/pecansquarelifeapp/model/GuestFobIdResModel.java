/*
 * Parses a reply listing guest fob ids as strings under fob_ids, plus message and success; fobIds
 * starts empty, while message stays null if absent.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class GuestFobIdResModel  implements Serializable {

    @SerializedName("message")
    @Expose
    public String message;

    @SerializedName("fob_ids")
    public ArrayList<String> fobIds= new ArrayList<>();

    @SerializedName("success")
    @Expose
    public boolean success;

}
