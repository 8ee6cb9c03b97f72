/*
 * Pairs a date string with a reserved flag, both set at construction and changeable through
 * setters; unlike the other models it has no JSON mapping and isn't Serializable.
 */
package com.quadazo.pecansquarelifeapp.model;

public class DateModel {

    private String Date;
    private boolean isReserved;

    public DateModel(String date, boolean isReserved) {
        Date = date;
        this.isReserved = isReserved;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public boolean isReserved() {
        return isReserved;
    }

    public void setReserved(boolean reserved) {
        isReserved = reserved;
    }
}
