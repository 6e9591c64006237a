/*
 * Serves device facts as SQLite cursors from four tables in provider.db: OS facts, accounts, build
 * constants and telephony. Every table query runs under one static lock. It first deletes the
 * table's rows, then refills them with freshly gathered values, then runs the caller's query on
 * the same database handle. The projection limits which columns are gathered, and a null
 * projection gathers every column. All tables share one lazily created ProviderDb, whose database
 * is opened once through DbHelper. A change of schema version drops and recreates every table,
 * which loses nothing lasting because each query rebuilds its rows.
 */
package com.obdator.engine.appinfo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Patterns;

import com.obdator.engine.device.ConnectivityInfo;
import com.obdator.engine.device.CpuInfo;
import com.obdator.engine.urlcheck.Logger;

import java.util.regex.Pattern;

final class ProviderDb {

    /**
     * Read and written only inside synchronized blocks on lock, here and in finalize.
     */
    private static ProviderDb m_instance = null;
    /**
     * One monitor guards creation of the instance and every table query, so only one
     * delete-refill-query sequence runs at a time. populate calls getInstance while already
     * holding lock; Java monitors are reentrant, so this nesting does not block.
     */
    private final static Object lock = new Object();

    /**
     * Writable when possible, otherwise the read-only handle from openDatabase.
     */
    private SQLiteDatabase m_db;
    private final DbHelper m_dbhelper;

    /**
     * Only the nested table classes call this. The first caller's context is the one kept by
     * DbHelper, and later contexts are ignored for the database.
     */
    private static ProviderDb getInstance(Context context) {

        synchronized (lock) {
            if (m_instance == null) {
                m_instance = new ProviderDb(context);
            }

            return m_instance;
        }
    }

    private ProviderDb(Context context) {

        // Version 5 is compared with the version stored in the file. A lower stored version makes
        // DbHelper.onUpgrade drop and recreate every table. A null factory means default cursors.
        m_dbhelper = new DbHelper(context, "provider.db", null, 5);
        // The database is opened here, so onCreate or onUpgrade runs during construction when the
        // file is new or older.
        openDatabase();
    }

    @Override
    protected void finalize() {

        // Closes the handle and clears the singleton so a later getInstance builds a new instance.
        // If close throws, super.finalize is skipped and only a warning is logged.
        try {
            m_db.close();
            m_db = null;
            m_instance = null;
            super.finalize();
        } catch (Throwable ex) {
            Logger.logWarning("Error in m_db.close()");
        }
    }

    private void openDatabase() {

        try {
            // getWritableDatabase can throw SQLiteException, for example when the file cannot be
            // written. In that case a read-only handle is used instead.
            m_db = m_dbhelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            m_db = m_dbhelper.getReadableDatabase();
        }
    }

    // A null projection requests every column.
    private static boolean isRequested(final String[] projection, final String colArg) {

        boolean req = true;

        if (null != projection) {
            req = false;

            // Matching is exact and case-sensitive. For example, projection {"model","brand"}
            // asked about "board" gives false, and an empty array requests nothing.
            for (final String col : projection) {
                if (colArg.equals(col)) {
                    req = true;
                    break;
                }
            }
        }

        return req;
    }

    /**
     * Holds a single-row snapshot of DeviceInfo values and a few platform facts.
     */
    static final class OsTable {

        private static void createTable(SQLiteDatabase db) {

            final StringBuilder sb = new StringBuilder();

            // Text columns hold strings and JSON strings. Integer columns are NOT NULL DEFAULT 0,
            // so numeric columns left out of a row read 0, and booleans are stored as 1 or 0.
            sb.append("create table if not exists deviceos ("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append("deviceid" + " text, ");
            sb.append("devicename" + " text, ");
            sb.append("locale" + " text, ");
            sb.append("apilevel" + " text, ");
            sb.append("androidversion" + " text, ");
            sb.append("osversion" + " text, ");
            sb.append("sdcardstate" + " text, ");
            sb.append("serialno" + " text, ");
            sb.append("versionstr" + " text, ");
            sb.append("macaddr" + " text, ");
            sb.append("inetaddr" + " text, ");
            sb.append("wifissid" + " text, ");
            sb.append("wifibssid" + " text, ");
            sb.append("wifisecurity" + " text, ");
            sb.append("connstatus" + " text, ");
            sb.append("geolocation" + " text, ");
            sb.append("cpuinfo" + " text, ");
            sb.append("installedpkgcount" + "  integer not null default 0, ");
            sb.append("runningpkgcount" + "  integer not null default 0, ");
            sb.append("memavailkb" + "  integer not null default 0, ");
            sb.append("memtotalkb" + "  integer not null default 0, ");
            sb.append("datadiravail" + "  integer not null default 0, ");
            sb.append("datadirtotal" + "  integer not null default 0, ");
            sb.append("extstorageavail" + "  integer not null default 0, ");
            sb.append("extstoragetotal" + "  integer not null default 0, ");
            sb.append("wificonnected" + "  integer not null default 0, ");
            sb.append("wifirssi" + "  integer not null default 0, ");
            sb.append("hwkbdpresent" + "  integer not null default 0, ");
            sb.append("tballpresent" + "  integer not null default 0, ");
            sb.append("emulator" + "  integer not null default 0, ");
            sb.append("debuggable" + "  integer not null default 0, ");
            sb.append("rooted" + "  integer not null default 0 ");
            sb.append(");");

            db.execSQL(sb.toString());
        }

        private static void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS deviceos");
        }

        private static void populate(Context context, final String[] projection) {

            // Callers must already hold lock, as query does, so no other query clears the table in
            // between.
            final SQLiteDatabase db = ProviderDb.getInstance(context).m_db;

            // Every existing row is removed, so after the insert the table holds only the new
            // snapshot.
            db.delete("deviceos", null, null);

            final DeviceInfo deviceInfo = DeviceInfo.getInstance();
            final ContentValues row = new ContentValues();

            if (isRequested(projection, "deviceid")) {
                row.put("deviceid",
                        deviceInfo.getDeviceId(context));
            }
            if (isRequested(projection, "devicename")) {
                row.put("devicename",
                        deviceInfo.getModel());
            }
            if (isRequested(projection, "locale")) {
                row.put("locale",
                        context.getResources().getConfiguration().locale.toString());
            }
            if (isRequested(projection, "apilevel")) {
                // apilevel is a text column, so SQLite's text affinity stores an int such as 23 as
                // "23".
                row.put("apilevel",
                        deviceInfo.getApiLevel());
            }
            if (isRequested(projection, "androidversion")) {
                row.put("androidversion",
                        deviceInfo.getOsVersion());
            }
            if (isRequested(projection, "osversion")) {
                row.put("osversion",
                        deviceInfo.getKernelVersion());
            }
            if (isRequested(projection, "sdcardstate")) {
                row.put("sdcardstate",
                        Environment.getExternalStorageState());
            }
            if (isRequested(projection, "serialno")) {
                row.put("serialno",
                        deviceInfo.getSerialNumber());
            }
            if (isRequested(projection, "versionstr")) {
                row.put("versionstr",
                        deviceInfo.getAndroidCodename());
            }
            if (isRequested(projection, "macaddr")) {
                row.put("macaddr",
                        deviceInfo.getMacAddress(context));
            }
            if (isRequested(projection, "inetaddr")) {
                // Stored as the JSON array string built by DeviceInfo.getIpAddresses.
                row.put("inetaddr",
                        deviceInfo.getIpAddresses());
            }
            if (isRequested(projection, "wifissid")) {
                row.put("wifissid",
                        deviceInfo.getWifiSsid(context));
            }
            if (isRequested(projection, "wifibssid")) {
                row.put("wifibssid",
                        deviceInfo.getWifiBssid(context));
            }
            if (isRequested(projection, "wifisecurity")) {
                row.put("wifisecurity",
                        deviceInfo.getWifiSecurity(context));
            }
            if (isRequested(projection, "connstatus")) {
                // Another JSON string, here produced by ConnectivityInfo for the given context.
                row.put("connstatus",
                        ConnectivityInfo.getInstance().toJson(context));
            }
            if (isRequested(projection, "geolocation")) {
                row.put("geolocation",
                        deviceInfo.getLocation(context));
            }
            if (isRequested(projection, "cpuinfo")) {
                row.put("cpuinfo",
                        CpuInfo.getCpuInfo());
            }
            if (isRequested(projection, "installedpkgcount")) {
                row.put("installedpkgcount",
                        deviceInfo.getInstalledPackageCount(context));
            }
            if (isRequested(projection, "runningpkgcount")) {
                row.put("runningpkgcount",
                        deviceInfo.getRunningPackageCount(context));
            }
            // One getMemoryInfo call fills both memory columns when either is requested. The extra
            // column is simply not returned when the projection leaves it out.
            if (isRequested(projection, "memavailkb")
                    || isRequested(projection, "memtotalkb")) {
                final DeviceInfo.MemoryInfo mem = deviceInfo.getMemoryInfo();
                row.put("memavailkb", mem.getAvailableKb());
                row.put("memtotalkb", mem.getTotalKb());
            }
            if (isRequested(projection, "datadiravail")) {
                // Storage columns hold bytes, unlike the memory columns, which hold kilobytes.
                row.put("datadiravail",
                        deviceInfo.getDataAvailableBytes());
            }
            if (isRequested(projection, "datadirtotal")) {
                row.put("datadirtotal",
                        deviceInfo.getDataTotalBytes());
            }
            if (isRequested(projection, "extstorageavail")) {
                row.put("extstorageavail",
                        deviceInfo.getExternalAvailableBytes());
            }
            if (isRequested(projection, "extstoragetotal")) {
                row.put("extstoragetotal",
                        deviceInfo.getExternalTotalBytes());
            }
            if (isRequested(projection, "wificonnected")) {
                // 1 only when the Wi-Fi network is connected.
                row.put("wificonnected",
                        deviceInfo.isNetworkConnected(context) ? 1 : 0);
            }
            if (isRequested(projection, "wifirssi")) {
                row.put("wifirssi",
                        deviceInfo.getWifiRssi(context));
            }
            if (isRequested(projection, "hwkbdpresent")) {
                row.put("hwkbdpresent",
                        deviceInfo.hasKeyboard(context) ? 1 : 0);
            }
            if (isRequested(projection, "tballpresent")) {
                row.put("tballpresent",
                        deviceInfo.hasTrackball(context) ? 1 : 0);
            }
            if (isRequested(projection, "emulator")) {
                row.put("emulator",
                        deviceInfo.isRunningOnEmulator() ? 1 : 0);
            }
            if (isRequested(projection, "debuggable")) {
                row.put("debuggable",
                        deviceInfo.isAppDebuggable(context) ? 1 : 0);
            }
            if (isRequested(projection, "rooted")) {
                row.put("rooted",
                        deviceInfo.isDeviceRooted() ? 1 : 0);
            }

            // Columns not put take their defaults: null for text and 0 for integer columns.
            db.insert("deviceos", null, row);
        }

        /**
         * The caller's selection, arguments and sort order pass straight to SQLite, with no
         * grouping.
         */
        public static Cursor query(Context context, final String[] projection,
                                   final String selection, final String[] selectionArgs,
                                   final String sortOrder) {

            synchronized (lock) {
                // Refilling happens first, so the query always reads values gathered during this
                // call.
                populate(context, projection);

                final SQLiteDatabase db = ProviderDb.getInstance(context).m_db;

                final Cursor cursor = db.query("deviceos", projection, selection,
                        selectionArgs, null, null, sortOrder);
                // getCount makes the cursor run its query now, while the lock is held, rather than
                // on the caller's first read.
                cursor.getCount();
                return cursor;
            }
        }
    }

    /**
     * Holds one row per account visible through AccountManager. With no accounts, the table is
     * left empty.
     */
    static final class AccountsTable {

        private static void createTable(SQLiteDatabase db) {

            final StringBuilder sb = new StringBuilder();

            sb.append("create table if not exists deviceaccts ("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append("name" + " text, ");
            sb.append("email" + " text, ");
            sb.append("type" + " text ");
            sb.append(");");

            db.execSQL(sb.toString());
        }

        private static void populate(Context context, final String[] projection) {

            final SQLiteDatabase db = ProviderDb.getInstance(context).m_db;

            db.delete("deviceaccts", null, null);

            final ContentValues row = new ContentValues();
            // EMAIL_ADDRESS is the platform's built-in email pattern.
            final Pattern emailExpr = Patterns.EMAIL_ADDRESS;

            final AccountManager acctMgr = AccountManager.get(context);
            final Account[] accts = acctMgr.getAccounts();

            for (Account acct : accts) {
                // One ContentValues is reused across accounts. Clearing it keeps one account's
                // values out of the next row.
                row.clear();

                if (isRequested(projection, "name")) {
                    row.put("name", acct.name);
                }
                if (isRequested(projection, "type")) {
                    row.put("type", acct.type);
                }
                if (isRequested(projection, "email")) {
                    if (emailExpr.matcher(acct.name).matches()) {
                        row.put("email", acct.name);
                    }
                }

                // One insert per account, so the row count equals the account count.
                db.insert("deviceaccts", null, row);
            }
        }

        private static void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS deviceaccts");
        }

        public static Cursor query(Context context, final String[] projection,
                                   final String selection, final String[] selectionArgs,
                                   final String sortOrder) {

            synchronized (lock) {
                populate(context, projection);

                final SQLiteDatabase db = ProviderDb.getInstance(context).m_db;

                final Cursor cursor = db.query("deviceaccts", projection, selection,
                        selectionArgs, null, null, sortOrder);
                cursor.getCount();
                return cursor;
            }
        }
    }

    /**
     * Holds one row of android.os.Build constants.
     */
    static final class BuildTable {

        private static void createTable(SQLiteDatabase db) {

            final StringBuilder sb = new StringBuilder();

            sb.append("create table if not exists devicebuild ("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append("board" + " text, ");
            sb.append("bootloader" + " text, ");
            sb.append("brand" + " text, ");
            sb.append("device" + " text, ");
            sb.append("display" + " text, ");
            sb.append("hardware" + " text, ");
            sb.append("id" + " text, ");
            sb.append("manufacturer" + " text, ");
            sb.append("model" + " text, ");
            sb.append("product" + " text ");
            sb.append(");");

            db.execSQL(sb.toString());
        }

        /**
         * Takes the database directly because the Build constants need no Context.
         */
        private static void populate(SQLiteDatabase db, final String[] projection) {

            // Old rows are cleared so the table keeps just the single new row.
            db.delete("devicebuild", null, null);

            final ContentValues row = new ContentValues();

            if (isRequested(projection, "board")) {
                row.put("board", android.os.Build.BOARD);
            }
            if (isRequested(projection, "bootloader")) {
                row.put("bootloader", android.os.Build.BOOTLOADER);
            }
            if (isRequested(projection, "brand")) {
                row.put("brand", android.os.Build.BRAND);
            }
            if (isRequested(projection, "device")) {
                row.put("device", android.os.Build.DEVICE);
            }
            if (isRequested(projection, "display")) {
                row.put("display", android.os.Build.DISPLAY);
            }
            if (isRequested(projection, "hardware")) {
                row.put("hardware", android.os.Build.HARDWARE);
            }
            if (isRequested(projection, "id")) {
                row.put("id", android.os.Build.ID);
            }
            if (isRequested(projection, "manufacturer")) {
                row.put("manufacturer", android.os.Build.MANUFACTURER);
            }
            if (isRequested(projection, "model")) {
                row.put("model", android.os.Build.MODEL);
            }
            if (isRequested(projection, "product")) {
                row.put("product", android.os.Build.PRODUCT);
            }

            db.insert("devicebuild", null, row);
        }

        private static void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS devicebuild");
        }

        public static Cursor query(Context context, final String[] projection,
                                   final String selection, final String[] selectionArgs,
                                   final String sortOrder) {

            synchronized (lock) {
                // The database is fetched first and then passed to populate, unlike the other
                // tables, which look it up inside populate.
                final SQLiteDatabase db = ProviderDb.getInstance(context).m_db;

                populate(db, projection);

                final Cursor cursor = db.query("devicebuild", projection, selection,
                        selectionArgs, null, null, sortOrder);
                cursor.getCount();
                return cursor;
            }
        }
    }

    /**
     * Holds one row of values read through TelephonyInfo.
     */
    static final class TelephonyTable {

        private static void createTable(SQLiteDatabase db) {

            final StringBuilder sb = new StringBuilder();
            sb.append("create table if not exists devicetelephony ("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append("enabled" + "  integer not null default 0, ");
            sb.append("simpresent" + "  integer not null default 0, ");
            sb.append("phonenumber" + " text, ");
            sb.append("countrycode" + " text, ");
            sb.append("gsmenabled" + "  integer not null default 0, ");
            sb.append("phonetype" + " text, ");
            sb.append("simserialno" + " text, ");
            sb.append("callstate" + " text, ");
            // This deviceid is filled from TelephonyInfo, separately from the deviceos column of
            // the same name, which comes from DeviceInfo.
            sb.append("deviceid" + " text, ");
            sb.append("deviceswversion" + " text, ");
            sb.append("nwoperatorname" + " text, ");
            sb.append("nwtype" + " text ");
            sb.append(");");

            db.execSQL(sb.toString());
        }

        private static void populate(Context context, final String[] projection) {

            final SQLiteDatabase db = ProviderDb.getInstance(context).m_db;

            // Clearing first leaves exactly one telephony row after the insert.
            db.delete("devicetelephony", null, null);

            final TelephonyInfo info = TelephonyInfo.getInstance();
            final ContentValues row = new ContentValues();

            // Boolean checks are stored as 1 or 0 in integer columns that default to 0.
            if (isRequested(projection, "enabled")) {
                row.put("enabled",
                        info.isTelephonyDevice(context)
                                ? 1 : 0);
            }

            if (isRequested(projection, "simpresent")) {
                row.put("simpresent",
                        info.isSimPresent(context)
                                ? 1 : 0);
            }

            if (isRequested(projection, "phonenumber")) {
                row.put("phonenumber",
                        info.getPhoneNumber(context));
            }

            if (isRequested(projection, "countrycode")) {
                row.put("countrycode",
                        info.getCountryCode(context));
            }

            if (isRequested(projection, "gsmenabled")) {
                row.put("gsmenabled",
                        info.isGsmPhone(context)
                                ? 1 : 0);
            }

            if (isRequested(projection, "phonetype")) {
                row.put("phonetype",
                        info.getPhoneTypeName(context));
            }

            if (isRequested(projection, "simserialno")) {
                row.put("simserialno",
                        info.getSimSerialNumber(context));
            }

            if (isRequested(projection, "callstate")) {
                row.put("callstate",
                        info.getCallStateName(context));
            }

            if (isRequested(projection, "deviceid")) {
                row.put("deviceid",
                        info.getDeviceId(context));
            }

            if (isRequested(projection, "deviceswversion")) {
                row.put("deviceswversion",
                        info.getDeviceSoftwareVersion(context));
            }

            if (isRequested(projection, "nwoperatorname")) {
                row.put("nwoperatorname",
                        info.getNetworkOperatorName(context));
            }

            if (isRequested(projection, "nwtype")) {
                row.put("nwtype",
                        info.getNetworkTypeName(context));
            }

            // Columns outside the projection keep their defaults: 0 for the integer columns and
            // null for the text columns.
            db.insert("devicetelephony", null, row);
        }

        private static void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS devicetelephony");
        }

        public static Cursor query(Context context, final String[] projection,
                                   final String selection, final String[] selectionArgs,
                                   final String sortOrder) {

            synchronized (lock) {
                populate(context, projection);

                final SQLiteDatabase db = ProviderDb.getInstance(context).m_db;

                final Cursor cursor = db.query("devicetelephony", projection, selection,
                        selectionArgs, null, null, sortOrder);
                cursor.getCount();
                return cursor;
            }
        }
    }

    /**
     * Opens provider.db and builds or rebuilds the four tables when the stored schema version
     * differs from the requested one.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                        int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each statement uses "if not exists", and the tables do not refer to one another, so
            // their order does not matter.
            AccountsTable.createTable(db);
            BuildTable.createTable(db);
            OsTable.createTable(db);
            TelephonyTable.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every table is dropped whatever the old version was, and nothing is migrated. This
            // is acceptable because every query refills its table before reading it.
            AccountsTable.dropTable(db);
            BuildTable.dropTable(db);
            OsTable.dropTable(db);
            TelephonyTable.dropTable(db);
            onCreate(db);
        }
    }

}
