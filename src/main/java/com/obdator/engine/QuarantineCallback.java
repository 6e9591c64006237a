package com.obdator.engine;

/**
 * QuarantineCallback receives notifications during the quarantine process.
 */
public interface QuarantineCallback 
{
	/** 
	 * Notifies the delegate that quarantine operation started.
	 */
	public void onProcessStarted();	
	
	/**
	 * Notifies the delegate that the operation finished.
	 * @param errorCount - The number of items that were not quarantined due to error during the process.
	 */
	public void onProcessFinished(int errorCount);
	
	/**
	 * Notifies the delegate of progress.
	 * @param type - The type of item being operated on (File or InstalledApp).
	 * @param name - The name of the item being operated on (File name or app name).
	 * @param percentComplete - Percentage of the task that has been completed (0 - 100).
	 */
	public void onItemProgress(MalwareFoundType type, String name, int percentComplete);	

	/**
	 * Notifies the delegate that an error was encountered during the process.
	 * @param item - The item that failed to quarantine.
	 * @param ex - The Exception object representing the error.
	 * @return - true if the item should be deleted as a result of the error, false otherwise.
	 */
	public boolean onItemError(MalwareFoundItem item, Exception ex);
	
	/** 
	 * Notifies the delegate that an application is being quarantined.
	 * @param app - An InstalledAppItem instance for the application being quarantined.
	 * @param quarantineItem - The QuarantineFile instance for the item.
	 * @return - True if the item was quarantined, false otherwise.
	 */
	public boolean onAppQuarantined(InstalledAppItem app, QuarantineFile quarantineItem);
}
