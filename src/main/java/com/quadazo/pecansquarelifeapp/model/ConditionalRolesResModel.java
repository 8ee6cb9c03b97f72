/*
 * Gson model of the conditional roles response: a success flag and the user's roles list, which
 * starts empty when the key is missing. fobId and expiresAt are kept as the strings the server
 * sends.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The user's community passes (conditional roles), each with its fob id.
 */
public class ConditionalRolesResModel implements Serializable {

    @SerializedName("success")
    private boolean success;

    @SerializedName("conditional_roles")
    private ArrayList<ConditionalRolesData> rolesList = new ArrayList<>();

    public boolean getSuccess() {
        return success;
    }

    public ArrayList<ConditionalRolesData> getRolesList() {
        return rolesList;
    }

    public static class ConditionalRolesData implements Serializable {

        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        @SerializedName("fob_id")
        public String fobId;

        @SerializedName("expires_at")
        public String expiresAt;
    }
}
