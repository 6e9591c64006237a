package com.obdator.api.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The sha1s of the installed APKs, asking which of them the service wants samples of.
 */
public class ReqsRequest {
    @SerializedName("hashes")
    private List<String> hashes;

    public void setHashes(List<String> hashes) {
        this.hashes = hashes;
    }
}
