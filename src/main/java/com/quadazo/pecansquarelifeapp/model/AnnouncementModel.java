package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An announcement with an optional button; "target_arn" is "event:ID", "place:ID", "club:ID" or
 * empty (opens the user requests).
 */
public class AnnouncementModel implements Serializable {

    /**
     * Boxed, so it stays null when the server leaves it out.
     */
    @SerializedName("id")
    private Integer id;

    @SerializedName("title")
    private String title;

    @SerializedName("text")
    private String text;

    @SerializedName("btn_text")
    private String btnText;

    /**
     * Null when the key is absent, which is not the same as the empty value described above.
     */
    @SerializedName("target_arn")
    private String targetArn;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getBtnText() {
        return btnText;
    }

    public String getTargetArn() {
        return targetArn;
    }
}
