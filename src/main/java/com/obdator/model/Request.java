/*
 * Gson request model that carries SHA1 strings under "SHA1s" and HashSetInfo entries under
 * "hashsets". sha1s starts as an empty list and has no setter, while hashSets stays null until
 * setHashSets is called.
 */
package com.obdator.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Request {


    @SerializedName("SHA1s")
    private List<String> sha1s = new ArrayList<>();

    @SerializedName("hashsets")
    private List<HashSetInfo> hashSets = null;

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up
     * here.
     */
    public void setHashSets(List<HashSetInfo> hashSets) {
        this.hashSets = hashSets;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Request other = (Request) o;
        return Objects.equals(this.sha1s, other.sha1s) &&
                Objects.equals(this.hashSets, other.hashSets);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sha1s, hashSets);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20Request {\n");

        sb.append("    shA1s: ").append(formatValue(sha1s)).append("\n");
        sb.append("    hashsets: ").append(formatValue(hashSets))
                .append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Null prints as "null"; nested multi-line text such as HashSetInfo output gets four extra
     * spaces of indent.
     */
    private String formatValue(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }


}
