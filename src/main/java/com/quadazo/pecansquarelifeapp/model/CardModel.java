/*
 * Serves only as a holder for the nested cards type. cards is a serializable Gson model whose
 * number, expiry and name fields map to JSON keys of the same names.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CardModel implements Serializable {

    /**
     * A payment card as entered by the user.
     */
    public static class cards implements Serializable {

        @SerializedName("number")
        public String number;

        @SerializedName("expiry")
        public String expiry;

        @SerializedName("name")
        public String name;
    }
}
