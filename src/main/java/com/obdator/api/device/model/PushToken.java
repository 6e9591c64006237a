package com.obdator.api.device.model;

import com.google.gson.annotations.SerializedName;

/**
 * The device's push token, with the machine id it belongs to.
 */
public class PushToken {
    @SerializedName("token")
    private String token;
    @SerializedName("mid1")
    private String mid1;

    public void setToken(String token) {
        this.token = token;
    }

    public void setMid1(String mid1) {
        this.mid1 = mid1;
    }
}
