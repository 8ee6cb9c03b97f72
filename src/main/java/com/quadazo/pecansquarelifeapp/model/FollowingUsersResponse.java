/*
 * Holds followed users from the users key with a separate total count. The class does not tie
 * total to the list size. Message and success default to empty and false.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class FollowingUsersResponse  implements Serializable {

    @SerializedName("message")
    public String message="";

    @SerializedName("success")
    public boolean isSuccess =false;

    @SerializedName("total")
    public int total;

    @SerializedName("users")
    public ArrayList<FollowingUser> users = new ArrayList<>();

}
