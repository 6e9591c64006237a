package com.obdator.engine;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;

import com.obdator.engine.common.EngineOption;
import com.obdator.engine.common.EngineSdkLicense;
import com.obdator.engine.common.EnginePrefs;
import com.obdator.engine.urlcheck.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;

/**
 * A Quarantine stores information about a quarantined file or application.
 */

public class Quarantine
{	
	/**
	 * isQuarantineActive() - Determines if a quarantine operation is currently in progress.
	 * 
	 * @return Returns true if a quarantine operation is currently in progress.
	 */
	public static boolean isQuarantineActive()
	{
		QuarantineManager q = instance;
		return q != null && q.isQuarantining(); 
	}

	/* getQuarantineDelegate() - Retrieves the current QuarantineCallback being used by the 
	 * QuarantineManager.
	 *  
	 * @return Returns a QuarantineCallback if one is currently set, null otherwise.
	 */
	public static QuarantineCallback getQuarantineDelegate()
	{
		return isQuarantineActive() ? getInstance().getDelegate()
									: null;
	}
	
	/**
	 * setQuarantineDelegate() - Replaces the current QuarantineCallback object by the QuarantineManager
	 * with the QuarantineCallback object specified by delegate.
	 * 
	 * @param delegate - The QuarantineCallback object to assign.
	 */
	public static void setQuarantineDelegate(QuarantineCallback delegate )
	{
		if( isQuarantineActive() )
			getInstance().setDelegate(delegate);
	}

	/**
	 * startQuarantine() - Initiates a quarantine operation on the items specified in items and notifies
	 * callback of the results.
	 * 
	 * @param context - The caller's Context object.
	 * @param callback - The QuarantineCallback object to receive results.
	 * @param items - The items to be quarantined.
	 * @return Returns true if the quarantine operation started, false otherwise.
	 */
	public static boolean startQuarantine( Context context, QuarantineCallback callback, List<MalwareFoundItem> items )
	{
		return getInstance().startQuarantine(context, callback, items);
	}
	
	 /* 
	 * startRestore() - Initiates a restore operation on the items specified by items.
	 * 
	 * @param context - The caller's Context object.
	 * @param delegate - The RestoreCallback delegate to be notified during the restore operation.
	 * @param items - The QuarantineFile objects to be restored.
	 * @return Returns true if the restore operation was started, false otherwise.
	 */
	public static boolean startRestore( Context context, RestoreCallback delegate, List<QuarantineFile> items )
	{
		return getInstance().startRestore(context, delegate, items);		
	}
	
	/**
	 * getQuarantineCount() - Retrieves the number of quarantine items currently contained
	 * in the QuarantineManager.
	 * 
	 * @return Returns an int containing the count of items.
	 */
	public static int getQuarantineCount()
	{
		return getInstance().getItemCount();
	}

	/**
	 * getQuarantineItem() - Retrieves the quarantine item at the position specified by idx.
	 * 
	 * @param idx - The position to access in the quarantine list.
	 * @return Returns a QuarantineFile object.
	 */
	public static QuarantineFile getQuarantineItem( int idx )
	{
		return getInstance().getItem(idx);
	}

	/**
	 * findQuarantineItem() - Attempts to locate the quarantine item with the filename specified
	 * by filename.
	 * 
	 * @param filename - The name of the quarantine item to locate.
	 * @return Returns a QuarantineFile object if found, null otherwise.
	 */
	public static QuarantineFile findQuarantineItem( String filename )
	{
		return getInstance().findItem(filename);
	}
	
	/**
	 * removeQuarantineItem() - Removes the specified QuarantineFile item from the QuarantineManager.
	 * A removed item cannot be recovered.
	 * 
	 * @param item - The QuarantineFile object to remove.
	 * @return Returns true if the item could be removed, false otherwise.
	 */
	public static synchronized boolean removeQuarantineItem( QuarantineFile item )
	{
		return getInstance().deleteItem(item);
	}

	/**
	 * clearQuarantine() - Removes all QuarantineFile objects from the QuarantineManager.
	 * Restores no longer possible.
	 * 
	 * @return Returns true if all items could be removed, false otherwise.
	 */
	public static synchronized boolean clearQuarantine()
	{
		return getInstance().deleteAllItems();
	}
	
	/**
	 * reloadQuarantine() - Purges the QuarantineManager's internal cache and populates it with
	 * items currently on disk.
	 */
	public static synchronized void reloadQuarantine()
	{
		getInstance().reloadItems();
	}

	private static QuarantineManager instance = null;
	private static QuarantineManager getInstance() {
		if (instance == null) {
			// Create an instance of the Quarantine manager initialized to the
			// internal quarantine folder.
			instance = new QuarantineManager(quarantineDir);
		}
		
		return instance;
	}

	/**
	 * Keeps track of Quarantine items and handles restore operations.
	 */
	private static class QuarantineManager
	{
		/**
		 * The list of quarantined items managed by this class.
		 */
		private final ArrayList<QuarantineFile> items = new ArrayList<QuarantineFile>();
		
		private final Object lock = new Object();

	    /**
	     * The location of the quarantine.
	     */
	    private final String quarantineDir;

		/**
		 * The Android app context, provided by callers of this class.
		 */
		private Context appContext = null;
		
		/**
		 * Null when this singleton is not quarantining.
		 */
		private QuarantineThread quarantineThread = null;

		/**
		 * Null when this singleton is not restoring.
		 */
		private RestoreThread restoreThread = null;

		/**
		 * @param quarantineDir
		 */
		protected QuarantineManager( String quarantineDir )
		{
			Log2.logDebug("Creating a QuarantineSingleton for: " + quarantineDir);
		    this.quarantineDir = quarantineDir;
	
		    reloadItems();
		}

		/**
		 * @return the item count in a thread-safe way
		 */
		protected int getItemCount()
		{
			synchronized (lock) 
			{
				return items.size();
			}
		}
		
		private void clearItems() 
		{
			synchronized (lock) 
			{
				items.clear();
			}
		}
		
		private void addItem(QuarantineFile quarantineFile) 
		{
			synchronized (lock) 
			{
				items.add(quarantineFile);
			}
		}

		private void removeItem(QuarantineFile item) 
		{
			synchronized (lock) 
			{
				items.remove(item);
			}
		}
		
		private void ensureContext(Context context)
		{
			try {
				if (appContext == null) {
					// Getting context from activity or service might be too short lived.
					appContext = context.getApplicationContext();
				}
			} catch (Exception e) {
				// Shouldn't happen but we want to be safe.
			}
		}

		/**
		 * Reload the quarantine from the disk.
		 */
		protected void reloadItems()
		{
			Log2.logDebug("Loading quarantine");
	
			clearItems();
			
			try {
				// Reload all the application's quarantined entries
				File[] files = new File(quarantineDir).listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.isFile()) {
							
							if (file.getName().endsWith(".wqf")) {
								QuarantineFile qrt = new QuarantineFile(appContext, quarantineDir, file.getAbsolutePath());
								
								if (qrt.isLoaded()) {
									addItem(qrt);
								}
							}
						}
					}
				}
	
				Log2.logDebug(String.format("Quarantine loaded, %d entries found", getItemCount()));
			} catch (SecurityException se) {
				// The quarantine folder is not readable; leave the list empty.
			}
		}

		/**
		 * @param idx position in the quarantine list
		 * @return the value at the specified index
		 */
		protected QuarantineFile getItem( int idx )
		{
			synchronized (lock) 
			{
				return items.get(idx);
			}
		}
		
		/**
		 * Attempts to locate a quarantined item by filename.
		 * @param filename - The filename of the item.
		 */
		protected QuarantineFile findItem( String filename )
		{
			synchronized (lock) 
			{
				for( int i = 0; i < items.size(); i++ )
				{
					if( items.get(i).getQuarantinePath().compareToIgnoreCase(filename) == 0 )
						 return items.get(i);
				}
			}
			return null;
		}
		
		/**
		 * Deletes the specified quarantine item.
		 * @param item
		 */
		protected boolean deleteItem( QuarantineFile item )
		{
			boolean result = false;
			if( item.delete() )
			{
				// delete from the array as well
				removeItem(item);
				result = true;
			}
		
			return result;
		}

		/**
		 * Deletes all items in the quarantine.
		 * @return true if the list is empty afterwards
		 */
		protected boolean deleteAllItems()
		{
			synchronized (lock) 
			{
				for( int i = items.size() - 1; i >= 0; i-- )
				{
					// an entry whose file is already gone is dropped as well
					if( items.get(i).delete() || !new File(items.get(i).getQuarantinePath()).exists() )
						items.remove(i);
				}
				return items.size() == 0;
			}
		}

		/**
		 * Initiates a quarantine operation on the list of items.
		 * @param items - The items to be quarantined.
		 * @param callback - The QuarantineCallback instance to use for progress and errors.
		 * @return - true if the quarantine operation was started, false otherwise.
		 */
		protected boolean startQuarantine(Context context, QuarantineCallback callback, List<MalwareFoundItem> items )
		{
			boolean started = false;
			ensureContext(context);
			
			// Only start quarantining if we're currently not busy
			if (quarantineThread == null) 
			{
				quarantineThread = new QuarantineThread(this, context, callback, items);
				quarantineThread.start();
				started = true;
			}
			
			return started;
		}

		/**
		 * @return true if a quarantine operation is currently running, false otherwise.
		 */
		protected boolean isQuarantining()
		{
			return quarantineThread != null;
		}

		/**
		 * @return - The QuarantineCallback delegate object currently in use.
		 */
		protected QuarantineCallback getDelegate()
		{
			QuarantineThread thread = quarantineThread;
			return thread != null ? thread.getDelegate()
									: null;
		}
		
		/**
		 * Sets the delegate to the specified object.
		 * @param delegate - The QuarantineCallback delegate object.
		 */
		protected void setDelegate(QuarantineCallback delegate )
		{
			QuarantineThread thread = quarantineThread;
			if( thread != null )
				thread.setDelegate(delegate);
		}
		
		/**
		 * Initiates a restore operation on the list of items.
		 * @param items - The list of items to be restored.
		 * @param delegate - The RestoreCallback object that will receive the appropriate callbacks for installable installed apps.
		 * @return - true if the restore operation was started, false otherwise.
		 */
		protected boolean startRestore(Context context, RestoreCallback delegate, List<QuarantineFile> items )
		{
			boolean started = false;
			ensureContext(context);
			
			// Only start a restore operation if we're not currently restoring. 
			if (restoreThread == null)
			{
				restoreThread = new RestoreThread(this, context, delegate, items);
				restoreThread.start();
				started = true;
			}
			
			return started;
		}

		private static class RestoreThread extends Thread
		{
			private final Object progressLock = new Object();
			private final QuarantineManager owner;
			private RestoreCallback delegate;
			private final Context context;
			private final List<QuarantineFile> items;

			RestoreThread(QuarantineManager owner, Context context, RestoreCallback callback, List<QuarantineFile> items)
			{
				// The owning manager, whose restore slot is cleared when this thread finishes.
				this.owner = owner;
				
				this.delegate = callback;
				
				this.context = context;
				
				// The items to restore.
				this.items = items;
			}

			/**
			 * Asynchronously carry out a restore operation.
			 */
			@Override
			public void run()
			{
				int numItemsFailedToRestore = 0;
				
				PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = null;
				// We don't expect mgr to ever be null, but just to make sure we're safe...
				if (mgr != null)
				{
					wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AcmeGuard");
				}
				if (wl != null)
				{
					wl.acquire(60 * 10 * 1000L /*10 minutes*/);
				}
				
				try
				{
					// Notify the delegate that the restore operation has begun
					synchronized (progressLock)
					{
						if (delegate != null)
							delegate.onProcessStarted();
					}
					
					Log2.logDebug("Restore process initiated");

					for (int i = 0; i < items.size(); i++)
					{
						// Grab a reference to the current item
						final QuarantineFile item = items.get(i);

						if (item.getMalwareFoundType() == MalwareFoundType.InstalledApp)
						{
							reportProgress(MalwareFoundType.InstalledApp, item.getPackageDisplayName(), i);
	
							try
							{
								if (!restoreApp(item))
								{
									numItemsFailedToRestore++;
								}
							}
							catch (Exception e)
							{
								// Increment error count for communication purposes.
								numItemsFailedToRestore++;
							}
						} 
						else 
						{
							reportProgress(MalwareFoundType.File, item.getOriginalPath(), i);
	
							try
							{
								restoreFile(item);
							}
							catch (Exception e)
							{
								// Increment error count for communication purposes.
								numItemsFailedToRestore++;
							}
						}
					}

					Log2.logDebug("Restore process finished");
				}
				finally
				{
					try
					{
						// Report that the operation has finished
						synchronized (progressLock)
						{
							if (delegate != null)
								delegate.onProcessFinished(numItemsFailedToRestore);
							
							delegate = null;
						}
					}
					finally
					{
						// Ensure that we clear the restoring flag, or else
						// the Quarantine Manager is now locked for restoring.
						owner.restoreThread = null;
						
						if (wl != null && wl.isHeld())
						{
							wl.release();
						}
					}
				}
			}

			private static String getRestorePath( QuarantineFile qrt )
			{
				String path = qrt.getOriginalPath();
				
				if (path.contains(File.separator))
				{
					// Keep the last path segment, including its leading separator.
					return path.substring(path.lastIndexOf(File.separator));
				}
				// No separator: prepend one to the bare name.
				else
				{
					return File.separator + path;
				}			
			}
			
			/**
			 * Copies the executable from the quarantined location to a temporary folder in Downloads
			 * Prompts user to install app through the delegate (only if not already installed)
			 * Deletes the quarantine entry if the app is installed afterwards
			 * @param qrt
			 * @return true if the package is installed afterwards
			 * @throws IOException 
			 */
			private boolean restoreApp(QuarantineFile qrt) throws IOException
			{
				// Temp directory path for the restored file
				String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
				String dirName = rootPath + File.separator + "q" + (new Random()).nextInt(Integer.MAX_VALUE);
				
				// Generate a path for this file that keeps its original file name
				String path = dirName + getRestorePath(qrt);
				qrt.restoreTo(path);					
				
				boolean addedToIgnore = false;
				if (IgnoreListManager.indexOfAppEntry(context, qrt.getPackageName()) == -1) {
					// Temporarily ignore this app until the installer sends back a result
					IgnoreListManager.ignoreQuarantineEntry(context, qrt);
					addedToIgnore = true;
				}
				
				if (delegate == null)
				{
					Log2.logWarning("Called restoreApp with delegate set to NULL");
				}
				else
				{
					if (!ScanController.isPackageInstalled(context, qrt.getPackageName())) 
					{
						// Remember the pending restore so it can be completed after the delegate's action
						EnginePrefs.putString2(context, "PREF_RESTORE_PACKAGE_NAME", qrt.getPackageName());
						EnginePrefs.putString2(context, "PREF_RESTORE_QRT_FILEPATH", qrt.getQuarantinePath());
						EnginePrefs.putString2(context, "PREF_RESTORE_QRT_TEMPNAME", path);
						
						delegate.onInstallRequested(path, qrt);
					} 

					// Sleep for a bit for whatever action chosen to complete
					try
					{
						Thread.sleep(500);
					}
					catch (Exception e)
					{
						Logger.logError("Error thrown: ", e);
					}
				}
				
				// Here, we want to return true if the package was installed (it might have already been installed)
				boolean result = ScanController.isPackageInstalled(context, qrt.getPackageName());
				
				// Delete the temp directory
				(new File(path)).delete();
				(new File(dirName)).delete();
				
				if (result)
				{
					// The app is installed again, so the quarantine entry is no longer needed.
					EnginePrefs.putString2(context, "PREF_RESTORE_PACKAGE_NAME", "");
					EnginePrefs.putString2(context, "PREF_RESTORE_QRT_FILEPATH", "");
					EnginePrefs.putString2(context, "PREF_RESTORE_QRT_TEMPNAME", "");

					owner.deleteItem(qrt);
				}
				else
				{
					// Not installed: clear the pending restore and undo the temporary ignore
					Log2.logDebug("Package was not installed");
					
					EnginePrefs.putString2(context, "PREF_RESTORE_PACKAGE_NAME", "");
					EnginePrefs.putString2(context, "PREF_RESTORE_QRT_FILEPATH", "");
					
					if (addedToIgnore)
						IgnoreListManager.removeAppEntryByPackage(context, qrt.getPackageName());
				}
				
				// Return true if the package is installed
				return result;
			}
	
			/** 
			 * Copies the file to the original path.
			 * Deletes the quarantine entry
			 * @param qrt
			 * @throws IOException 
			 */
			private void restoreFile(QuarantineFile qrt) throws IOException
			{							
				qrt.restoreTo(qrt.getOriginalPath());
	
				IgnoreListManager.ignoreQuarantineEntry(context, qrt);
	
				owner.deleteItem(qrt);				
			}
	
			private void reportProgress(MalwareFoundType type, String itemName, int idx)
			{
				int pctItemsProcessed = (int) Math.round(idx * 1.0 / items.size() * 100.0);
	
				synchronized (progressLock)
				{
					if (delegate != null)
						delegate.onItemProgress(type, itemName, pctItemsProcessed);
				}
			}			
		}

		private static class QuarantineThread extends Thread
		{
			private final Object progressLock = new Object();
			private final QuarantineManager owner;
			private QuarantineCallback delegate;
			private final Context context;
			private final List<MalwareFoundItem> items;

			QuarantineThread(QuarantineManager owner, Context context, QuarantineCallback callback, List<MalwareFoundItem> items)
			{
				// The owning manager, whose quarantine slot is cleared when this thread finishes.
				this.owner = owner;
				
				this.delegate = callback;
				
				this.context = context;
				
				// The items to quarantine.
				this.items = items;
			}

			/**
			 * Asynchronously carry out a quarantine operation.
			 */
			@Override
			public void run()
			{
				int numErrors = 0;
				
				PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = null;
				// We don't expect mgr to ever be null, but just to make sure we're safe...
				if (mgr != null)
				{
					wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AcmeGuard");
				}
				if (wl != null)
				{
					wl.acquire(60 * 10 * 1000L /*10 minutes*/);
				}

				try
				{
					// Suspend saving of the malware stores until the operation has finished.
					MalwareFileStore.suspendSaving(context);
					MalwareAppStore.suspendSaving(context);

					// Notify the delegate that the operation has begun
					synchronized (progressLock)
					{
						if (delegate != null)
							delegate.onProcessStarted();
					}
					
					Log2.logDebug("Quarantine process initiated");

					for (int i = 0; i < items.size(); i++)
					{
						// Grab a reference to the current item
						final MalwareFoundItem item = items.get(i);

						if (item instanceof InstalledAppItem)
						{
							InstalledAppItem foundApp = (InstalledAppItem) item;
	
							reportProgress(MalwareFoundType.InstalledApp, foundApp.getDisplayName(), i);
	
							boolean quarantineFlag = EngineSdkLicense.isOptionEnabled(context, EngineOption.OPTION_QRESTORE);

							if( quarantineFlag )
							{
	  							try
								{
									boolean quarantined = quarantineApp(foundApp);
									if (quarantined)
									{
										MalwareAppStore.removeAppMatch(context, foundApp.getPackageName());
									}
								}
								catch (Exception e)
								{
									if (IOException.class.isInstance(e))
									{
										// Notify the delegate that we want to quarantine this item
										if (delegate != null)
										{
											// Inform the app that there was an issue
											boolean remove = delegate.onItemError(foundApp, e);
											if (remove)
											{
												try
												{
													boolean quarantined = delegate.onAppQuarantined(foundApp, null);
													if (quarantined)
													{
														MalwareAppStore.removeAppMatch(context, foundApp.getPackageName());
													}
												}
												catch (Exception ex)
												{
													// Do nothing, just don't let things get messed up.
												}
											}
										}
									}
									else
									{
										// Increment error count for communication purposes.
										numErrors++;
									}
								}
							}
							else
							{
								try
								{
									if (delegate != null)
									{
										boolean quarantined = delegate.onAppQuarantined(foundApp, null);
										if (quarantined)
										{
											// The delegate indicated that we should discard this item
											// so remove it from the internal list so we don't keep
											// trying to quarantine it.
											MalwareAppStore.removeAppMatch(context, foundApp.getPackageName());
										}
									}
								}
								catch (Exception e)
								{
									// Increment error count for communication purposes.
									numErrors++;
								}
							}
						} 
						else if (item instanceof MalwareFoundItemFile)
						{
							MalwareFoundItemFile foundFile = (MalwareFoundItemFile) item;
							
							if( EngineSdkLicense.isOptionEnabled(context, EngineOption.OPTION_QRESTORE) )
							{
    							try
								{
									QuarantineFile qrt = createQuarantineItem(foundFile);
									if( qrt != null )
									{
										MalwareFileStore.removeFileMatch(context, foundFile.getFilePath());
										qrt.commitQuarantine();
									}
								}
								catch (FileNotFoundException e)
								{
									// Remove this item since we can't figure how to process it...
									MalwareFileStore.removeFileMatch(context, foundFile.getFilePath());
								}
								catch (Exception e)
								{
									if (IOException.class.isInstance(e))
									{
										// Notify the delegate that we want to quarantine this item
										if (delegate != null)
										{
											// Inform the app that there was an issue
											boolean remove = delegate.onItemError(foundFile, e);
											if (remove)
											{
												File zapFile = new File(foundFile.getFilePath());
												if (zapFile.exists())
												{
													zapFile.delete();
												}

												// Remove this item from the internal list so we don't have to process it later...
												MalwareFileStore.removeFileMatch(context, foundFile.getFilePath());			
											}
										}
									}
									else
									{
										// Increment error count for communication purposes.
										numErrors++;
									}
								}
							}
							else
							{
								File zapFile = new File(foundFile.getFilePath());
								if (zapFile.exists())
								{
									zapFile.delete();
								}
								// Remove this item from the internal list so we don't have to process it later...
								MalwareFileStore.removeFileMatch(context, foundFile.getFilePath());
							}
							// Reported once the file is quarantined, so its category can be found there.
							reportProgress(MalwareFoundType.File, foundFile.getFilePath(), i);
						}
					}			
				
					Log2.logDebug("Quarantine process finished");
				}
				finally
				{
					try
					{
						// Write the malware stores to disk and resume saving.
						MalwareFileStore.resumeSaving(context);
						MalwareAppStore.resumeSaving(context);
					}
					finally
					{
						try
						{
							// Ensure that the quarantine flag is cleared,
							// otherwise, we're never allowed to quarantine again.
							owner.quarantineThread = null;

							// Report that the operation has finished
							synchronized (progressLock)
							{
								if (delegate != null)
									delegate.onProcessFinished(numErrors);
								
								delegate = null;
							}
						}
						finally
						{
							if (wl != null && wl.isHeld())
							{
								wl.release();
							}
						}
					}
				}
			}
			
			private QuarantineCallback getDelegate()
			{
				synchronized (progressLock)
				{
					return delegate;
				}
			}
			
			private void setDelegate(QuarantineCallback delegate)
			{
				synchronized (progressLock)
				{
					this.delegate = delegate;
				}
			}

			private QuarantineFile createQuarantineItem(MalwareFoundItem item) throws IOException, JSONException
			{
				QuarantineFile quarantineFile = new QuarantineFile(context, owner.quarantineDir, item);
	
				owner.addItem(quarantineFile);
				
				return quarantineFile;
			}
	
			/**
			 * Quarantines the specified app; returns true if it is no longer installed afterwards.
			 */
			private boolean quarantineApp(InstalledAppItem item) throws IOException, JSONException
			{	
				boolean result = false;
				
				if( delegate == null )
					Log2.logWarning("Called quarantineApp with delegate set to NULL");
				else {
					// Make a quarantine entry so we can uninstall
					QuarantineFile quarantineFile = createQuarantineItem(item);
										
					if (quarantineFile != null) 
					{
						// Notify the delegate that an item has been placed in quarantine
						delegate.onAppQuarantined(item, quarantineFile);
		
						// Sleep for a bit for whatever action chosen to complete
						try
						{
							Thread.sleep(1000);
						}
						catch (Exception e)
						{
							Logger.logError("Error thrown: ", e);
						}
	
						// Keep the quarantine entry only if the app was successfully uninstalled
						result = ! ScanController.isPackageInstalled(context, item.getPackageName());
						
						if( result )
							quarantineFile.commitQuarantine();
						else
							owner.deleteItem(quarantineFile);
					}
				}
				
				return result;
			}
			
			private void reportProgress(MalwareFoundType type, String itemName, int idx)
			{
				int pctItemsProcessed = (int) Math.round(idx * 1.0 / items.size() * 100.0);
	
				synchronized (progressLock)
				{
					if (delegate != null)
						delegate.onItemProgress(type, itemName, pctItemsProcessed);
				}
			}			
		}
	}

	// The expected location for Quarantine files
	private static String quarantineDir = Environment.getExternalStorageDirectory().getPath() + "/webroot/quarantine/";
}
