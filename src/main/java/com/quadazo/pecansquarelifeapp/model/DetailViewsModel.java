/*
 * Serializable id-and-name pair, defaulting to 0 and an empty string.
 */
package com.quadazo.pecansquarelifeapp.model;

import java.io.Serializable;

public class DetailViewsModel implements Serializable {
    public int id=0;
    public String name="";

}
