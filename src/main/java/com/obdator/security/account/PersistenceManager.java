package com.obdator.security.account;

import android.util.Log;

/**
 * Provides a container manage storage of the LoginManager's persistent state
 */
public class PersistenceManager
{
    /**
     * Process-wide and not synchronized. LoginManager cancels itself while this is still null, so
     * setStore must run before that activity starts.
     */
    private static PersistenceStore store = null;

    /**
     * Sets the store used by the PersistenceManager to create and update persisted data
     *
     * @param store the storage implementation to use
     */
    public static void setStore(PersistenceStore store)
    {
        PersistenceManager.store = store;
    }


    /**
     * Indicates whether the store has been properly initialized.
     *
     * @return  Returns true if a store has been set, false otherwise.
     */
    public static boolean isInitialized()
    {
        return store != null;
    }

    /**
     * Retrieves the store implementation currently registered with the PersistenceManager.
     *
     * @return The current PersistentStore implementation in use.
     */
    public static PersistenceStore getStore()
    {
        if (store == null)
        {
            Log.e(PersistenceStore.class.getName(), "PersistenceManager not properly initialized.");
        }

        // Logs but still returns null when uninitialized, so callers must check the result.
        return store;
    }

}
