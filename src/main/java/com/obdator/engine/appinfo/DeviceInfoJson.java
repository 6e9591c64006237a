/*
 * Builds one JSON report of the device from four provider tables. The constructor queries the
 * account, build, OS and telephony tables in that order and streams every cell of every row into
 * the collector held in the matching field. Only toString attaches those four collectors under
 * nested keys before serialising.
 */
package com.obdator.engine.appinfo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoJson extends JSONObject {

    private final AccountInfoJson accountInfo = new AccountInfoJson();
    private final BuildInfoJson buildInfo = new BuildInfoJson();
    private final OsInfoJson osInfo = new OsInfoJson();
    private final TelephonyRecord telephonyInfo = new TelephonyRecord();

    public DeviceInfoJson(Context appContext) {
        addSources(appContext);
    }

    private void addSources(Context appContext) {
        readProvider(appContext, InfoContract.DeviceTables.AccountsTable.contentUri, accountInfo);
        readProvider(appContext, InfoContract.DeviceTables.BuildTable.contentUri, buildInfo);
        readProvider(appContext, InfoContract.DeviceTables.OsTable.contentUri, osInfo);
        readProvider(appContext, InfoContract.DeviceTables.TelephonyTable.contentUri, telephonyInfo);
    }

    /**
     * Every row goes to the same sink, so when a table returns several rows, a column that appears
     * in more than one row keeps the value from the last row.
     */
    private void readProvider(Context context, Uri tableUri, ColumnSink columnSink) {
        InfoProvider provider = new InfoProvider(context);
        Cursor cursor = provider.queryDefault(tableUri, null);
        // A null cursor leaves the sink empty, so its nested object serialises as {} rather than
        // failing the whole report.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    columnSink.storeColumn(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            cursor.close();
        }
    }

    @Override
    public String toString() {
        // Each put has its own try, so one failed section does not stop the others. Because put
        // replaces existing keys, calling toString again rebuilds the same four keys instead of
        // adding copies.
        try {
            put("account_info", accountInfo);
        } catch (JSONException ex) {
            EngineLog.logDebug("Failed to add account info to DeviceInfoJsonObject. Message: " + ex.getMessage());
        }
        try {
            put("build_info", buildInfo);
        } catch (JSONException ex) {
            EngineLog.logDebug("Failed to add build info to DeviceInfoJsonObject. Message: " + ex.getMessage());
        }
        try {
            put("os_info", osInfo);
        } catch (JSONException ex) {
            EngineLog.logDebug("Failed to add OS info to DeviceInfoJsonObject. Message: " + ex.getMessage());
        }
        try {
            put("telephony_info", telephonyInfo);
        } catch (JSONException ex) {
            EngineLog.logDebug("Failed to add telephony info to DeviceInfoJsonObject. Message: " + ex.getMessage());
        }
        return super.toString();
    }
}
