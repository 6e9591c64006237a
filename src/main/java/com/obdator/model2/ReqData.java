package com.obdator.model2;

import com.google.gson.annotations.SerializedName;

/**
 * An upload for a sample request: the request, the APK's sha1, the part number and the data as
 * Base64 in filedata.
 */
public class ReqData {
    @SerializedName("req")
    private String req;
    @SerializedName("req_id")
    private String reqId;
    @SerializedName("sha1")
    private String sha1;
    @SerializedName("part")
    private Integer part;
    @SerializedName("filedata")
    private String filedata;

    public void setReq(String req) {
        this.req = req;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public void setPart(Integer part) {
        this.part = part;
    }

    public void setFiledata(String filedata) {
        this.filedata = filedata;
    }
}
