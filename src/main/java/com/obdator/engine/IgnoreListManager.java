package com.obdator.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obdator.engine.appinfo.AppInfoStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The IgnoreListManager keeps track of apps and files that the
 * user wishes to ignore (generally by electing to continue using
 * the item despite it being detected during a scan.)
 */

public class IgnoreListManager
{
	// Ignore list for InstalledAppItems
	private static ArrayList<IgnoredAppItem> appIgnoreList;
	
	// Ignore list for MalwareFoundItemFile
	private static ArrayList<IgnoredFileItem> fileIgnoreList;
	
	private static Context appContext;
	private static void initContext(Context context)
	{
		appContext = context;
		
		if( appIgnoreList == null || fileIgnoreList == null )
			loadIgnoreLists();
	}

	/**
	 * Add an item to the appropriate ignore list and persist the update
	 */
	public static synchronized void ignoreItem(Context context, MalwareFoundItem item)
	{
		initContext(context);
		
		switch(item.getMalwareFoundType())
		{
		case InstalledApp:
			addAppToIgnoreList(context, ((InstalledAppItem)item).getDisplayName(), ((InstalledAppItem) item).getPackageName(), item.getDefMetadata(context));
			break;
		case File:
			addFileToIgnoreList(context, ((MalwareFoundItemFile)item).getFilePath(), "", item.getDefMetadata(context));
			break;
		default:
			break;
		}
	}

	/**
	 * Add a QuarantineFile entry to the appropriate ignore list
	 */
	protected static synchronized void ignoreQuarantineEntry(Context context, QuarantineFile qrt)
	{
		initContext(context);
		
		switch(qrt.getMalwareFoundType())
		{
		case InstalledApp:
			addAppToIgnoreList(context, qrt.getPackageDisplayName(), qrt.getPackageName(), qrt.refreshDefinitionMetadata(context));
			break;
		case File:
			addFileToIgnoreList(context, qrt.getOriginalPath(), "", qrt.refreshDefinitionMetadata(context));
			break;
		default:
			break;
		}
	}

	/**
	 * Add an app to the ignore list
	 */
	private static synchronized void addAppToIgnoreList(Context context, String appName, String packageName, DefinitionMetadata defMetadata)
	{
		// Look up any entry in the MalwareApp store for this package
		InstalledAppItem app = MalwareAppStore.getAppMatchByPackage(context, packageName);
		
		// If we found a DefinitionMetadata associated with this app, use it
		if (app != null)
		{
			DefinitionMetadata dm = app.getDefMetadata(context);
			if( dm != null )
				defMetadata = dm;
		}
		
		// It's no longer a match
		MalwareAppStore.removeAppMatch(context, packageName);
		
		// Now, clear the association the file store has for this app
		MalwareFileStore.removeFileMatchesByPackage(context, packageName);

		if( indexOfAppEntry(context, packageName) < 0 )
		{
			appIgnoreList.add(new IgnoredAppItem(appName, packageName, defMetadata));
			saveAppIgnoreList();
		}
	}
	
	/**
	 * Add a file to the ignore list
	 */
	private static synchronized void addFileToIgnoreList(Context context, String filePath, String fileHash, DefinitionMetadata defMetadata)
	{
		// We need to check to see if this file is an installable APK
		if( AppInfoStore.isTrusted(context, filePath) )
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(filePath, 0);
			
			if( info != null )
			{
				// Set the application source path so we can read the label later
				final ApplicationInfo appInfo = info.applicationInfo;
				appInfo.sourceDir = filePath;
				appInfo.publicSourceDir = filePath;
				
				addAppToIgnoreList(context, pm.getApplicationLabel(appInfo).toString(), info.packageName, defMetadata);
				
				// Remove any entry in the MalwareFile store for this package because we know the user trusts it
				MalwareFileStore.removeFileMatchesByPackage(context, info.packageName);

				// We're done!
				return;
			}
		}
	
		// If reached, then not an app (or not installable app)
		MalwareFoundItemFile mffi = MalwareFileStore.getFileMatchByPath(context, filePath);
		QuarantineFile qrt = null;
		
		if( mffi != null )
		{
			DefinitionMetadata dm = mffi.getDefMetadata(context);
			if( dm != null ) defMetadata = dm;
		}
		else if( (qrt = FileQuarantine.getQuarantined(context, filePath)) != null )
		{
			DefinitionMetadata dm = qrt.refreshDefinitionMetadata(context);
			if( dm != null ) defMetadata = dm;
		}
		
		// It's no longer a match
		MalwareFileStore.removeFileMatch(context, filePath);

		if( indexOfFileEntry(context, filePath) < 0 )
		{
			fileIgnoreList.add(new IgnoredFileItem(filePath, fileHash, defMetadata));
			saveFileIgnoreList();
		}
	}

	/**
	 * Remove an item from the ignore list
	 */
	public static synchronized void removeAppEntry(Context context, IgnoredAppItem entry)
	{
		initContext(context);
		appIgnoreList.remove(entry);
		saveAppIgnoreList();
	}
	
	public static synchronized void removeFileEntry(Context context, IgnoredFileItem entry)
	{
		initContext(context);
		fileIgnoreList.remove(entry);
		saveFileIgnoreList();
	}

	/**
	 * Remove an item from the ignore list based on the packageName
	 */
	public static synchronized void removeAppEntryByPackage(Context context, String packageName)
	{
		initContext(context);
		int idx = -1;
		for( int i = 0; i < appIgnoreList.size(); i++ )
		{
			if( appIgnoreList.get(i).getPackageName().equalsIgnoreCase(packageName) )
			{
				idx = i; break;
			}
		}
	
		if( idx > -1 )
		{
			appIgnoreList.remove(idx);
			saveAppIgnoreList();
		}
	}

	/**
	 * Find an entry in the app ignore list that matches packageName
	 */
	public static synchronized int indexOfAppEntry(Context context, String packageName)
	{
		initContext(context);
		for( int i = 0; i < appIgnoreList.size(); i++ )
		{
			if( appIgnoreList.get(i).getPackageName().compareToIgnoreCase(packageName) == 0 )
				return i;
		}
		
		return -1;
	}

	/**
	 * Find an entry in the file ignore list that matches filePath
	 */
	public static synchronized int indexOfFileEntry(Context context, String filePath)
	{
		initContext(context);
		for( int i = 0; i < fileIgnoreList.size(); i++ )
		{
			if( fileIgnoreList.get(i).getFilePath().compareToIgnoreCase(filePath) == 0 )
				return i;
		}
		
		return -1;
	}
	
	public static synchronized int getAppIgnoreCount(Context context)
	{
		initContext(context);
		return appIgnoreList.size();
	}
	
	public static synchronized int getFileIgnoreCount(Context context)
	{
		initContext(context);
		return fileIgnoreList.size();
	}
	
	public static synchronized IgnoredFileItem getFileIgnoreAt(Context context, int idx)
	{
		initContext(context);
		return fileIgnoreList.get(idx);
	}
	
	public static synchronized IgnoredAppItem getAppIgnoreAt(Context context, int idx)
	{
		initContext(context);
		return appIgnoreList.get(idx);
	}
	
	public static synchronized void clearIgnoreLists(Context context)
	{
		initContext(context);
		appIgnoreList.clear();
		fileIgnoreList.clear();
		saveIgnoreLists();
	}
	
	/**
	 * Load the ignore lists from the app's private files.
	 */
	private static synchronized void loadIgnoreLists()
	{
		appIgnoreList = new ArrayList<IgnoredAppItem>();
		fileIgnoreList = new ArrayList<IgnoredFileItem>();
		
		// Load in the IgnoredAppItem list
		try 
		{
			FileInputStream fis = appContext.openFileInput("AppIgnoreList");
			byte[] data;
			try
			{
				data = new byte[fis.available()];
				fis.read(data);
			}
			finally
			{
				fis.close();
			}
			
			String json = new String(data);
			
			try
			{
				JSONArray ignoreList = new JSONArray(json);
			
				for( int i = 0; i < ignoreList.length(); i++ )
				{
					try 
					{
						appIgnoreList.add(new IgnoredAppItem(ignoreList.getJSONObject(i)));
					}
					catch(JSONException jse)
					{
						Log2.logError("Corrupt item found in app ignore array", jse);
						
						jse.printStackTrace();
					}
				}
			}
			catch(JSONException jse)
			{
				Log2.logError("Corrupt app ignore array found", jse);

				jse.printStackTrace();
			}
		} 
		catch( FileNotFoundException fnfe )
		{
			// no-op, if we haven't used the app before this will occur
		}
		catch (IOException e) 
		{
			Log2.logError("IOException loading app ignore list", e);
		}
		
		// Load in the IgnoredFileItem list
		try 
		{
			FileInputStream fis = appContext.openFileInput("FileIgnoreList");
			byte[] data;
			try
			{
				data = new byte[fis.available()];
				fis.read(data);
			}
			finally
			{
				fis.close();
			}
			
			String json = new String(data);
			
			try
			{
				JSONArray ignoreList = new JSONArray(json);
			
				for( int i = 0; i < ignoreList.length(); i++ )
				{
					try 
					{
						fileIgnoreList.add(new IgnoredFileItem(ignoreList.getJSONObject(i)));
					}
					catch(JSONException jse)
					{
						Log2.logDebug("Corrupt item found in file ignore array", jse);
						
						jse.printStackTrace();
					}
				}
			}
			catch(JSONException jse)
			{
				Log2.logError("Corrupt file ignore array found", jse);

				jse.printStackTrace();
			}
		} 
		catch( FileNotFoundException fnfe )
		{
			// no-op, if we haven't used the app before this will occur
		}
		catch (IOException e) 
		{
			Log2.logError("IOException loading file ignore list", e);
		}
	}

	/**
	 * Writes the ignore lists to the app's private files.
	 */
	protected static synchronized boolean saveIgnoreLists()
	{	
		// The file ignore list is only saved if the app ignore list was saved
		return saveAppIgnoreList() && saveFileIgnoreList();
	}
	
	protected static boolean saveAppIgnoreList()
	{
		boolean success = true;
		
		String json = "[";
		
		for( int i = 0; i < appIgnoreList.size(); i++ )
		{
			try 
			{
				json += appIgnoreList.get(i).toJSON().toString();
				
				if( i < appIgnoreList.size() - 1 ) json += ",";
			} 
			catch (JSONException e) 
			{
				Log2.logError("JSONException serializing ignore list object", e);
				
				e.printStackTrace();
			}
		}
		
		json += "]";
			
		try 
		{
			FileOutputStream fos = appContext.openFileOutput("AppIgnoreList", Context.MODE_PRIVATE);
			try
			{
				fos.write(json.getBytes());
			}
			finally
			{
				fos.close();
			}
			
		} 
		catch (FileNotFoundException e) 
		{
			success = false;
			
			Log2.logError("FileNotFoundException writing app ignore list", e);
		} 
		catch( IOException ioe )
		{
			success = false;
			
			Log2.logError("IOException writing app ignore list", ioe);
		}
		
		return success;
	}
	
	protected static boolean saveFileIgnoreList()
	{
		boolean success = true;
		
		String json = "[";
		
		for( int i = 0; i < fileIgnoreList.size(); i++ )
		{
			try 
			{
				json += fileIgnoreList.get(i).toJSON().toString();
				
				if( i < fileIgnoreList.size() - 1 ) json += ",";
			} 
			catch (JSONException e) 
			{
				Log2.logError("JSONException serializing file ignore list object", e);
				
				e.printStackTrace();
			}
		}
		
		json += "]";
			
		try 
		{
			FileOutputStream fos = appContext.openFileOutput("FileIgnoreList", Context.MODE_PRIVATE);
			try
			{
				fos.write(json.getBytes());
			}
			finally
			{
				fos.close();
			}
			
		} 
		catch (FileNotFoundException e) 
		{
			success = false;
			
			Log2.logError("FileNotFoundException writing file ignore list", e);
		} 
		catch( IOException ioe )
		{
			success = false;
			
			Log2.logError("IOException writing file ignore list", ioe);
		}
		
		return success;
	}
}
