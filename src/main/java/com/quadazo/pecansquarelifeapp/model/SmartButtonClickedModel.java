package com.quadazo.pecansquarelifeapp.model;

/**
 * A smart button the user opened, kept so PAFragment can go back through them.
 */
public class SmartButtonClickedModel {

    /**
     * Has no Gson names and is not Serializable, so it is built with plain field writes.
     */
    public int smartButtonId;

    public String smartButtonName;
}
