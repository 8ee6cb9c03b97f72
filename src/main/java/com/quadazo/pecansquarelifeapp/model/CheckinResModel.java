/*
 * Holds a check-in reply parsed by Gson from the html_content and ui_title keys; getMessage
 * returns the HTML content, since no separate message key is mapped.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CheckinResModel implements Serializable  {

    @SerializedName("html_content")
    @Expose
     String html_content;

    @SerializedName("ui_title")
    @Expose
    String title;

    public String getMessage() {
        return html_content;
    }

    public String getTitle() {
        return title;
    }


}
