/*
 * Reports emergency calling as available exactly when PhoneNumbers says the device can make phone
 * calls.
 */
package com.obdator.security.sme.lockdown;

import android.content.Context;

import com.obdator.security.lockscreen.EmergencyChecker;
import com.obdator.security.sme.PhoneNumbers;

public class LockStatusChecker implements EmergencyChecker
{

    /* (non-Javadoc)
     * @see com.obdator.security.lockscreen.EmergencyChecker#isEmergencyAvailable(android.content.Context)
     */
    @Override
    public boolean isEmergencyAvailable(Context context) 
    {
        return PhoneNumbers.isPhoneCapable(context);
    }
    
}
