package com.obdator.engine.appinfo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.obdator.engine.appinfo.InfoContract.AppInfoTable;
import com.obdator.engine.appinfo.InfoContract.DeviceTables;

/**
 * A {@link ContentProvider} used to provide application and device data to the
 * local app.
 */
public final class InfoProvider extends ContentProvider {
    /**
     * Maps provider URIs to the URI_ID codes below; unmatched URIs give NO_MATCH.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(InfoContract.AUTHORITY, AppInfoTable.InstalledAppsTable.CONTENT_PATH,
                AppInfoTable.InstalledAppsTable.URI_ID);
        uriMatcher.addURI(InfoContract.AUTHORITY, AppInfoTable.RunningAppsTable.CONTENT_PATH,
                AppInfoTable.RunningAppsTable.URI_ID);
        uriMatcher.addURI(InfoContract.AUTHORITY, DeviceTables.AccountsTable.CONTENT_PATH,
                DeviceTables.AccountsTable.URI_ID);
        uriMatcher.addURI(InfoContract.AUTHORITY, DeviceTables.BuildTable.CONTENT_PATH,
                DeviceTables.BuildTable.URI_ID);
        uriMatcher.addURI(InfoContract.AUTHORITY, DeviceTables.OsTable.CONTENT_PATH,
                DeviceTables.OsTable.URI_ID);
        uriMatcher.addURI(InfoContract.AUTHORITY, DeviceTables.TelephonyTable.CONTENT_PATH,
                DeviceTables.TelephonyTable.URI_ID);
    }

    /**
     * Creates a new InfoProvider object attached to the application context.
     *
     * @param appContext Application context object.
     */
    public InfoProvider(Context appContext) {
        if(appContext == null) throw new IllegalArgumentException("Context parameter cannot be null");
        // attachInfo supplies getContext(), with no ProviderInfo. The application context is used
        // so the provider does not hold on to an Activity.
        attachInfo(appContext.getApplicationContext(), null);
    }

    /**
     * Queries the {@link ContentProvider} with a URI and projection to return
     * a cursor on all rows.
     *
     * @param uri        URI for the specific provider table.
     * @param projection List of columns to fill the cursor with.
     * @return Cursor containing rows from the given URI.
     */
    public Cursor queryDefault(Uri uri, String[] projection) {
        // No selection, arguments or sort order: all rows in the store's default order.
        return query(uri, projection, null, null, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        Context context = getContext();


        // An unmatched URI falls through and returns null rather than throwing.
        switch (uriMatcher.match(uri)) {
            // common app info
            case AppInfoTable.InstalledAppsTable.URI_ID:
                result = AppInfoStore.queryInstalled(context, projection, selection, selectionArgs, sortOrder);
                break;
            case AppInfoTable.RunningAppsTable.URI_ID:
                result = AppInfoStore.queryRunning(context, projection, selection, selectionArgs, sortOrder);
                break;

            // device info
            case DeviceTables.AccountsTable.URI_ID:
                result = ProviderDb.AccountsTable.query(context, projection, selection, selectionArgs, sortOrder);
                break;
            case DeviceTables.BuildTable.URI_ID:
                result = ProviderDb.BuildTable.query(context, projection, selection, selectionArgs, sortOrder);
                break;
            case DeviceTables.OsTable.URI_ID:
                result = ProviderDb.OsTable.query(context, projection, selection, selectionArgs, sortOrder);
                break;
            case DeviceTables.TelephonyTable.URI_ID:
                result = ProviderDb.TelephonyTable.query(context, projection, selection, selectionArgs, sortOrder);
                break;

        }
        return result;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here; each store is queried on demand.
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Read-only provider: delete, insert and update change nothing and report zero rows or
        // null.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        //"type" is a MIME-style string pattern which is returned to the client based on the Uri they attempted to retrieve
        String uriType = null;
        // Unknown URIs return null. Every case returns the directory type, not the item type.
        switch (uriMatcher.match(uri)) {


            // common app info
            case AppInfoTable.InstalledAppsTable.URI_ID:
                uriType = AppInfoTable.InstalledAppsTable.contentType;
                break;
            case AppInfoTable.RunningAppsTable.URI_ID:
                uriType = AppInfoTable.RunningAppsTable.contentType;
                break;

            // device info
            case DeviceTables.AccountsTable.URI_ID:
                uriType = DeviceTables.AccountsTable.contentType;
                break;
            case DeviceTables.BuildTable.URI_ID:
                uriType = DeviceTables.BuildTable.contentType;
                break;
            case DeviceTables.OsTable.URI_ID:
                uriType = DeviceTables.OsTable.contentType;
                break;
            case DeviceTables.TelephonyTable.URI_ID:
                uriType = DeviceTables.TelephonyTable.contentType;
                break;

        }


        return uriType;
    }
}
