package com.obdator.security.sme.admin;

import android.content.Context;

import com.obdator.security.authentication.LoginFailurePolicy;
import com.obdator.security.sme.AppPreferences;

/**
 * Failure policy that either wipes or locks out, never both, with capture and password reset
 * always off.
 */
public class FailedLoginWipePolicy implements LoginFailurePolicy
{
    /* (non-Javadoc)
     * @see com.obdator.security.authentication.LoginFailurePolicy#getLockoutDuration(android.content.Context)
     */
    @Override
    public long getLockoutDuration(Context context) 
    { 
        // With wipe enabled there is no lockout; otherwise the lockout is 3600, in the interface's
        // units.
        if (isWipeEnabled(context))
        {
            return 0; 
        }
        
        return 3600;
    }

    /* (non-Javadoc)
     * @see com.obdator.security.authentication.LoginFailurePolicy#isCaptureEnabled(android.content.Context)
     */
    @Override
    public boolean isCaptureEnabled(Context context) 
    {
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.obdator.security.authentication.LoginFailurePolicy#isPasswordResetAllowed(android.content.Context)
     */
    @Override
    public boolean isPasswordResetAllowed(Context context) 
    {
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.obdator.security.authentication.LoginFailurePolicy#isWipeEnabled(android.content.Context)
     */
    @Override
    public boolean isWipeEnabled(Context context) 
    {
        // Any positive limit enables wipe; zero or a negative value turns it off.
        return AppPreferences.getIntOrDefault(context, "PREF_MAXIMUM_FAILED_LOGINS_BEFORE_DEVICE_WIPE") > 0;
    }
}
