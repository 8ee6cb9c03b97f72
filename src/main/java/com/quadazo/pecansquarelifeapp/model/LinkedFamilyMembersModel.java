/*
 * Gson model of the linked family members response: a success flag and a users list, which starts
 * empty when "users" is missing. Each entry has a primitive id, which becomes 0 when absent, plus
 * name and picture strings.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Family members linked to the user, who can be checked in with them.
 */
public class LinkedFamilyMembersModel implements Serializable {

    @SerializedName("success")
    private boolean success;

    @SerializedName("users")
    private ArrayList<UsersList> usersList = new ArrayList<>();

    public boolean getSuccess() {
        return success;
    }

    public ArrayList<UsersList> getUsersList() {
        return usersList;
    }

    public static class UsersList implements Serializable {

        @SerializedName("id")
        public int id;

        @SerializedName("first_name")
        public String firstName;

        @SerializedName("last_name")
        public String lastName;

        @SerializedName("picture")
        public String picture;
    }
}
