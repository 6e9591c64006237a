/*
 * Gson model for the "scoring" object inside Determination, holding two string lists under the
 * keys "pos" and "neg". It has no accessors, so after parsing it is seen only through equals,
 * hashCode and toString.
 */
package com.obdator.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class Scoring {

    @SerializedName("pos")
    private List<String> pos = null;

    @SerializedName("neg")
    private List<String> neg = null;

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Scoring other = (Scoring) o;
        return Objects.equals(this.pos, other.pos) &&
                Objects.equals(this.neg, other.neg);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pos, neg);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20Scoring {\n");

        sb.append("    pos: ").append(formatValue(pos)).append("\n");
        sb.append("    neg: ").append(formatValue(neg)).append("\n");
        sb.append("}");
        return sb.toString();
    }


    /**
     * Returns "null" for an absent list; otherwise it indents continuation lines by four spaces.
     */
    private String formatValue(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

}
