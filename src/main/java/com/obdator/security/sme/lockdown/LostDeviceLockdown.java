package com.obdator.security.sme.lockdown;

import android.content.Context;
import android.text.TextUtils;

import com.obdator.engine.LostDeviceSettings;
import com.obdator.security.lockscreen.LockSession;
import com.obdator.security.sme.AppPreferences;
import com.obdator.security.sme.DeviceAdminHelper;
import com.obdator.security.sme.LdpLog;
import com.obdator.security.sme.MobilePortal;
import com.obdator.security.sme.PhoneNumbers;

/**
 * Lock session whose whole state lives in app preferences, so a lock survives restarts and every
 * instance sees the same state.
 */
public class LostDeviceLockdown implements LockSession
{
    
    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockSession#isLockActive(android.content.Context)
     */
    @Override
    public boolean isLockActive(Context context) 
    {
        // Locked while either "ild" or the SIM lockdown flag is set. clearLock clears both, the
        // second through recordSimSerial.
        return  AppPreferences.getBoolean(context, "ild", false) ||
            AppPreferences.getBoolean(context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN", false);
    }
    
    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockSession#clearLock(android.content.Context)
     */
    @Override
    public void clearLock(Context context) 
    {
        AppPreferences.putBooleanIfChanged(context, "ild", false);
        AppPreferences.putStringIfChanged(context, "PREF_LOST_DEVICE_SMS_TEXT", ""); // reset it
        AppPreferences.putBooleanIfChanged(context, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
        
        // Only a SIM lockdown records the current card. That accepts the card for later checks and
        // clears the SIM flag.
        if (AppPreferences.getBooleanOrDefault(context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN"))
        {
            recordSimSerial(context);
        }
    }

    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockSession#startUnlockFlow(android.content.Context)
     */
    @Override
    public void startUnlockFlow(Context context) 
    {
        // Same resets as clearLock, but the SIM lockdown flag and the stored serial list are left as
        // they are.
        AppPreferences.putBooleanIfChanged(context, "ild", false);
        AppPreferences.putStringIfChanged(context, "PREF_LOST_DEVICE_SMS_TEXT", ""); // reset it
        AppPreferences.putBooleanIfChanged(context, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
    }

    /**
     * Appends the inserted card's serial to the comma separated list and ends the SIM lockdown.
     * The flag is tested again, so a call outside SIM lockdown changes nothing.
     */
    private void recordSimSerial(Context context)
    {
        if (AppPreferences.getBooleanOrDefault(context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN")) 
        {
            String newSerial = PhoneNumbers.getSimSerial(context);
            String oldSerial = AppPreferences.getStringOrDefault(context, "PREF_LOST_DEVICE_SIMCARD_SN");
            
            if (!TextUtils.isEmpty(newSerial) && oldSerial.indexOf(newSerial) < 0) 
            {
                // Append the new serial to the stored list
                AppPreferences.putString(context, "PREF_LOST_DEVICE_SIMCARD_SN", oldSerial + "," + newSerial);
            }
            
            // reset it
            AppPreferences.putBoolean(context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN", false);
            // Read again so the cleanup below sees the list just written.
            oldSerial = AppPreferences.getStringOrDefault(context, "PREF_LOST_DEVICE_SIMCARD_SN");
            
            // Once a real SIM serial is present, drop the 'none' placeholder from the stored list
            if(!newSerial.equals("none") && oldSerial.contains("none")) 
            {
                // Only the first placeholder goes. For example "none,A1" becomes "A1", and
                // "A1,none" also becomes "A1".
                if(oldSerial.contains("none,"))
                {
                    oldSerial = oldSerial.replaceFirst("none,", "");
                }
                else if(oldSerial.contains(",none"))
                {
                    oldSerial = oldSerial.replaceFirst(",none", "");
                }
                
                AppPreferences.putString(context, "PREF_LOST_DEVICE_SIMCARD_SN", oldSerial);
            }
        }
    }
    
    /**
     * With SIM watch on, a card missing from the stored list starts a SIM lockdown; the first card
     * seen is stored as the owner's. Clearing the lock (recordSimSerial) accepts the new card.
     */
    public void checkSimCard(Context context)
    {
        if (!LostDeviceSettings.isSimCardWatchEnabled(context) || isLockActive(context))
        {
            return;
        }
        String serial = PhoneNumbers.getSimSerial(context);
        String known = AppPreferences.getStringOrDefault(context, "PREF_LOST_DEVICE_SIMCARD_SN");
        if (TextUtils.isEmpty(known))
        {
            AppPreferences.putString(context, "PREF_LOST_DEVICE_SIMCARD_SN", serial);
        }
        else if (known.indexOf(serial) < 0)
        {
            AppPreferences.putBoolean(context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN", true);
            LdpLog.addEntry(context, 1, "SIMCARDLOCK");
            DeviceAdminHelper.lockDownDevice(context);
        }
    }

    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockSession#applyLock(android.content.Context)
     */
    @Override
    public void applyLock(Context context) 
    {
        // Before any lock is applied ("rw" unset), an "ild" flag is cleared while portal setup is
        // incomplete.
        if (!AppPreferences.getBooleanOrDefault(context, "rw"))
        {
            if (!MobilePortal.isSetupComplete(context) && 
                AppPreferences.getBooleanOrDefault(context, "ild"))
            {
                AppPreferences.putBoolean(context, "ild", false);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockSession#getLockMessage(android.content.Context, java.lang.String)
     */
    @Override
    public String getLockMessage(Context context, String key) 
    {
        String text = null;
        
        // The key match ignores case; any other key gives null.
        if (key.compareToIgnoreCase("PREF_LOST_DEVICE_SMS_TEXT") == 0)
        {
            text = getLockBanner(context);
        }
        
        return text;
    }
    
    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockSession#getLockBanner(android.content.Context)
     */
    @Override
    public String getLockBanner(Context context) 
    {
        // Returns an empty string, not null, when no message is stored; clearLock also resets it
        // to empty.
        String text = AppPreferences.getString(context, "PREF_LOST_DEVICE_SMS_TEXT", "");
        
        return text;
    }
    
    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockSession#isUnlockEnabled(android.content.Context)
     */
    @Override
    public boolean isUnlockEnabled(Context context) 
    {
        // Stays enabled until LockdownPolicy.onAttemptsExhausted sets "rw".
        return !AppPreferences.getBooleanOrDefault(context, "rw");
    }
    
}
