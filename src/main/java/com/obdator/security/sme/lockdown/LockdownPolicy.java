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
     * @see com.obdator.security.lockscreen.LockPolicy#isUnlockReady(android.content.Context)
     */
    @Override
    public boolean isUnlockReady(Context context) 
    {
        return DeviceAdminHelper.ensurePasswordSecured(context);
    }
    
    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockPolicy#enforceLock(android.content.Context)
     */
    @Override
    public void enforceLock(Context context) 
    {
        DeviceAdminHelper.lockDownDevice(context);
    }
    
    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockPolicy#onAttemptsExhausted(android.content.Context)
     */
    @Override
    public void onAttemptsExhausted(Context context) 
    {
        // Sets the "rw" flag read by LostDeviceLockdown. Once it is true, isUnlockEnabled returns
        // false and applyLock no longer clears "ild".
        AppPreferences.putBoolean(context, "rw", true);
    }
    
    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockPolicy#isEmergencyMode(android.content.Context)
     */
    @Override
    public boolean isEmergencyMode(Context context) 
    {
        // Both checks must hold. The && skips the password check when the keyguard is not
        // restricted.
        return DeviceAdminHelper.isKeyguardRestricted(context) &&
            DeviceAdminHelper.ensurePasswordSecured(context);
    }

    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.LockPolicy#isRecoveryAvailable()
     */
    @Override
    public boolean isRecoveryAvailable() 
    {
        return DeviceAdminHelper.isDeviceAdminSupported();
    }
    
}
