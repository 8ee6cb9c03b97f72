package com.quadazo.pecansquarelifeapp.utils;

/**
 * Holds the fields of the push message (or of the intent that opened the app from one) until
 * MainActivity opens the screen they point to.
 */
public class DataManager {

    private static DataManager instance;

    private String category;
    private String arn;
    private String itemType;
    private String url;

    private DataManager() {
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The target of the message, "<type>:<id>", for example "event:12".
     */
    public String getArn() {
        return arn;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Clears all four fields together, so the same message is not acted on a second time.
     */
    public void clearValues() {
        category = null;
        arn = null;
        itemType = null;
        url = null;
    }
}
