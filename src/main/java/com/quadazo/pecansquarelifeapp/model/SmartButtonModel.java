package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The smart buttons of a screen. SmartButton and ImageGallery are inner (non-static) classes,
 * built in code as new SmartButtonModel().new SmartButton().
 */
public class SmartButtonModel implements Serializable {

    @SerializedName("success")
    private boolean success;

    /**
     * The list is empty, not null, when the key is absent.
     */
    @SerializedName("smart_buttons")
    private List<SmartButton> smartButtons = new ArrayList<>();

    public List<SmartButton> getSmartButtons() {
        return smartButtons;
    }

    /**
     * One button: "type" picks what SmartButtonEventHandler does with it, "action" is the
     * sub-action (e.g. "location:share"), "item_id" the place/event/club it points at.
     */
    public class SmartButton implements Serializable {

        @SerializedName("id")
        private Integer id;

        @SerializedName("title")
        private String title;

        @SerializedName("type")
        private String type;

        @SerializedName("action")
        private String action;

        /**
         * Boxed, so it is null when the key is absent. Check it before unboxing to int.
         */
        @SerializedName("item_id")
        private Integer itemId;

        @SerializedName("url")
        private String url;

        /**
         * Search radius of map/AR buttons.
         */
        @SerializedName("radius")
        private double radius;

        @SerializedName("images")
        private List<ImageGallery> images = new ArrayList<>();

        public Integer getId() {
            return id;
        }

        /**
         * Only id, title and type have setters, for buttons built in code.
         */
        public void setId(Integer id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getAction() {
            return action;
        }

        public Integer getItemId() {
            return itemId;
        }

        public String getUrl() {
            return url;
        }

        public double getRadius() {
            return radius;
        }

        public List<ImageGallery> getImages() {
            return images;
        }
    }

    /**
     * One image of an image-gallery button: thumbnail for the grid, url for the full image.
     */
    public class ImageGallery implements Serializable {

        /**
         * The thumbnail fills the grid; url opens the full image. Either is null when its key is
         * absent.
         */
        @SerializedName("thumbnail_url")
        private String thumbnail_url;

        @SerializedName("url")
        private String url;

        public String getThumbnail_url() {
            return thumbnail_url;
        }

        public String getUrl() {
            return url;
        }
    }
}
