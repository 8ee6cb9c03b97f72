/*
 * Gson response holding a success flag and the memories list, which starts empty when "memories"
 * is absent.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MemoryModel implements Serializable {

    @SerializedName("success")
    private boolean success;

    @SerializedName("memories")
    private ArrayList<Memory> memories = new ArrayList<>();

    public boolean getSuccess() {
        return success;
    }

    public ArrayList<Memory> getMemories() {
        return memories;
    }
}
