package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An image of a place or event: the full file and a smaller preview.
 */
public class Resource implements Serializable {

    @SerializedName("file")
    public String file;

    /**
     * The smaller image. Either field is null when its key is absent.
     */
    @SerializedName("preview")
    public String preview;
}
