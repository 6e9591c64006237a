/*
 * LicenseManagerBase subclass giving static access to the current CloudManager license keycode and
 * to a cached key field.
 */
package com.obdator.engine.common;

import android.content.Context;

public final class EngineSdkLicense extends LicenseManagerBase {

    private static EngineSdkLicense instance2 = null;
    private static String cachedKey = null;

    public static String getStore(Context context) {
        // Resolved through CloudManager on each call, so the value follows the current license
        // state.
        return CloudManager.getInstance(context).getLicenseInfo().getKeycode();
    }

    public static String getCachedKey() {
        return cachedKey;
    }

    protected EngineSdkLicense() {
        super(null, null);
    }
}
