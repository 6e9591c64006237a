package com.obdator.engine.common.license;

import android.content.Context;

import com.google.gson.Gson;

/**
 * Leaves the licence store as a passed licence check leaves it, through the check's own code
 * (the cloud stand-in refuses every check).
 */
public final class PassedLicenseCheck {
    public static void leave(Context context, String keycode) throws Exception {
        StradaModels.LicenseResult ok = new Gson().fromJson(
                "{\"Result\":{\"status\":0},\"License\":{\"daysleft\":30}}", StradaModels.LicenseResult.class);
        new LicenseCheckResponse(ok).applyToStore(keycode, LicenseStore.getInstance(context));
    }
}
