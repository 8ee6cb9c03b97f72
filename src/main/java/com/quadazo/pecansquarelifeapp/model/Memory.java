/*
 * Gson model of a pinned memory. lat and lng are primitive doubles, so a memory sent without
 * coordinates reads as 0.0, 0.0 rather than null. status starts as an empty string, so getStatus
 * is non-null unless the JSON sends an explicit null.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A memory pinned at a location; status "approved" once the community sees it.
 */
public class Memory implements Serializable {

    @SerializedName("id")
    private Integer id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("lat")
    private double lat;

    @SerializedName("lng")
    private double lng;

    @SerializedName("status")
    private String status = "";

    @SerializedName("upload")
    private Upload upload;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getStatus() {
        return status;
    }

    public Upload getUpload() {
        return upload;
    }
}
