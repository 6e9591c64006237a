package com.obdator.security.sme.lockdown;

import android.content.Context;

import com.obdator.security.lockscreen.LockPolicy;
import com.obdator.security.sme.AppPreferences;
import com.obdator.security.sme.DeviceAdminHelper;

/**
 * Lock policy backed by DeviceAdminHelper and app preferences; instances hold no state, so any
 * instance gives the same answers.
 */
public class LockdownPolicy implements LockPolicy
{
    
    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockPolicy#isPasswordSecured(android.content.Context)
     */
    @Override
    public boolean isPasswordSecured(Context context) 
    {
        return DeviceAdminHelper.ensurePasswordSecured(context);
    }
    
    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockPolicy#lockDevice(android.content.Context)
     */
    @Override
    public void lockDevice(Context context) 
    {
        DeviceAdminHelper.lockDownDevice(context);
    }
    
    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockPolicy#markLockApplied(android.content.Context)
     */
    @Override
    public void markLockApplied(Context context) 
    {
        // Sets the "rw" flag read by LostDeviceLockdown. Once it is true, isLockPending returns
        // false and validateLockState no longer clears "ild".
        AppPreferences.putBoolean(context, "rw", true);
    }
    
    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockPolicy#isFullySecured(android.content.Context)
     */
    @Override
    public boolean isFullySecured(Context context) 
    {
        // Both checks must hold. The && skips the password check when the keyguard is not
        // restricted.
        return DeviceAdminHelper.isKeyguardRestricted(context) &&
            DeviceAdminHelper.ensurePasswordSecured(context);
    }

    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockPolicy#isSupported()
     */
    @Override
    public boolean isSupported() 
    {
        return DeviceAdminHelper.isDeviceAdminSupported();
    }
    
}
