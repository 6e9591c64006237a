/*
 * Declares the provider's authority, the content URI, MIME type and matcher id for each table, and
 * builds column-name arrays by reading the public constant fields of column interfaces through
 * reflection. InfoProvider registers each CONTENT_PATH with its URI_ID in a UriMatcher and
 * switches on URI_ID in query and getType, so each id must stay a distinct compile-time constant.
 * Every array is computed once, when its enclosing class is initialized.
 */
package com.obdator.engine.appinfo;

import android.content.ContentResolver;
import android.net.Uri;

import com.obdator.engine.urlcheck.Logger;

import java.lang.reflect.Field;

/**
 * Defines schema rows in {@link InfoProvider}.
 */
public final class InfoContract {

    private static final Uri baseUri = Uri.parse("content://" + InfoContract.AUTHORITY);
    public static final String AUTHORITY = "com.obdator.engine.infoprovider";


    /**
     * Returns one entry per public field of klass, including fields inherited from
     * superinterfaces, each read as a static value and converted with toString; the order follows
     * Class.getFields, which is unspecified. A field that cannot be read, or that holds null, is
     * logged and leaves its slot null, so callers may see null entries. For the interfaces as
     * shown, which declare no fields, the result is an empty array.
     */
    private static String[] getColumnNames(Class klass) {
        Field[] columns = klass.getFields();
        String[] names = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            try {
                names[i] = columns[i].get(null).toString();
            } catch (Exception e) {
                Logger.logError("Error thrown: ", e);
            }
        }
        return names;
    }

    public static final class AppInfoTable {
        public static final class InstalledAppsTable {
            static final String CONTENT_PATH = "appinfo/installedapps";
            public static final Uri contentUri = Uri.withAppendedPath(baseUri, CONTENT_PATH);
            static final int URI_ID = 1001;
            /**
             * CURSOR_DIR_BASE_TYPE is "vnd.android.cursor.dir"; with slashes turned to dots,
             * "appinfo/installedapps" ends the type as "...infoprovider.appinfo.installedapps".
             */
            public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.webroot.engine.infoprovider." + CONTENT_PATH.replace('/', '.');
            public static final String contentItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.webroot.engine.infoprovider." + CONTENT_PATH.replace('/', '.');
        }

        protected interface InstalledAppsColumns {
        }

        public static final class RunningAppsTable {
            static final String CONTENT_PATH = "appinfo/runningapps";
            public static final Uri contentUri = Uri.withAppendedPath(baseUri, CONTENT_PATH);
            static final int URI_ID = 1101;
            public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.webroot.engine.infoprovider." + CONTENT_PATH.replace('/', '.');
            public static final String contentItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.webroot.engine.infoprovider." + CONTENT_PATH.replace('/', '.');
        }

        protected interface RunningAppsColumns {
        }

        public interface AppInfoTypes {
        }

        protected interface AppInfoTypeColumns extends AppInfoBaseColumns {
        }

        protected interface AppInfoBaseColumns {
        }

        public static final String[] appInfoColumns = getColumnNames(AppInfoTypes.class);
        public static final String[] appInfoBaseColumns = getColumnNames(AppInfoBaseColumns.class);
        /**
         * Because getFields includes inherited fields, this array also holds every column of
         * AppInfoBaseColumns.
         */
        public static final String[] appInfoTypeColumns = getColumnNames(AppInfoTypeColumns.class);
        public static final String[] appInfoExtraColumns = getColumnNames(InstalledAppsColumns.class);
        public static final String[] appInfoAllColumns = getColumnNames(RunningAppsColumns.class);
    }

    public static final class DeviceTables {
        public static final class TelephonyTable {
            static final String CONTENT_PATH = "device/telephony";
            public static final Uri contentUri = Uri.withAppendedPath(baseUri, CONTENT_PATH);
            static final int URI_ID = 2004;
            public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.webroot.engine.infoprovider." + CONTENT_PATH.replace('/', '.');

            /**
             * Unlike the app-info tables, each device table carries its own column array, filled
             * when that table class is first initialized.
             */
            public static final String[] columns = getColumnNames(TelephonyColumns.class);
        }

        public interface TelephonyColumns {
        }

        public static final class AccountsTable {
            static final String CONTENT_PATH = "device/accounts";
            public static final Uri contentUri = Uri.withAppendedPath(baseUri, CONTENT_PATH);
            static final int URI_ID = 2001;
            public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.webroot.engine.infoprovider." + CONTENT_PATH.replace('/', '.');

            public static final String[] columns = getColumnNames(AccountsColumns.class);
        }

        public interface AccountsColumns {
        }

        public static final class BuildTable {
            static final String CONTENT_PATH = "device/build";
            public static final Uri contentUri = Uri.withAppendedPath(baseUri, CONTENT_PATH);
            static final int URI_ID = 2002;
            public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.webroot.engine.infoprovider." + CONTENT_PATH.replace('/', '.');

            public static final String[] columns = getColumnNames(BuildColumns.class);
        }

        public interface BuildColumns {
        }

        public static final class OsTable {
            static final String CONTENT_PATH = "device/os";
            public static final Uri contentUri = Uri.withAppendedPath(baseUri, CONTENT_PATH);
            static final int URI_ID = 2003;
            public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.webroot.engine.infoprovider." + CONTENT_PATH.replace('/', '.');

            public static final String[] columns = getColumnNames(OsColumns.class);
        }

        public interface OsColumns {
        }
    }
}
