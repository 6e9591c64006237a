package com.obdator.security.sme.license;

import android.content.Context;

import com.obdator.engine.common.LmExceptions;
import com.obdator.security.logging.ContextCheck;
import com.obdator.security.sme.LicenseManager;
import com.obdator.security.sme.SafeAsyncTask;

import java.util.concurrent.ExecutionException;

/**
 * Perform actions required to authenticate license code values, so that they can be used to
 * determine if a well-known-password is permitted.
 */
public class LicenseAuthenticator implements ContextCheck {
    /**
     * Created on the first call to getInstance() and then reused.
     */
    private static LicenseAuthenticator instance = null;

    private LicenseAuthenticator() {}

    public static LicenseAuthenticator getInstance() {
        if (instance == null) {
            instance = new LicenseAuthenticator();
        }
        return instance;
    }

    @Override
    public boolean isSupported(Context context) {
        return true;
    }
    
    /**
     * Perform the required steps to authenticate the given candidate password for use with the
     * specified context.
     * 
     * @param context
     *            Context for application logic that wishes to use SME features.
     * @param password
     *            The password that will be authenticated for use.
     * @return {@code true} if license management is not in use; or if license management is in use,
     *         only if this is an authenticated well-known-password value
     */
    @Override
    public boolean isSupported(Context context, String password) {

        // Without a device id, license management is not in use.
        String deviceId = LicenseManager.getDeviceId(context);
        // A null device id means license management is not in use, and the password is accepted
        // without any check.
        boolean unlocked = deviceId == null;
        if (!unlocked) {
            final Context c = context; // due to scope rules
            final String dI = deviceId;
            final String p = password;
            // The check runs on a background task, but get() below blocks the calling thread until
            // it finishes.
            SafeAsyncTask<Void, Void, Boolean> task = new SafeAsyncTask<Void, Void, Boolean>() {
                
                @Override
                protected Boolean doInBackground2(Void... params) {
                    Boolean unlocked = true;
                    try {
                        unlocked = LicenseManager.verifyHashedPassword(c, dI, p);
                    } catch (LmExceptions.WRLicenseManagerException e) {
                        // A license manager exception counts as a failed verification.
                        unlocked = false;
                    }
                    return unlocked;
                }
            };

            try {
                unlocked = task.execute().get();
            } catch (InterruptedException | ExecutionException e) {
                // An interrupted or failed task also counts as a failed verification.
                unlocked = false;
            }

            if (unlocked) {

                // Only after a successful verification is the derived license code stored.
                String licenseHash = LicenseManager.convertPair(dI, password);
                LicenseManager.setLicenseCode(c, licenseHash);
            } else {
                // On failure, whether the device is registered with this password decides the
                // result.
                unlocked = LicenseManager.isDeviceRegistered(context, password);
            }
        }

        return unlocked;
    }
}
