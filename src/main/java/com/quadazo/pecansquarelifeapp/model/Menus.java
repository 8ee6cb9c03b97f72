/*
 * Gson model of one menu entry. id, name and itemType have setters, so code can fill or change
 * them after parsing. strId can only be read. showOnMap is primitive and parses as false when
 * missing.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One custom menu entry: "item_type" tells what it opens ("Place", ...), "str_id" names fixed
 * entries such as "my_feed".
 */
public class Menus implements Serializable {

    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    @SerializedName("item_type")
    private String itemType;

    @SerializedName("str_id")
    private String strId;

    @SerializedName("show_on_map")
    private boolean showOnMap;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getStrId() {
        return strId;
    }
}
