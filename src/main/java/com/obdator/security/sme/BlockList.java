package com.obdator.security.sme;

import android.content.Context;

/**
 * Static facade over one "BlockList" PhoneList. Every method locks on the class, so store calls
 * never run concurrently through this class.
 */
public class BlockList {
	private static PhoneList store = null;
	
	/**
	 * Retrieve reference to the BlockList store
	 * @return a reference to the BlockList store
	 */
	private static synchronized PhoneList getStore() {
		// Created on first use and kept for the life of the process.
		if (store == null) {
			store = new PhoneList("BlockList");
		}
		return store;
	}
	
	/**
	 * Add a phone number to the blocklist
	 * @param phone Phone number to use as entry
	 * @param name Name of sender (for logging/display purposes) 
	 */
	public static synchronized void addBlockedNumber(Context context, String phone, String name) {
		getStore().addEntry(context, phone, name);
	}
	
	/**
	 * Update an entry in the BlockList store
	 * @param context Application context
	 * @param id Entry id
	 * @param phone Phone number of sender
	 * @param name Name of sender
	 */
	public static synchronized void addBlockLogEntry(Context context, int id, String phone, String name) {
		// Changes the existing entry with this id rather than appending a new one. updateEntry does
		// not write the file, so the store is saved here.
		getStore().updateEntry(context, id, phone, name);
		getStore().save(context);
	}
	
	/// Remove one specific entry by id
	public static synchronized void removeBlockLogEntry(Context context, int id) {
		getStore().removeById(context, id);
	}

	/**
	 * Remove a phone number from the blocklist
	 * @param phone Phone number to remove
	 */
	public static synchronized void removeBlockedNumber(Context context, String phone) {
		getStore().removeByPhone(context, phone);
	}
	
	/**
	 * Check if a phone number is on the blocklist
	 * @param phone Phone number to check
	 * @return non-negative index integer if found, -1 if not
	 */
	public static synchronized int getBlockStatus(Context context, String phone) {
		// Index refers to the store's current order; it can change after any add or remove.
		return getStore().findIndexByPhone(context, phone);
	}

	/**
	 * Check if a number matches a rule in the list
	 * @param phone Phone number to check
	 * @return non-negative index integer if found, -1 if not
	 */
	public static synchronized int getNumberRule(Context context, String phone) {
		// Looks the phone string up through the store's email lookup, not its phone lookup.
		return getStore().findIndexByEmail(context, phone);
	}

	/**
	 * Get the id of the entry at this index
	 * @param index index of entry
	 * @return id of entry
	 */
	public static synchronized int getBlockLogId(Context context, int index) {
		return getStore().getId(context, index);
	}

	/**
	 * Get the display name for this entry
	 * @param index index of entry
	 * @return display name of entry
	 */
	public static synchronized String getBlockLogName(Context context, int index) {
		return getStore().getName(context, index);
	}

	/**
	 * Get the phone number for this entry
	 * @param index index of entry
	 * @return phone number of entry
	 */
	public static synchronized String getBlockLogPhone(Context context, int index) {
		return getStore().getPhone(context, index);
	}

	/**
	 * Get number of entries in the store
	 * @return count of entries
	 */
	public static synchronized int getBlockLogCount(Context context) {
		return getStore().count(context);
	}

	/**
	 * Clears the store
	 */
	public static synchronized void clearBlockLog(Context context) {
		getStore().clear(context);
	}
	
    protected static boolean matchesPhoneNumber(Context context, String incomingNumber)
    {
    	return PhoneNumbers.isValidPhoneNumber(context, incomingNumber);
    }
}
