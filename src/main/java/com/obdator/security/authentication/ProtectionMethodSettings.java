/*
 * Preference screen that lets the user pick None, Pattern, PIN or Password protection and returns
 * the pick to the caller. onCreate reads the minimum quality and the authentication flag from the
 * intent. onPostCreate then builds the list, enabling each choice only when the minimum is at or
 * below the quality that choice needs. A click finishes with RESULT_OK and the type's toString()
 * in the "ProtectionType" extra.
 */
package com.obdator.security.authentication;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Window;

import com.obdator.security.AppResources;

public class ProtectionMethodSettings extends PreferenceActivity {

    private boolean requireAuthentication;
    private int minimumQuality;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // the window feature has to be requested before the super class's onCreate
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra gives 0, the value of PASSWORD_QUALITY_UNSPECIFIED, which enables every
        // choice.
        minimumQuality = intent.getIntExtra("MinimumQuality", 0);
        requireAuthentication = intent.getBooleanExtra("RequireAuthentication", false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the minimum quality and authentication flag are already read
        // when the list is built.
        setupPreferences();
    }

    private void setupPreferences() {
        addPreferencesFromResource(AppResources.Integer.choose_protection_method);

        // Looked up by a literal key, while the choices use keys from string resources.
        PreferenceCategory category = (PreferenceCategory) findPreference("choose_protection_method");

        //
        // the none preference
        //
        PreferenceScreen none = (PreferenceScreen) findPreference(getString(AppResources.String.unlock_set_none_key));

        // if we need to authenticate then remove the set none choice
        if (requireAuthentication) {
            // Removed rather than disabled when authentication is required, so the choice is not
            // shown at all.
            category.removePreference(none);
        }

        // otherwise look at the minimum quality that we can use
        else {
            // DevicePolicyManager quality constants grow with strength, so at or below means this
            // choice is strong enough. Example: a minimum of PASSWORD_QUALITY_NUMERIC disables
            // None and Pattern but leaves PIN and Password enabled.
            if (minimumQuality <= DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                none.setEnabled(true);
                none.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        returnResult(LoginManager.ProtectionType.None);
                        return true;
                    }
                });
            }
            else {
                // Disabled choices get no click listener and show the disabled summary instead.
                none.setEnabled(false);
                none.setSummary(AppResources.String.unlock_set_unlock_disabled_summary);
            }
        }


        //
        // the pattern preference
        //
        PreferenceScreen pattern = (PreferenceScreen) findPreference(getString(AppResources.String.unlock_set_pattern_key));
        if (minimumQuality <= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
            pattern.setEnabled(true);
            pattern.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    returnResult(LoginManager.ProtectionType.Pattern);
                    return true;
                }
            });
        }
        else {
            pattern.setEnabled(false);
            pattern.setSummary(AppResources.String.unlock_set_unlock_disabled_summary);
        }

        //
        // the pin preference
        //
        PreferenceScreen pin = (PreferenceScreen) findPreference(getString(AppResources.String.unlock_set_pin_key));
        if (minimumQuality <= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
            pin.setEnabled(true);
            pin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    returnResult(LoginManager.ProtectionType.PIN);
                    return true;
                }
            });
        }
        else {
            pin.setEnabled(false);
            pin.setSummary(AppResources.String.unlock_set_unlock_disabled_summary);
        }

        //
        // the password preference
        //
        PreferenceScreen password = (PreferenceScreen) findPreference(getString(AppResources.String.unlock_set_password_key));
        password.setEnabled(true); // always available, the minimum quality is not checked
        password.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                returnResult(LoginManager.ProtectionType.Password);
                return true;
            }
        });
    }

    /**
     * Leaving without a click keeps the default cancelled result, so the caller gets no
     * ProtectionType extra.
     */
    private void returnResult(LoginManager.ProtectionType protectionType) {

        // set the result that will be returned to the caller activity
        Intent intent = new Intent();
        // The caller reads this string back to learn which choice was made.
        intent.putExtra("ProtectionType", protectionType.toString());

        setResult(RESULT_OK, intent);
        finish();
    }
}
