/*
 * Generic Gson-parsed server reply; message defaults to empty and success to false when the JSON
 * omits them.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommonResponse  implements Serializable {

    @SerializedName("message")
    public String message="";

    @SerializedName("success")
    public boolean isSuccess =false;





}
