/*
 * Mutable Gson model holding the sha1, md5 and sha256 strings for one item, each bound to its JSON
 * key. Request carries a list of these under "hashsets". Equality and hashing use all three
 * strings, and toString prints them one per line.
 */
package com.obdator.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class HashSetInfo {
    @SerializedName("sha1")
    private String sha1 = null;
    @SerializedName("md5")
    private String md5 = null;
    @SerializedName("sha256")
    private String sha256 = null;


    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }



    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match is required, so subclasses never compare equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HashSetInfo hashsetsInner = (HashSetInfo) o;
        return Objects.equals(this.sha1, hashsetsInner.sha1) &&
                Objects.equals(this.md5, hashsetsInner.md5) &&
                Objects.equals(this.sha256, hashsetsInner.sha256);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sha1, md5, sha256);
    }



    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20HashSet {\n");

        sb.append("    sha1: ").append(formatValue(sha1)).append("\n");
        sb.append("    md5: ").append(formatValue(md5)).append("\n");
        sb.append("    sha256: ").append(formatValue(sha256)).append("\n");
        sb.append("}");
        return sb.toString();
    }


    /**
     * Null prints as "null", and any multi-line value is indented to sit inside the block.
     */
    private String formatValue(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }


}
