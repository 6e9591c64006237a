package com.obdator.engine.appinfo;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

import com.obdator.engine.device.ContextGuard;
import com.obdator.engine.device.CpuInfo;
import com.obdator.engine.device.DigestUtil;
import com.obdator.engine.device.PathUtil;

/**
 * ******************************************************************************<br/>
 * <b>Class:</b> AppInfoStore<br/>
 * <b>Description:</b> An archive database to store SHA256 and signature information for each app.
 * ******************************************************************************
 */
public final class AppInfoStore {

	private static final Object					   LOCK = new Object( );
	private static       AppInfoStore			 instance;

	private final AppInfoDbHelper	   dbHelper;
	private       SQLiteDatabase	  database;


	private AppInfoStore(Context context) {
		dbHelper = new AppInfoDbHelper(context, "appinfo.db", null, 16);
		openDatabase(context);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		try {
			this.database.close( );
			this.database = null;
			instance = null;
		}
		catch (Throwable e) {}
		super.finalize( );
	}

	private void openDatabase(Context context) {
		try {
			database = dbHelper.getWritableDatabase( );
		}
		catch (SQLiteException e) {
			try {
				database = dbHelper.getReadableDatabase( );
			}
			catch (SQLiteException ex) {
				context.getDatabasePath("appinfo.db")
				       .delete( );
				try {
					database = dbHelper.getWritableDatabase( );
				}
				catch (SQLiteException exx) {
					database = dbHelper.getReadableDatabase( );
				}
			}
		}
	}


	private static AppInfoStore getInstance(Context context) {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new AppInfoStore(context);
			}
			return instance;
		}
	}

	@SuppressWarnings("unused")
	private static void log(String msg) {
	}

	/**
	 * @param context
	 * @param packageName
	 * @param filePath
	 * @return the manifest of the package
	 */
	public static String getManifest(Context context, String packageName, String filePath) {
		return ManifestExtractor.extractManifest(context, packageName, filePath);
	}

	/**
	 * Loads the signatures of the installed package; falls back to reading them from the file.
	 *
	 * @param context
	 * @param packageName
	 * @param filePath
	 * @return the signatures, or null
	 */
	public static ArrayList<SerializedFile> findAppInfo(Context context, String packageName, String filePath) {
		ArrayList<SerializedFile> signatures = null;
		if (PathUtil.isNotBlank(packageName)) {
			signatures = SignatureReader.loadInstalledSignatures(context, packageName);
		}
		if (signatures == null && PathUtil.isNotBlank(filePath)) {
			signatures = SignatureReader.loadSignatures(filePath);
		}
		return signatures;
	}

	/**
	 * A heuristic to determine whether an application should be trusted.
	 *
	 * @param context
	 * @param packageName
	 * @return true if the app is trusted
	 */
	public static boolean isTrusted(Context context, String packageName) {
		return PackageUtils.hasArchivePackage(context, packageName);
	}

	/**
	 * Selects all installed applications, builds and caches their appinfo entries and returns the data in a cursor.
	 *
	 * @param context
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param orderBy
	 * @return
	 */
	public static Cursor queryInstalled(Context context, String[] columns, String selection, String[] selectionArgs, String orderBy) {

		return AppInfoTable.queryInstalledRows(context, columns, selection, selectionArgs, orderBy);
	}

	/**
	 * Selects all *running* applications, builds and caches their appinfo entries.
	 *
	 * @param context
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param orderBy
	 * @return
	 */
	public static Cursor queryRunning(Context context, String[] columns, String selection, String[] selectionArgs, String orderBy) {

		return AppInfoTable.queryRunningRows(context, columns, selection, selectionArgs, orderBy);
	}


	/*****************************************************************************************************************
	 * AppInfoBase (object)
	 *
	 * AppInfoTable (object)
	 *    |-> createTables (SQLiteDatabase database)
	 *    |-> dropTables (SQLiteDatabase database)
	 *    |-> queryExtra (context, scanMode, String[] columns, String selection, String[] selectionArgs, String orderBy)
	 *    |-> queryInstalledRows (context, projection, selection, selectionArgs, sortOrder)
	 *    |-> queryRunningRows (context, projection, selection, selectionArgs, sortOrder)
	 *    |-> refreshExtraTable (Context context, ScanMode scanMode, String[] columns)
	 *    |-> fillExtraValues (Context context, String filePath, String packageName, String[] columns, ContentValues values)
	 *    |-> enum ScanMode  {RUNNING, INSTALLED}
	 *    |-> containsColumn (String[] columns, String column)
	 *    |-> buildResult (context, cacheEntry, packagePath)
	 *    |-> queryCacheColumn (context, columns, packagePath, columnIndex)
	 *    |-> readCacheRow (Context context, String filepath, rowCallback)
	 *    |-> deleteCacheRow (context, filepath)
	 *    |-> saveEntries (context, ConcurrentHashMap<String, CacheEntry> entries)
	 *    |-> writeCacheRow (Context context, AppInfoCache.CacheEntry entry, String filepath, ContentValues values)
	 *    |-> getLowerNames (List<SerializedFile> serializedFiles)
	 *    |-> toMatrixCursor (Cursor srcCursor)
	 * #################### ####################### ####################### ####################### ####################
	 * AppInfoCache (object)
	 *    |-> getInstance (Context context)
	 *    |-> lookup (Context context, String packagePath)
	 *    |-> loadEntry (String filepath, long checksum)
	 *    |-> removeEntry (String filepath)
	 *    |-> putEntry (String filepath, CacheEntry entry)
	 *    |-> computeChecksum (String filepath)
	 *    |-> flushEntries ()
	 *
	 * CacheEntry (object)
	 *    |-> basic tests: is<something>
	 *
	 * ######################## ######################## ######################## ######################## ################
	 * AppInfoDbHelper (Sqlite)
	 *    |-> onCreate
	 *    |-> onUpgrade (SQLiteDatabase db, int oldVersion, int currentVersion)
	 *
	 * AesCodec (object)
	 *    |-> init
	 *    |-> encrypt (String value)
	 *    |-> decrypt (String value)
	 *****************************************************************************************************************
	 */

	/**
	 * <b>Object:</b> AppInfoBase
	 */
	public static abstract class AppInfoBase {
	}

	/**
	 * *******************************************************************************<br/>
	 * <b>Object:</b> AppInfoTable<br/>
	 * <b>Description:</b> Functions for setting up tables here
	 * ******************************************************************************
	 */
	private static final class AppInfoTable extends AppInfoBase {
		private interface RowCallback {
			boolean onEntry(String filepath, String package_name, long checksum, String md5, int malwaretype, int defversion, boolean zipok, String reputation, boolean needSha256, boolean needManifest, boolean needCerts);
		}


		private static void createTables(SQLiteDatabase database) {
			database.execSQL("create table if not exists appinfocache ("
					+ "filepath text not null default '', "
					+ "shortcrc integer not null default 0, "
					+ "md5 text, "
					+ "malwaretype integer not null default 0, "
					+ "defversion integer not null default 0, "
					+ "zipok integer not null default 0, "
					+ "reputation text, "
					+ "sha256 text, "
					+ "manifest text, "
					+ "certs text, "
					+ "packagename text not null default '', UNIQUE(filepath));");
			// UNIQUE(filepath) keeps a single row per file path
			database.execSQL("create table if not exists appinfoextra (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"filepathx text not null default ''," +
					" appname text," +
					" origin text," +
					" issystemapp integer not null default 0," +
					" versioncode text," +
					" versionname text," +
					" sizeinbytes integer not null default 0," +
					" firstseen integer not null default 0," +
					" lastupdated integer not null default 0," +
					" processname text," +
					" packagelist text," +
					" procdump text," +
					" netdump text," +
					" processid  integer not null default 0," +
					" userid  integer not null default 0 );");
		}


		private static void dropTables(SQLiteDatabase database) {
			database.execSQL("DROP TABLE IF EXISTS appinfocache");
			database.execSQL("DROP TABLE IF EXISTS appinfoextra");

		}


		// a null column list means all columns
		private static boolean containsColumn(String[] columns, String column) {
			boolean found = true;
			if (columns != null) {
				for (String cName : columns) {
					if (column.equals(cName)) return found;
				}
				found = false;
			}
			return found;
		}


		private static boolean containsAnyColumn(String[] columns, String[] columnNames) {
			boolean found = false;
			for (String cName : columnNames) {
				if (containsColumn(columns, cName)) {
					found = true;
					break;
				}
			}
			return found;
		}


		private static String[] getColumns() {
			return new String[]{"_id", "packagename", "filepath", "md5", "sha256", "manifest", "certs", "reputation", "malwaretype", "appname", "origin", "issystemapp", "firstseen", "lastupdated", "sizeinbytes", "versioncode", "versionname"};

		}


		private static String[] getExtraColumns() {
			List<String> columns = new ArrayList<>(Arrays.asList(getColumns()));
			columns.add("processname");
			columns.add("packagelist");
			columns.add("procdump");
			columns.add("netdump");
			columns.add("processid");
			columns.add("userid");
			return columns.toArray(new String[0]);
		}

		private enum ScanMode {RUNNING, INSTALLED}

		private static boolean isRunning(ScanMode scanMode) {
			return scanMode == ScanMode.RUNNING;
		}

		private static String getNetDumpJson(HashMap<Integer, JSONArray> netDumps, int uid) {
			String netDumpData = null;
			if (null != netDumps) {
				JSONArray netDump = netDumps.get(uid);
				if (null != netDump) {
					netDumpData = netDump.toString();
				}
			}
			return netDumpData;
		}

		private static void updateCacheRow(Context context, String filePath, String packageName, String[] columns) {
			if (containsAnyColumn(columns, new String[] { "filepath", "shortcrc", "md5", "malwaretype", "defversion", "zipok", "reputation", "sha256", "manifest", "certs", "packagename" } )) {

				AppInfoCache.CacheEntry entry = AppInfoCache.lookup( context, filePath );

				// existed in cache; update it
				if( entry != null ) {
					entry.resolveMd5( filePath );
					String pkgName = entry.getPackageName( );
					ContentValues values = new ContentValues( );
					// compute only the values the entry still lacks
					if( AppInfoTable.containsColumn(columns, "sha256") && entry.isNeedSha256() ) {
						values.put( "sha256", AesCodec.encrypt(DigestUtil.sha256Lowercase(filePath)));
						entry.clearNeedSha256();
					}
					// ditto
					if( AppInfoTable.containsColumn(columns, "manifest") && entry.isNeedManifest() ) {
						values.put( "manifest", AesCodec.encrypt( AppInfoStore.getManifest(context, pkgName, filePath)));
						entry.clearNeedManifest();
					}
					// ditto
					if( AppInfoTable.containsColumn(columns, "certs") && entry.isNeedCerts() ) {
						values.put( "certs", AesCodec.encrypt(SerializedFile.toJsonList(AppInfoStore.findAppInfo(context, pkgName, filePath))));
						entry.clearNeedCerts();
					}
					if( entry.isDirty() ) {
						// flush to Db
						AppInfoTable.writeCacheRow( context, entry, filePath, values);
						AppInfoStore.log( "Flushed: " + values );
					}
				}
				// no cache entry; write a basic row directly
				else if (PathUtil.isNotBlank(filePath)) {
					ContentValues values = new ContentValues( );
					values.put( "filepath", AesCodec.encrypt( filePath ) );
					values.put( "packagename",    AesCodec.encrypt( packageName ) );
					if( AppInfoTable.containsColumn(columns, "manifest") ) {
						String manifest = AppInfoStore.getManifest( context, packageName, filePath );
						values.put( "manifest",  (manifest==null) ? "" : AesCodec.encrypt(manifest) );
					}
					SQLiteDatabase database = AppInfoStore.getInstance( context ).database;
					long result = database.replace( "appinfocache", null, values );
					if( result < 0 ) {
						// replace failed -- try insert instead
						database.insert( "appinfocache", null, values );
					}
				}

			}
		}

		private static void fillExtraValues(
				Context context,
				String filePath,
				String packageName,
				String[] columns,
				ContentValues values
		) {
			long sizeinbytes = 0, firstseen = 0, lastupdated = 0;
			int versioncode = 0;
			String versionname = "";

			values.remove("filepathx");
			values.remove("appname");
			values.remove("origin");
			values.remove("issystemapp");
			values.remove("versioncode");
			values.remove("versionname");
			values.remove("versioncode");
			values.remove("sizeinbytes");
			values.remove("firstseen");
			values.remove("lastupdated");

			PackageInfo packageInfo = null;
			PackageManager pm = context.getPackageManager( );
			try {
				packageInfo = pm.getPackageInfo( packageName, 0 );
				versionname = packageInfo.versionName;
				versioncode = packageInfo.versionCode;
			}
			catch( PackageManager.NameNotFoundException nnfe ) {
				nnfe.printStackTrace( );
			}

			values.put("filepathx", AesCodec.encrypt(filePath));

			if (containsColumn(columns, "appname")) {
				try {
					final String appname = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
					values.put("appname", AesCodec.encrypt(appname));
				}
				catch (Exception e) {}
			}

			if (containsColumn(columns, "origin")) {
				values.put("origin", AesCodec.encrypt(pm.getInstallerPackageName(packageName)));
			}

			if (containsColumn(columns, "issystemapp")) {
				values.put("issystemapp", PackageUtils.isSystemApp(context, packageName));
			}

			if (containsColumn(columns, "versioncode")) {
				values.put("versioncode", versioncode);
			}

			if (containsColumn(columns, "versionname")) {
				values.put("versionname", AesCodec.encrypt(versionname));
			}

			try {
				File file = new File(filePath);

				lastupdated = file.lastModified();
				sizeinbytes = file.length();
			}
			catch (SecurityException e) {
			}

			try {
				lastupdated = PackageInfo.class
						.getField("lastUpdateTime")
						.getLong(packageInfo);
			}
			catch (Exception e) {}

			try {
				firstseen = PackageInfo.class
						.getField("firstInstallTime")
						.getLong(packageInfo);
			}
			catch (Exception e) {
				firstseen = lastupdated;
			}

			// lastupdated is never earlier than firstseen
			if (lastupdated < firstseen) {
				lastupdated = firstseen;
			}

			if (containsColumn(columns, "firstseen")) {
				values.put("firstseen", firstseen);
			}

			if (containsColumn(columns, "lastupdated")) {
				values.put("lastupdated", lastupdated);
			}

			if (containsColumn(columns, "sizeinbytes")) {
				values.put("sizeinbytes", sizeinbytes);
			}

		}


		/**
		 * Rebuilds the appinfoextra table for the running or the installed apps and updates their cache rows.
		 *
		 * @param context  :  the current context
		 * @param scanMode :  running or installed apps
		 * @param columns  :  the requested columns
		 */
		private static void refreshExtraTable(Context context, ScanMode scanMode, String[] columns) {

			AppInfoStore module = AppInfoStore.getInstance( context );

			SQLiteDatabase database = module.database;
			database.delete( "appinfoextra", null,null );


			ContentValues values = new ContentValues();

			// if running ...
			if ( isRunning(scanMode) ) {
				HashMap<Integer, JSONArray> netDumps = containsColumn(columns, "netdump") ? CpuInfo.readNetDump( ) : null;

				database.beginTransaction();
				try {


					for (ContextGuard.ProcessInfo info : ContextGuard.listProcesses(context)) {

						// for each running process
						values.clear();

						if (AppInfoTable.containsColumn(columns, "processid")) {
							values.put("processid", info.getPid());
						}

						if (AppInfoTable.containsColumn(columns, "userid")) {
							values.put("userid", info.getUid());
						}

						if (AppInfoTable.containsColumn(columns, "processname")) {
							values.put("processname", AesCodec.encrypt(info.getName()));
						}

						if (AppInfoTable.containsColumn(columns, "procdump")) {
							values.put("procdump", AesCodec.encrypt(CpuInfo.readProcDump(info.getPid())));
						}

						if (AppInfoTable.containsColumn(columns, "netdump")) {
							values.put("netdump", AesCodec.encrypt(getNetDumpJson(netDumps, info.getUid())));
						}

						if (AppInfoTable.containsColumn(columns, "packagelist")) {
							JSONArray array = new JSONArray();
							for (String s : info.getPackageNames()) {
								array.put(AesCodec.encrypt(s));
							}
							values.put("packagelist", array.toString());
						}

						for (String packageName : info.getPackageNames()) {
							String filePath = PackageUtils.getApkPath(context, packageName);

							AppInfoTable.updateCacheRow(context, filePath, packageName, columns);
							AppInfoTable.fillExtraValues(context, filePath, packageName, columns, values);
							database.insert("appinfoextra", null, values);

						}

					}

					database.setTransactionSuccessful();
				}
				finally {
					database.endTransaction( );
				}
			}  // if running
			else {
				database.beginTransaction( );
				try {

					for( ApplicationInfo application : context.getPackageManager().getInstalledApplications(0) ) {
						AppInfoTable.updateCacheRow( context, application.sourceDir, application.packageName, columns );
						AppInfoTable.fillExtraValues(context, application.sourceDir, application.packageName, columns, values);
						database.insert("appinfoextra", null, values);
					}

					database.setTransactionSuccessful( );
				}
				finally {
					database.endTransaction( );
				}
			}

		}

		private static Cursor queryExtra(
				Context context,
				ScanMode scanMode,
				String[] columns,
				String selection,
				String[] selectionArgs,
				String orderBy
		) {
			refreshExtraTable( context, scanMode, columns );

			Cursor output = AppInfoStore.getInstance(context).database.query("appinfoextra LEFT OUTER JOIN appinfocache " + "ON (appinfoextra.filepathx = appinfocache.filepath)", columns, selection, selectionArgs, null, null, orderBy);

			return output;
		}


		private static Cursor queryInstalledRows(Context context, String[] columns, String selection, String[] selectionArgs, String orderBy) {
			return toMatrixCursor( queryExtra( context, ScanMode.INSTALLED, columns==null ? getColumns() : columns, selection, selectionArgs, orderBy ) );
		}

		private static Cursor queryRunningRows(Context context, String[] columns, String selection, String[] selectionArgs, String orderBy) {
			return toMatrixCursor( queryExtra( context, ScanMode.RUNNING, columns==null ? getExtraColumns() : columns, selection, selectionArgs, orderBy ) );
		}


		// copies the rows into a MatrixCursor, decrypting the string values
		private static Cursor toMatrixCursor(Cursor sourceCursor) {
			MatrixCursor newCursor = null;
			if (sourceCursor != null) {
				newCursor = new MatrixCursor( sourceCursor.getColumnNames() );
				Object[] newRow = new Object[sourceCursor.getColumnCount()];
				if (sourceCursor.moveToFirst()) {
					do {
						for (int i = 0; i < sourceCursor.getColumnCount(); i++) {
							switch (sourceCursor.getType(i)) {
								case Cursor.FIELD_TYPE_NULL: {
									newRow[ i ] = null;
									break;
								}
								case Cursor.FIELD_TYPE_INTEGER: {
									newRow[ i ] = sourceCursor.getLong(i);
									break;
								}
								case Cursor.FIELD_TYPE_FLOAT: {
									newRow[ i ] = sourceCursor.getFloat(i);
									break;
								}
								case Cursor.FIELD_TYPE_STRING: {
									newRow[ i ] = AesCodec.decrypt( sourceCursor.getString( i ) );
									break;
								}
								case Cursor.FIELD_TYPE_BLOB: {
									newRow[ i ] = sourceCursor.getBlob(i);
									break;
								}
								default: {
									newRow[ i ] = null;
									break;
								}
							}
						}
						newCursor.addRow(newRow);
					}
					while (sourceCursor.moveToNext());
				}
				sourceCursor.close();
			}
			return newCursor;
		}


		/**
		 * Writes all dirty cache entries to the database in one transaction.
		 *
		 * @param context    :  the current context
		 * @param entriesMap :  the cache entries by file path
		 */
		private static void saveEntries(Context context, ConcurrentHashMap<String, AppInfoCache.CacheEntry> entriesMap) {
			if (entriesMap != null) {
				SQLiteDatabase database = AppInfoStore.getInstance(context).database;
				database.beginTransaction( );

				try {
					ContentValues values = new ContentValues( );
					for (Map.Entry< String, AppInfoCache.CacheEntry > entry : entriesMap.entrySet( )) {
						AppInfoCache.CacheEntry value = entry.getValue( );
						if ((value != null) && (value.isDirty( ))) {
							values.clear( );
							if( writeCacheRow(context, value, entry.getKey( ), values) ) {
								value.setNeedFlags( true );
							}
						}
					}

					database.setTransactionSuccessful( );

				}
				finally {
					database.endTransaction( );
				}

			}
		}

		/**
		 * writeCacheRow
		 * updates the row of the file path, or inserts it when there is none
		 *
		 * @param context       :  the current context
		 * @param entry      :  the cache entry
		 * @param packagePath      :  the file path to use as the key
		 * @param values     :  the values to write
		 * @return true if the row was inserted
		 */
		private static boolean writeCacheRow (Context context, AppInfoCache.CacheEntry entry, String packagePath, ContentValues values) {
			boolean result = false;
			if( entry != null ) {
				result = true;
				values.put( "filepath", AesCodec.encrypt(packagePath) );
				values.put( "shortcrc",  entry.getChecksum( ) );
				values.put( "packagename",  AesCodec.encrypt(entry.getPackageName( )) );
				values.put( "md5",  AesCodec.encrypt(entry.getMd5( )) );
				values.put( "malwaretype",  entry.getMalwareType( ) );
				values.put( "defversion",  entry.getDefVersion( ) );
				values.put( "zipok",  entry.isZipOk( ) );
				values.put( "reputation",  entry.getReputation( ) );

				SQLiteDatabase database = AppInfoStore.getInstance( context ).database;
				int updateStatus = database.update( "appinfocache", values, "filepath=?", new String[]{ AesCodec.encrypt( packagePath ) } );
				if( updateStatus > 0 ) {
					AppInfoStore.log("Updated: " + packagePath);
					result = false;
				}
				else {
					AppInfoStore.log("Inserted: " +packagePath);
					database.insert("appinfocache", null, values);
				}
				entry.setDirty( false );
			}
			return result;
		}

		/**
		 * getLowerNames
		 *
		 * @param fileinfo :  a list of SerializedFiles
		 * @return their checksums in lowercase, or null for an empty list
		 */
		private static String[] getLowerNames(List<SerializedFile> fileinfo) {
			String[] result = null;
			if (fileinfo != null && fileinfo.size( ) > 0) {
				int numelements = fileinfo.size( );
				result = new String[numelements];
				for (int i = 0; i < numelements; ++i) {
					result[i] = fileinfo.get( i ).getChecksum( ).toLowerCase( );
				}
			}
			return result;
		}

		/**
		 * Reads the cache row of the file path and hands it to the callback;
		 * the row is deleted when the callback rejects it.
		 */
		private static void readCacheRow(Context context, String filepath, RowCallback callback) {
			if( callback != null ) {
				String[] columns = new String[]{ "filepath", "shortcrc", "md5", "malwaretype", "defversion", "zipok", "reputation", "sha256", "manifest", "certs", "packagename" };
				SQLiteDatabase database = AppInfoStore.getInstance( context ).database;
				Cursor cursor = database.query("appinfocache", columns, "filepath=?", new String[]{ AesCodec.encrypt(filepath) }, null, null, null);
				if( cursor != null ) {
					String filePath = null;
					String packageName = null;
					long checksum = 0;
					String md5 = null;
					int malwaretype = 0;
					int defversion = 0;
					boolean zipok = false;
					String reputation = null;
					boolean needSha256 = false;
					boolean needManifest = false;
					boolean needCerts = false;
					try {
						if( cursor.moveToFirst() ) {
							filePath = AesCodec.decrypt( cursor.getString(0) );
							checksum = cursor.getLong(1);
							md5 = AesCodec.decrypt(cursor.getString(2));
							malwaretype = cursor.getInt(3);
							defversion = cursor.getInt(4);
							zipok = cursor.getInt(5)!=0;
							reputation = AesCodec.decrypt( cursor.getString(6) );
							needSha256 = (cursor.getString(7)==null);
							needManifest = (cursor.getString(8)==null);
							needCerts = (cursor.getString(9)==null);
							packageName = AesCodec.decrypt( cursor.getString( 10 ) );
						}
					}
					finally {
						cursor.close();
					}
					if( PathUtil.isNotBlank(filePath) && !callback.onEntry( filePath, packageName, checksum, md5, malwaretype, defversion, zipok, reputation, needSha256, needManifest, needCerts ) ) {
						// the callback rejected the row; remove it from the cache
						deleteCacheRow( context, filepath );
					}
				}
			}
		}

		private static void deleteCacheRow(Context context, String filepath) {
			AppInfoStore.getInstance( context ).database.execSQL( "DELETE FROM appinfocache WHERE filepath=?", new Object[]{ AesCodec.encrypt(filepath) } );
		}

		/**
		 * ******************************************************************************<br/>
		 * <b>Object:</b> AppInfoTable<br/>
		 * <b>Description:</b> buildResult
		 * collects the package data of the file; missing values are computed and written to the cache
		 * <p/>
		 * <b>access:</b> private static<br/>
		 * <b>input :</b> AppInfoCache.CacheEntry entry, String filepath<br/>
		 * <b>output:</b> PackageData<br/>
		 * <p/>
		 * ******************************************************************************
		 */
		private static PackageData buildResult (Context context, AppInfoCache.CacheEntry entry, String filepath){
			PackageData packageData = null;
			boolean dirty = false;

			// currently sha256, manifest, certs
			String[] requestCols = { "sha256", "manifest", "certs" };
			String sha256 = queryCacheColumn( context, requestCols, filepath, 0 );
			String manifest = queryCacheColumn( context, requestCols, filepath, 1 );
			String certs = queryCacheColumn( context, requestCols, filepath, 2 );
			List<SerializedFile> signatures = null;
			String packageName = null;

			packageData = new PackageData( );
			packageName = entry == null ? null : entry.getPackageName( );
			try {
				PackageManager pm = context.getPackageManager( );
				packageData.versionName = pm.getInstallerPackageName( packageName );
				packageData.packageName = pm.getApplicationLabel(pm.getApplicationInfo( packageName, 0) ).toString();
			}
			catch(Exception e) {
				packageData.packageName = null;
			}

			if (sha256 == null) {
				sha256 = DigestUtil.sha256Lowercase(filepath);
				dirty = true;
			}
			packageData.installer = sha256;
			if( manifest == null ) {
				manifest = AppInfoStore.getManifest(context,packageName,filepath);
				dirty = dirty || manifest != null;
			}
			packageData.signature = manifest;

			if (certs == null) {
				signatures = AppInfoStore.findAppInfo(context, packageName, filepath);
				dirty = dirty || (signatures!=null && signatures.size() > 0);
				certs = SerializedFile.toJsonList( signatures );
			}
			else {
				signatures = SerializedFile.fromJsonList( certs );
			}

			if (signatures != null && signatures.size() > 0) {
				String[] activities = new String[signatures.size( )];
				for (int i = 0; i < signatures.size( ); ++i) {
					activities[ i ] = signatures.get( i ).getDataBase64( );
				}
				packageData.activities = activities;
				packageData.permissions = getLowerNames( signatures );
			}
			else {
				packageData.activities = null;
				packageData.permissions = null;
			}

			if( entry != null && dirty) {
				ContentValues values = new ContentValues( );
				values.put( "certs", AesCodec.encrypt( certs ) );
				values.put( "sha256", AesCodec.encrypt( sha256 ) );
				values.put( "manifest", AesCodec.encrypt( manifest ) );
				AppInfoTable.writeCacheRow( context, entry, filepath, values );
				entry.setNeedFlags( false );
			}

			return packageData;
		}

		/**
		 * ******************************************************************************<br/>
		 * <b>Description:</b> queryCacheColumn - reads one column of the appinfocache row of a file
		 * <p/>
		 * <b>input :</b>  Context context, String[] columns, String filepath, int columnNum<br/>
		 * <b>output:</b>  String<br/>
		 * <p/>
		 * ******************************************************************************
		 */
		private static String queryCacheColumn(Context context, String[] columns, String pathv, int columnNum) {
			Cursor cursor = AppInfoStore.getInstance( context ).database.query( "appinfocache", columns, "filepath=?", new String[] { AesCodec.encrypt(pathv) }, null, null, null );
			String result = null;
			if( cursor != null ) {
				try {
					if( cursor.moveToFirst() )
						result = AesCodec.decrypt( cursor.getString(columnNum) );
				}
				finally {
					cursor.close( );
				}
			}
			return result;
		}
	}

		/*************************************************************************************************************
		 *  ************************************************************************************************************
		 * <b>Object:</b> AppInfoCache<br/>
		 * <b>Description:</b> in-memory cache of the appinfocache rows, keyed by file path<br/>
		 */
	public static final class AppInfoCache {
		private ConcurrentHashMap< String, CacheEntry > entries = new ConcurrentHashMap< String, CacheEntry >();
		private                                         Context		   appContext;
		private static AppInfoCache 				   instance = null;

		private static AppInfoCache getInstance(Context context) {
			if( instance == null ) {
				instance = new AppInfoCache( context );
			}
			return instance;
		}


		private AppInfoCache (Context context) {
			appContext = context.getApplicationContext();
		}

		/**
		 * removeEntry
		 *
		 * @param filepath :  the key of the entry
		 * @return true if an entry was removed
		 * ******************************************************************************
		 */
		private boolean removeEntry( String filepath ) {
			return entries.remove(filepath) != null;
		}

		private void putEntry( String key, CacheEntry entry ) {
			entries.put(key, entry);
		}


		/**
		 * loadEntry
		 * loads the database row of the file into the cache if its checksum still matches
		 *
		 * @param filepath    :  filepath of apk to cross-reference w/ our db
		 * @param checksum    :  crc checksum of target apk
		 * ******************************************************************************
		 */
		private void loadEntry( final String filepath, final long checksum ) {
			AppInfoTable.readCacheRow(
				appContext,
				filepath,
				new AppInfoTable.RowCallback() {
					@Override
					public boolean onEntry(
							String origFilepath,
							String packagename,
							long origChecksum,
							String md5,
							int malwareType,
							int defVersion,
							boolean zipOk,
							String reputation,
							boolean needSha256,
							boolean needManifest,
							boolean needCerts
					) {
						boolean result = false;
						if( origChecksum==checksum ) {
							if( PathUtil.isBlank( packagename ) ) {
								packagename = PackageUtils.getArchivePackage( appContext, origFilepath );
							}
							if( packagename != null ) {
								CacheEntry entry = new CacheEntry();
								// mandatory:
								entry.checksum 		= origChecksum;
								entry.packageName 	= packagename;
								// optionals
								entry.md5 			= md5;
								entry.malwareType 	= malwareType;
								entry.defVersion 	= defVersion;
								entry.zipOk 		= zipOk;
								entry.reputation 	= reputation;
								entry.needSha256 	= needSha256;
								entry.needCerts 	= needCerts;
								entry.needManifest 	= needManifest;

								putEntry(origFilepath, entry);
								log( "Loaded: " + entry );
								result = true;
							}
						}
						return result;
					}
				}
			);
	}


	/**
	 * ******************************************************************************<br/>
	 * <b>Description:</b> checksum calculator
	 * CRC32 over the modification time, the first bytes and, for zip archives, the last bytes of the file
	 * <p/>
	 * <b>input :</b>  String filepath<br/>
	 * <b>output:</b>  long<br/>
	 * <p/>
	 * ******************************************************************************
	 */
	private long computeChecksum( String packagePath ) {
		long chkResult = 0;
		InputStream inStream = PackageUtils.openStream( packagePath );
		if( inStream != null ) {
			try {
				final int MAX_READ = 100;

				File fileEntry = new File( packagePath );
				long fileSize = fileEntry.length();
				byte[] fileTime = ("" + fileEntry.lastModified()).getBytes();

				if( fileSize > 2 ) {
					CRC32 crc32 = new CRC32();

					crc32.update( fileTime, 0, fileTime.length );

					int totalRead = 0;
					byte[] data = new byte[(int) (fileSize <= MAX_READ ? fileSize : MAX_READ)];
					int result;
					int readTally = 0;
					do {
						result = inStream.read( data, 0, data.length );
						if( result > 0 ) {
							crc32.update( data, 0, result );
							readTally += result;
						}
					}
					while( result != -1 && readTally < data.length );

					if( data[ 0 ] == 'P' && data[ 1 ] == 'K' ) {
						// is an archived file, so let's get the rest too
						if( fileSize > data.length ) {
							inStream.skip( fileSize - 2 * data.length );
							totalRead = 0;
							do {
								result = inStream.read( data, 0, data.length );
								if( result > 0 ) {
									crc32.update( data, 0, result );
									totalRead += result;
								}
							}
							while( result != -1 && totalRead < data.length );
						}

						chkResult = crc32.getValue( );

					}
				}
			}
			catch( Exception e ) {
			}
			finally {
				try {
					inStream.close( );
				}
				catch( Exception e2 ) {
				}
			}
		}
		return chkResult;
	}

		/**
		 * Returns the cache entry of the package file: it is taken from the cache,
		 * loaded from the database or, when the file changed, created anew.
		 *
		 * @param context  :  current app context
		 * @param packagePath  :  the path to the package
		 * @return the entry, or null when the file can't be read or parsed
		 *
		 */
		public static CacheEntry lookup( Context context, String packagePath ) {
			CacheEntry entry = null;
			AppInfoCache infoCache = AppInfoCache.getInstance( context );

			// we still need to check to make sure the package exists
			if( PathUtil.isNotBlank( packagePath ) && new File( packagePath ).canRead( ) ) {

				long currChecksum = infoCache.computeChecksum( packagePath );

				if (currChecksum > 0) {
					entry = infoCache.entries.get(packagePath);
					if( entry == null ) {
						// Note that this function CAN create a cache entry
						infoCache.loadEntry( packagePath, currChecksum );
						// Double-reference because loadEntry might have made a new one
						entry = infoCache.entries.get( packagePath );
					}
					else {
						if( currChecksum != entry.checksum ) {
							// the cached entry is outdated
							if( infoCache.removeEntry( packagePath ) ) {
								// was formerly stored
								// get rid of it in the db
								AppInfoTable.deleteCacheRow( infoCache.appContext, packagePath );
							}
							entry = null;
						}
					}

					// if entry is still null, create a new one; it is written to the Db on the next flush
					if( entry == null ) {
						PackageManager packageManager = infoCache.appContext.getPackageManager();
						PackageInfo info = packageManager.getPackageArchiveInfo(packagePath, 0);
						if (info != null) {
							String packageName = info.packageName;
							if (currChecksum > 0 && PathUtil.isNotBlank(packageName)) {
								// create new entry and commit to cache
								entry = new CacheEntry();
								entry.setDirty( true );
								entry.checksum = currChecksum;
								entry.packageName = packageName;
								infoCache.putEntry( packagePath, entry );
							}
						}
					}

				}
			}
			return entry;
		}

		public static PackageData buildPackageData (Context context, CacheEntry entry, String filepath){
			return AppInfoTable.buildResult( context, entry, filepath );
		}

		private void flushEntries() {
			AppInfoTable.saveEntries( appContext, entries );
		}

		public static void flushAll (Context context){
			getInstance( context ).flushEntries( );
		}

		/**
		 * <b>Object:</b> CacheEntry<br/>
		 */
		public static final class CacheEntry {

			private long	 checksum     = 0;
			private String   md5          = null;
			private String   sha256       = null;
			private boolean  zipOk        = false;
			private String   packageName  = null;
			private int	  malwareType  = 0;
			private String   reputation   = null;
			private int	  defVersion   = 0;
			private boolean  dirty;
			private boolean  needSha256;
			private boolean  needCerts;
			private boolean  needManifest;


			private CacheEntry() {
				setNeedFlags( true );
				dirty = false;
			}

			protected  long getChecksum (){
				return checksum;
			}

			public  String getMd5 () {
				return md5;
			}

			public  String getSha256 () {
				return sha256;
			}

			public  boolean isZipOk () {
				return zipOk;
			}

			public  String getPackageName () {
				return packageName;
			}

			public  int getMalwareType (){
				return malwareType;
			}

			protected  String getReputation (){
				return reputation;
			}

			public  int getDefVersion (){
				return defVersion;
			}

			protected  boolean isDirty ( ){
				return dirty;
			}

			public String resolveMd5 (String packagePath) {
				if( md5 == null )
					setMd5( DigestUtil.md5(packagePath).toLowerCase() );
				return md5;
			}

			private void setMd5( String md5 ) {
				if( this.md5 == null ) {
					if( md5 != null )
						dirty = true;
				}
				else
					if( ! this.md5.equalsIgnoreCase(md5) )
						dirty = true;
				this.md5 = md5;
			}


			public void setSha256 (String sha256) {
				this.sha256 = sha256;
			}

			public void setMalwareType (int maltype) {
				if( this.malwareType != maltype )
					dirty = true;
				this.malwareType = maltype;
			}

			// sets zipOk; marks the entry dirty only if it changes
			public void markZipOk () {
				if( this.zipOk != true )
					dirty = true;
				this.zipOk = true;
			}

			protected void setNeedFlags (boolean val){
				this.needSha256 = val;
				this.needCerts = val;
				this.needManifest = val;
			}

			protected boolean isNeedSha256 () {
				return needSha256;
			}
			protected boolean isNeedCerts () {
				return needCerts;
			}
			protected boolean isNeedManifest () {
				return needManifest;
			}
			protected void clearNeedSha256 () {
					needSha256 = false;
					dirty = true;
			}

			protected void clearNeedManifest () {
					needManifest = false;
					dirty = true;
			}

			protected void clearNeedCerts () {
					needCerts = false;
					dirty = true;
			}

			protected void setDirty( boolean val) {
				dirty = val;
			}

			@Override
			public String toString( ){
				return "pkg=" + packageName + "; md5=" + md5;
			}

		}
	}


	/********************************************************************************************************************
	 * ############################################################################################
	 * <br/>
	 * AES codec for the values stored in the database<br/>
	 * <p/>************************************************************************
	 */
	private static final class AesCodec {
		static 	SecretKeySpec keySpec = null;
		static	Cipher cipher = null;
		private static Pattern asciiPattern = Pattern.compile("^\\p{ASCII}+$");

		private static boolean init() {
			boolean result = true;
			try {
				byte[] keyBytes = padKey( "PLACEHOLDER_KEY", 16 );
				keySpec = new SecretKeySpec( keyBytes, "AES" );
				cipher = Cipher.getInstance( "AES" );
			}
			catch( UnsupportedEncodingException |  NoSuchAlgorithmException | NoSuchPaddingException e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		private static byte[] padKey (String plainKey, int keyLength)
		throws UnsupportedEncodingException {
			StringBuilder keyStr = new StringBuilder(plainKey);
			// if it's shorter than keyLength, pad it with spaces
			if (plainKey.length() < keyLength) {
				int spaces = keyLength - plainKey.length();
				for (int i = 0; i < spaces; ++i) {
					plainKey = keyStr.append(" ").toString();
				}
			}
			// take the first keyLength characters, then get bytes
			return plainKey.substring(0, keyLength ).getBytes( "UTF-8" );
		}


		private static String encrypt(String value) {
			if( value == null ) {
				value = "";
			}
			else if( cipher != null || init() ) {
				try {
					cipher.init( Cipher.ENCRYPT_MODE, keySpec );
					byte[] entities = cipher.doFinal( value.getBytes( "UTF-8" ) );
					// ISO-8859-1 maps every byte to one char, so the ciphertext survives as a String
					value = new String( entities, "ISO-8859-1" );
				}
				catch( InvalidKeyException | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException ive ) {
					value = "";
				}
			}

			return value;
		}

		private static String decrypt(String value) {
			if( value == null ) {
				value = "";
			}
			else if( cipher == null && !init() ) {
				value = null;
			}
			// ASCII-only values are returned as they are
			else if (!asciiPattern.matcher(value).matches()) {
				try {
					byte[] bytes = value.getBytes("ISO-8859-1");
					cipher.init(Cipher.DECRYPT_MODE, keySpec);
					value = new String(cipher.doFinal(bytes), "UTF-8");
				}
				catch (InvalidKeyException | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException ive) {
					ive.printStackTrace();
					value = "";
				}
			}
			return value;
		}

	}





	/********************************************************************************************************************
	 * ############################################################################################
	 * <b>Object:</b> AppInfoDbHelper
	 * <b>Description:</b> opens the appinfo database; an upgrade drops and recreates the tables<br/>
	 * ************************************************************************/
	private static class AppInfoDbHelper extends SQLiteOpenHelper {
		public AppInfoDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}


		@Override
		public void onCreate(SQLiteDatabase database) {
			AppInfoTable.createTables(database);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int currentVersion) {
			log( "Database version outdated... upgrading from " + oldVersion + " to " + currentVersion );
			AppInfoTable.dropTables(database);
			onCreate(database);
		}

	}

}
