/*
 * Keeps a list of name and phone entries, each a JSON object with "id", "name" and "phone", in a
 * private app file holding one JSON array. The list is read lazily: every public accessor calls
 * ensureLoaded, so the file is parsed on first use. After that, all reads and changes work on two
 * parallel in-memory lists that stay index-aligned. Methods that change entries write the whole
 * array back with save. Phone numbers are normalised through PhoneNumbers on add and update, and
 * lookups use PhoneNumbers.numbersMatch, so differently formatted copies of a number count as the
 * same entry.
 */
package com.obdator.security.sme;

import android.content.Context;

import com.obdator.security.logging.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneList {
    /**
     * Position i here and position i in ids describe the same entry, so every add or remove must
     * touch both lists at the same index.
     */
    private ArrayList<JSONObject> entries;
    private ArrayList<Integer> ids;
    /**
     * Starts above the highest id seen while loading, and is bumped on each addEntry call,
     * including calls that end up updating an existing entry.
     */
    private int nextId = 1;
    protected String fileName = "";

    public PhoneList(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Rebuilds both lists from the file, keeping any items that parse and skipping corrupt ones. A
     * missing file leaves both lists empty.
     */
    private synchronized void load(Context c) {
        if (fileName != null) {
            entries = new ArrayList<JSONObject>();
            ids = new ArrayList<Integer>();
            try {
                byte[] buffer;
                try (FileInputStream fis = c.openFileInput(fileName)) {
                    // available() is taken as the whole file size, so the entire array is read in
                    // one call.
                    int size = fis.available();
                    buffer = new byte[size];
                    fis.read(buffer);
                }

                String jsonString = new String(buffer);
                try {
                    JSONArray list = new JSONArray(jsonString);
                    for (int i = 0; i < list.length(); i++) {
                        try {
                            JSONObject item = list.getJSONObject(i);
                            int id = item.getInt("id");
                            // Example: items with ids 3 then 3. The first raises nextId to 4 and
                            // stores 3. The second finds 3 already present, so it is stored as 4
                            // and nextId becomes 5. Only the ids list gets the new number; the
                            // JSON object keeps its original "id".
                            if (id >= nextId) {
                                nextId = id + 1;
                            }
                            if (ids.indexOf(id) >= 0) {
                                id = nextId++;
                            }
                            entries.add(item);
                            ids.add(id);
                        } catch (JSONException e) {
                            Logger.error("WebrootSecurity","Corrupt item found in phone number array", e);
                        }
                    }
                    Logger.debug("WebrootSecurity","Loaded ("+list.length()+" items)");
                } catch (JSONException e) {
                    Logger.error("WebrootSecurity","Corrupt phone number array found", e);
                }
            } catch (FileNotFoundException e) {
                // no biggie. Just means there's no list saved yet.
            } catch (IOException e) {
                Logger.error("WebrootSecurity","IOException loading phone number list", e);
            }
        }
    }

    /**
     * entries stays null until the first load, which is why every public accessor routes through
     * here.
     */
    private void ensureLoaded(Context c) {
        if (entries == null) {
            load(c);
        }
    }

    /**
     * Writes the in-memory entries, so something must already have loaded them. The text is built
     * by joining each object's JSON form with commas inside brackets. MODE_PRIVATE replaces the
     * previous file contents. Returns false if the write fails.
     */
    synchronized public boolean save(Context c) {
        String buffer = "[";
        for (int i = 0; i < entries.size(); i++) {
            buffer += entries.get(i).toString();
            if (i < entries.size() - 1) {
                buffer += ",";
            }
        }
        buffer += "]";

        try {
            try (FileOutputStream fos = c.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                fos.write(buffer.getBytes());
            }
            Logger.debug("WebrootSecurity","Saved");
            return true;
        } catch (FileNotFoundException e) {
                Logger.error("WebrootSecurity","FileNotFoundException writing phone list", e);
        } catch (IOException e) {
                Logger.error("WebrootSecurity","IOException writing phone list", e);
        }
        return false;
    }

    synchronized public void clear(Context c) {
        ensureLoaded(c);
        entries.clear();
        ids.clear();
        save(c);
    }

    synchronized public int count(Context c) {
        ensureLoaded(c);
        return entries.size();
    }

    synchronized public int getId(Context c, int index) {
        ensureLoaded(c);
        return ids.get(index);
    }

    synchronized public String getName(Context c, int index) {
        String result  = null;
        ensureLoaded(c);
        try {
            result = entries.get(index).getString("name");
        } catch (JSONException e) {
            Logger.error("WebrootSecurity","Could not get name for phone list entry", e);
        }
        return result;
    }

    synchronized public String getPhone(Context c, int index) {
        String result  = null;
        ensureLoaded(c);
        try {
            result = entries.get(index).getString("phone");
        } catch (JSONException e) {
            Logger.error("WebrootSecurity","Could not get phone number for phone list entry", e);
        }
        return result;
    }

    synchronized public void addEntry(Context c, String name, String phone) {
        ensureLoaded(c);
        // A number that is not valid as given is retried with a leading '+', so a number typed
        // without its plus sign can still be recognised. If neither form is valid, the phone text
        // is stored unchanged.
        boolean isUSPhone = PhoneNumbers.isValidPhoneNumber(c, phone);
        String phoneWithCountry = phone;
        if (!isUSPhone) {
            phoneWithCountry = "+"+phone;   //retry with a leading '+'
            isUSPhone = PhoneNumbers.isValidPhoneNumber(c, phoneWithCountry);
        }
        if (isUSPhone) { //if recognized as a phone number, format it
            phone = PhoneNumbers.formatNumber(phoneWithCountry, PhoneNumbers.getRegion(c));
        }

        int nextId = this.nextId++;
        // If a matching number already exists, that entry is updated in place instead of being
        // duplicated.
        int index = this.findIndexByPhone(c, phone);
        if (index < 0) {
            JSONObject item = new JSONObject();
            try {
                item.put("id", nextId);
                item.put("name", name);
                item.put("phone", phone);
            } catch (JSONException e) {
                Logger.error("WebrootSecurity","adding phone list entry failed", e);
                return;
            }
            entries.add(item);
            ids.add(nextId);
            save(c);
        }
        else {
            // The entry already exists here, so updateEntry never reaches its add-instead branch
            // from this call.
            this.updateEntry(c, ids.get(index), name, phone);
            save(c);
        }
    }

    /**
     * Changes the entry in memory only; callers other than addEntry must call save to persist it.
     * Unlike addEntry, there is no retry with a '+' prefix here.
     */
    synchronized public void updateEntry(Context c, int id, String name, String phone) {
        ensureLoaded(c);
        //if not a recognized phone number, leave unchanged
        if (PhoneNumbers.isValidPhoneNumber(c, phone)) {
            //else, convert to formatted number
            phone = PhoneNumbers.formatNumber(phone, PhoneNumbers.getRegion(c));
        }
        int index = this.indexOfId(c, id);
        if (index >= 0) {
            try {
                entries.get(index).put("id", id);
                entries.get(index).put("name", name);
                entries.get(index).put("phone", phone);
            } catch (JSONException e) {
                Logger.error("WebrootSecurity","Exception updating phone list entry",e);
            }
        }
        else {
            // edge case. If we're trying to update a non-existant record, add instead.
            this.addEntry(c, name, phone);
        }
    }

    synchronized public void removeById(Context c, int id) {
        ensureLoaded(c);
        int index = this.indexOfId(c, id);
        if (index >= 0) {
            entries.remove(index);
            // ids.remove gets a primitive int, so it removes by position, keeping ids aligned with
            // entries rather than searching for a value.
            ids.remove(index);
            save(c);
        }
    }

    synchronized public void removeByPhone(Context c, String phone) {
        ensureLoaded(c);
        int index = this.findIndexByPhone(c, phone);
        if (index >= 0) {
            entries.remove(index);
            ids.remove(index);
            save(c);
        }
    }

    synchronized public int indexOfId(Context c, int id) {
        ensureLoaded(c);
        // id is boxed to an Integer, so indexOf compares by value and returns -1 when the id is
        // absent.
        return ids.indexOf(id);
    }

    synchronized public int findIndexByPhone(Context c, String phone) {
        ensureLoaded(c);
        Logger.debug("WebrootSecurity","Looking for: "+phone);
        try {
            // Returns the first matching entry. An entry without a "phone" key throws, and that
            // ends the whole search with -1.
            for (int i = 0; i < entries.size(); i++) {
                String entryPhone = (String) entries.get(i).get("phone");
                if (PhoneNumbers.numbersMatch(entryPhone, phone)) {
                    return i;
                }
            }
        } catch (JSONException e) {
            return -1;
        }
        return -1;
    }

    synchronized public int findIndexByEmail(Context c, String email) {
        ensureLoaded(c);
        Logger.debug("WebrootSecurity","Looking for email: "+email);
        try {
            // Email addresses are stored in the "phone" field. Any '+' is stripped from the stored
            // value and the comparison ignores case, so a stored "+ABC" matches "abc".
            for (int i = 0; i < entries.size(); i++) {
                String entryPhone = (String) entries.get(i).get("phone");
                if (entryPhone.contains("+")) {
                    entryPhone = entryPhone.replace("+", "");
                }
                if (entryPhone.toUpperCase().equals(email.toUpperCase())) {
                    return i;
                }
            }
        } catch (JSONException e) {
            return -1;
        }
        return -1;
    }
}
