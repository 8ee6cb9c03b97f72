package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Only holds the nested IDNameModel; it has no fields of its own.
 */
public class PendingCheckinsResModel implements Serializable {

    /**
     * An id and name pair, such as a filter chip.
     */
    public static class IDNameModel implements Serializable {

        /**
         * A primitive, so it is 0 when the key is absent.
         */
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;
    }
}
