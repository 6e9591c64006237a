/*
 * Gson data model for the result returned for one hash, with each field bound to its JSON key by
 * @SerializedName. Kind and Verdict are nested enums whose own TypeAdapters read and write their
 * string codes. Only sha1, spyId and determination have getters; Gson fills the other fields by
 * reflection, and they are otherwise seen only through equals, hashCode and toString. Equality and
 * hashing cover all sixteen fields.
 */
package com.obdator.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public class Determination {

    @SerializedName("sha1")
    private String sha1 = null;

    /**
     * The annotation makes Gson use KindAdapter wherever a Kind appears, so values travel as the
     * lowercase codes such as "apk" rather than as constant names.
     */
    @JsonAdapter(Kind.KindAdapter.class)
    public enum Kind {
        APK("apk"),

        DEX("dex"),

        RES("res"),

        LIB("lib"),

        IMG("img");

        private String value;

        Kind(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        /**
         * Linear scan with an exact, case-sensitive match: "apk" gives APK, while "APK", an
         * unknown code or null gives null instead of throwing.
         */
        public static Kind fromValue(String value) {
            for (Kind b : Kind.values()) {
                if (String.valueOf(b.value).equals(value)) {
                    return b;
                }
            }
            return null;
        }

        public static class KindAdapter extends TypeAdapter<Kind> {
            @Override
            public void write(final JsonWriter jsonWriter, final Kind enumeration) throws IOException {
                // Writes the code string, so APK is written as "apk".
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public Kind read(final JsonReader jsonReader) throws IOException {
                // An unrecognised code is read as a null Kind rather than failing the whole parse.
                String value =  jsonReader.nextString();
                return Kind.fromValue(String.valueOf(value));
            }
        }
    }

    @SerializedName("kind")
    private Kind kind = null;

    @SerializedName("spyid")
    private Integer spyId = null;

    @SerializedName("spycategory")
    private String spyCategory = null;

    /**
     * Verdict codes are single uppercase letters identical to the constant names, and they are
     * mapped through VerdictAdapter the same way as Kind.
     */
    @JsonAdapter(Verdict.VerdictAdapter.class)
    public enum Verdict {
        G("G"),

        B("B"),

        P("P"),

        U("U");

        private String value;

        Verdict(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        /**
         * Matching is case-sensitive, so "g" yields null rather than G.
         */
        public static Verdict fromValue(String value) {
            for (Verdict b : Verdict.values()) {
                if (String.valueOf(b.value).equals(value)) {
                    return b;
                }
            }
            return null;
        }

        public static class VerdictAdapter extends TypeAdapter<Verdict> {
            @Override
            public void write(final JsonWriter jsonWriter, final Verdict enumeration) throws IOException {
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public Verdict read(final JsonReader jsonReader) throws IOException {
                String value =  jsonReader.nextString();
                return Verdict.fromValue(String.valueOf(value));
            }
        }
    }

    @SerializedName("determination")
    private Verdict determination = null;

    @SerializedName("detdate")
    private Integer detDate = null;

    @SerializedName("firstseen")
    private Integer firstSeen = null;

    @SerializedName("ttl")
    private Integer ttl = null;

    @SerializedName("ttlchecktime")
    private Integer ttlCheckTime = null;

    @SerializedName("mlscore")
    private Integer mlScore = null;

    @SerializedName("vtscore")
    private Integer vtScore = null;

    /**
     * The only numeric field held as Double; all the others are Integer, so fractional JSON values
     * would fail to parse there.
     */
    @SerializedName("score")
    private Double score = null;

    @SerializedName("scoring")
    private Scoring scoring = null;

    @SerializedName("reqs")
    private List<String> reqs = null;

    @SerializedName("hitcount")
    private Integer hitCount = null;

    @SerializedName("lastseen")
    private Integer lastSeen = null;

    /**
     * Get sha1
     * @return sha1
     **/
    public String getSha1() {
        return sha1;
    }

    /**
     * Get spyId
     * @return spyId
     **/
    public Integer getSpyId() {
        return spyId;
    }

    /**
     * Get determination
     * @return determination
     **/
    public Verdict getDetermination() {
        return determination;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // The exact-class check means an instance of a subclass is never equal to a Determination.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Determination other = (Determination) o;
        return Objects.equals(this.sha1, other.sha1) &&
                Objects.equals(this.kind, other.kind) &&
                Objects.equals(this.spyId, other.spyId) &&
                Objects.equals(this.spyCategory, other.spyCategory) &&
                Objects.equals(this.determination, other.determination) &&
                Objects.equals(this.detDate, other.detDate) &&
                Objects.equals(this.firstSeen, other.firstSeen) &&
                Objects.equals(this.ttl, other.ttl) &&
                Objects.equals(this.ttlCheckTime, other.ttlCheckTime) &&
                Objects.equals(this.mlScore, other.mlScore) &&
                Objects.equals(this.vtScore, other.vtScore) &&
                Objects.equals(this.score, other.score) &&
                Objects.equals(this.scoring, other.scoring) &&
                Objects.equals(this.reqs, other.reqs) &&
                Objects.equals(this.hitCount, other.hitCount) &&
                Objects.equals(this.lastSeen, other.lastSeen);
    }

    @Override
    public int hashCode() {
        // Hashes the same sixteen fields that equals compares, which keeps equal objects at equal
        // hash codes.
        return Objects.hash(sha1, kind, spyId, spyCategory, determination, detDate, firstSeen, ttl, ttlCheckTime, mlScore, vtScore, score, scoring, reqs, hitCount, lastSeen);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20Determination {\n");

        sb.append("    sha1: ").append(formatValue(sha1)).append("\n");
        sb.append("    kind: ").append(formatValue(kind)).append("\n");
        // Labels use the JSON key names rather than the Java field names.
        sb.append("    spyid: ").append(formatValue(spyId)).append("\n");
        sb.append("    spycategory: ").append(formatValue(spyCategory)).append("\n");
        sb.append("    determination: ").append(formatValue(determination)).append("\n");
        sb.append("    detdate: ").append(formatValue(detDate)).append("\n");
        sb.append("    firstseen: ").append(formatValue(firstSeen)).append("\n");
        sb.append("    ttl: ").append(formatValue(ttl)).append("\n");
        sb.append("    ttlchecktime: ").append(formatValue(ttlCheckTime)).append("\n");
        sb.append("    mlscore: ").append(formatValue(mlScore)).append("\n");
        sb.append("    vtscore: ").append(formatValue(vtScore)).append("\n");
        sb.append("    score: ").append(formatValue(score)).append("\n");
        sb.append("    scoring: ").append(formatValue(scoring)).append("\n");
        sb.append("    reqs: ").append(formatValue(reqs)).append("\n");
        sb.append("    hitcount: ").append(formatValue(hitCount)).append("\n");
        sb.append("    lastseen: ").append(formatValue(lastSeen)).append("\n");
        sb.append("}");
        return sb.toString();
    }


    /**
     * Returns "null" for missing values and indents every line after the first of a nested value's
     * text by four spaces, so the multi-line output of a Scoring lines up inside this block.
     */
    private String formatValue(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

}
