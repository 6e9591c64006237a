package com.obdator.engine.appinfo;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contains the data and metadata for a single file.
 */
public final class SerializedFile {
    @SerializedName("name")
    private final String name;

    /**
     * A default Gson writes this as a JSON array of numbers, not Base64; getDataBase64 is a
     * separate path.
     */
    @SerializedName("data")
    private final byte[] data;

    @SerializedName("checksum")
    private String checksum;

    /**
     * Sets the file data.
     *
     * @param name Name of the file without pathname information.
     * @param data Raw file data.
     */
    SerializedFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
        // No checksum until setChecksum is called.
        checksum = null;
    }

    void setChecksum(String checksumMD5) {
        checksum = checksumMD5;
    }

    /**
     * Retrieves the raw file data.
     *
     * @return Raw file data bytes.
     */
    public byte[] getData() {
        // Returns the stored array itself, so changes by the caller alter this file's data.
        return data;
    }

    /**
     * Retrieves the Base64-encoded file data.
     *
     * @return Base64-encoded file data.
     */
    public String getDataBase64() {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Retrieves the checksum of the file data.
     *
     * @return Checksum string.
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * Converts a list of {@link SerializedFile} objects to a JSON-formatted
     * string.
     *
     * @param fileList A list of {@link SerializedFile} objects.
     * @return A JSON-formatted string of names and Base64-encoded data.
     */
    public static String toJsonList(List<SerializedFile> fileList) {
        // Null gives an empty string, which fromJsonList turns back into an empty list.
        return fileList == null? ""
                : new Gson().toJson(
                fileList.toArray(new SerializedFile[fileList.size()])
        );
    }

    /**
     * Converts a JSON-formatted string of names and Base64-encoded data to a list of
     * {@link SerializedFile} objects.
     *
     * @param fileJson A JSON-formatted string of names and Base64-encoded data.
     * @return A list of {@link SerializedFile} objects.
     */
    public static List<SerializedFile> fromJsonList(String fileJson) {
        // The non-empty result comes from Arrays.asList, so it is fixed-size: add and remove
        // throw.
        return fileJson == null || fileJson.length() <= 0? new ArrayList<SerializedFile>()
                : Arrays.asList(
                new Gson().fromJson(fileJson, SerializedFile[].class)
        );
    }
}
