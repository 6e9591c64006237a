/*
 * Rewrites a preference's summary with the failed-logins-before-capture description string filled
 * with the new value whenever that preference changes.
 */
package com.obdator.security.sme.admin;

import android.preference.Preference;

import com.obdator.security.sme.R;

class FailedLoginCaptureListener implements Preference.OnPreferenceChangeListener
{
    final SettingsActivity activity;
    
    FailedLoginCaptureListener(SettingsActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public boolean onPreferenceChange(Preference pref, Object newval)
    {
        activity.setFormattedSummary(pref, R.string.settings_num_failed_logins_before_capture_desc, newval.toString());
        
        // Returning true lets the preference keep the new value.
        return true;
    }
}
