package com.obdator.api.dto;

import com.google.gson.annotations.SerializedName;

/**
 * A sample request from the request service: for the APK with this sha1, "apkmetadata" or the
 * name of an entry to upload, optionally a byte range of it.
 */
public class ReqItem {
    @SerializedName("sha1")
    private String sha1;
    @SerializedName("req")
    private String req;
    @SerializedName("req_id")
    private String reqId;
    @SerializedName("part")
    private Integer part;
    @SerializedName("start")
    private Integer start;
    @SerializedName("end")
    private Integer end;

    public String getSha1() {
        return sha1;
    }

    public String getReq() {
        return req;
    }

    public String getReqId() {
        return reqId;
    }

    public Integer getPart() {
        return part;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getEnd() {
        return end;
    }
}
