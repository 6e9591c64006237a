package com.obdator.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A mobile definition: spy id, threat name and category value.
 */
public class MobileDefinition {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("categoryId")
    private int categoryId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCategoryId() {
        return categoryId;
    }
}
