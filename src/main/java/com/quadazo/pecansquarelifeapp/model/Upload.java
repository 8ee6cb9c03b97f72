package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An uploaded picture of a memory or a chat message: full url and preview url.
 */
public class Upload implements Serializable {

    @SerializedName("url")
    private String url;

    /**
     * The JSON key is preview_url; the Java field and its getter are spelled previewurl.
     */
    @SerializedName("preview_url")
    private String previewurl;

    public String getUrl() {
        return url;
    }

    public String getPreviewurl() {
        return previewurl;
    }
}
