/*
 * Answers the login-failure policy questions from one stored setting: the maximum failed logins
 * before device wipe. When that setting is above zero, wiping is allowed and the reset interval is
 * 0; otherwise the interval is 3600. Locking the device and the master password are always turned
 * down.
 */
package com.obdator.security.sme.admin;

import android.content.Context;

import com.obdator.security.authentication.LoginFailurePolicy;
import com.obdator.security.sme.AppPreferences;

public class FailedLoginWipePolicy implements LoginFailurePolicy
{
    /* (non-Javadoc)
     * @see com.obdator.security.authentication.LoginFailurePolicy#getFailedLoginResetInterval(android.content.Context)
     */
    @Override
    public long getFailedLoginResetInterval(Context context) 
    { 
        // The interval depends only on canWipeDevice, so changing the wipe setting also changes
        // this value.
        if (canWipeDevice(context))
        {
            return 0; 
        }
        
        return 3600;
    }

    /* (non-Javadoc)
     * @see com.obdator.security.authentication.LoginFailurePolicy#shouldLockDevice(android.content.Context)
     */
    @Override
    public boolean shouldLockDevice(Context context) 
    {
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.obdator.security.authentication.LoginFailurePolicy#shouldUseMasterPassword(android.content.Context)
     */
    @Override
    public boolean shouldUseMasterPassword(Context context) 
    {
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.obdator.security.authentication.LoginFailurePolicy#canWipeDevice(android.content.Context)
     */
    @Override
    public boolean canWipeDevice(Context context) 
    {
        // Any value of 0 or below, including whatever getIntOrDefault returns as its default,
        // disables wiping. A value such as 5 enables it.
        return AppPreferences.getIntOrDefault(context, "PREF_MAXIMUM_FAILED_LOGINS_BEFORE_DEVICE_WIPE") > 0;
    }
}
