/*
 * Decides whether the engine may run and records which options a license grants. checkLicense
 * passes when a listed package activates its embedded keycode, when the package name is accepted
 * as built in, or when the stored license reports needsRefresh(). Otherwise it logs, clears the
 * options and throws an unchecked exception. activate validates a keycode through CloudManager,
 * checks the requested options against the license, stores them as boolean preferences through
 * OptionStore and sets up AdapiHelper, clearing the options on any license exception. All state
 * lives in static fields, and the most recently built instance is the one the package activation
 * path uses.
 */
package com.obdator.engine.common;

import android.content.Context;

import com.obdator.engine.AdapiHelper;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerDisabledKeycode;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerEngineNotActivated;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerException;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerInvalidKeycode;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerInvalidParameters;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerKeycodeDisabled;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerLicenseCheckAuthFailure;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerNetworkError;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerUnexpectedError;
import com.obdator.engine.device.DigestUtil;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LicenseManagerBase {

    // The mode this license manager instance runs in.
    protected enum Mode {
        Sdk, Consumer, Enterprise
    }

    // Cached package checks and license state.
    private static Boolean webrootPackage = null;
    /**
     * Null until isNecPackage first runs; after that it holds the cached answer, even one forced
     * by an exception.
     */
    private static Boolean necPackage = null;
    /**
     * Once true, both isSdkLicensed and isLicensedCached return immediately.
     */
    private static boolean licensed = false;

    /**
     * The package activation path creates an Sdk-mode instance only when this is still null, then
     * calls activate on it.
     */
    private static LicenseManagerBase instance = null;

    private final Context appContext;
    private final Mode mode;

    protected LicenseManagerBase(Context appContext, Mode mode) {
        this.appContext = appContext.getApplicationContext();
        this.mode = mode;

        // Every construction replaces the static instance, so the newest manager wins.
        instance = this;

        // Outside SDK mode all options are enabled.
        if (mode != Mode.Sdk) {
            // With ALL, applyOptions writes true for each unset flag and notifies the lifecycle
            // listener if any flag changed.
            OptionStore.applyOptions(this.appContext, EngineOption.ALL);
        }
    }

    private static CloudManager getStore(Context context) {
        return CloudManager.getInstance(context);
    }

    private static LicenseInfo getLicense(Context context) {
        return getStore(context).getLicenseInfo();
    }

    private static void clearLicense(Context context) {
        // The listener is told before the flags disappear; the null set selects the removal branch
        // of applyOptions.
        EngineLifecycle.notifyBackground(context);

        // Remove all option flags.
        OptionStore.applyOptions(context, null);
    }

    private static class OptionStore {
        /**
         * Milliseconds of the last non-null applyOptions call; 0 means not loaded yet, so
         * getInitTime reads the stored preference.
         */
        private static long initTime = 0;

        private static void applyOptions(Context context, EnumSet<EngineOption> optionSet) {
            // Becomes true when a stored flag actually changes, and that decides whether the
            // listener is notified.
            boolean active = false;

            if (optionSet == null) {

                // Clearing removes every option key but leaves the timestamp alone and sends no
                // notification.
                for (EngineOption option : EngineOption.values()) {
                    String prefKey = optionKey(option);
                    if (prefKey != null) {
                        EnginePrefs.remove2(context, prefKey);
                    }
                }
            }
            else {
                for (EngineOption option : EngineOption.values()) {
                    String prefKey = optionKey(option);
                    if (prefKey != null) {
                        // Option keys are not in the boolean key table, so an unset flag reads as
                        // false.
                        boolean isigd = EnginePrefs.getBoolean(context, prefKey);
                        // A granted flag already true leaves active alone, and a dropped flag
                        // counts as a change only if it was set. For example, stored {FILE_SCAN}
                        // with requested {SECUREWEB} writes SECUREWEB, removes FILE_SCAN and
                        // notifies the listener.
                        if (optionSet.contains(option)) {
                            if (!isigd) {
                                EnginePrefs.putBoolean2(context, prefKey, true);
                                active = true;
                            }
                        }
                        else {
                            if (active || isigd) {
                                active = true;
                            }
                            EnginePrefs.remove2(context, prefKey);
                        }
                    }
                }
                // The timestamp is refreshed on every non-null apply, even when no flag changed.
                initTime = new Date().getTime();
                EnginePrefs.putLong2(context, "PREF_INIT_OPTION_INIT", initTime);
                if (active) {
                    EngineLifecycle.notifyForeground(context);
                }
            }
        }

        private static String optionKey(EngineOption option) {
            // The key is PREFCC_ plus the enum name, for example PREFCC_OPTION_SECUREWEB; a null
            // option gives null, which every caller skips.
            return option == null ? null : ("PREFCC_" + option.name());
        }

        protected static long getInitTime(Context context) {
            if (initTime == 0) {
                // A missing key reads as 0, which leaves initTime at 0, so the preference is read
                // again on the next call.
                initTime = EnginePrefs.getLong(context, "PREF_INIT_OPTION_INIT");
            }
            return initTime;
        }

        protected static boolean isOptionSet(Context context, EngineOption option) {
            String prefKey = optionKey(option);
            boolean result = prefKey != null ? EnginePrefs.getBoolean(context, prefKey) : false;
            return result;
        }

    }

    public static long getInitTime(Context context) {
        return OptionStore.getInitTime(context);
    }

    public static boolean isOptionEnabled(Context context, EngineOption option) {
        return OptionStore.isOptionSet(context, option);
    }

    public static void checkLicense(Context context) {

        // The checks run left to right, so the package activation runs first and on a miss can
        // block for up to 30 seconds.
        if (isSdkLicensed(context) || isLicensedCached(context) ||
                getLicense(context).needsRefresh()) {
            return;
        }

        final RuntimeException rtex;
        final String msg;

        // The stored disabled flag picks which of the two unchecked exceptions is thrown.
        if (getLicense(context).isDisabled()) {
            msg = "Engine license is disabled";
            rtex = new WRLicenseManagerKeycodeDisabled(msg);
        }
        else {
            msg = "Engine license is not valid. Make sure you called EngineLicenseManager::initLicense() before making any other SDK calls";
            rtex = new WRLicenseManagerEngineNotActivated(msg);
        }

        Log2.logError(msg);

        // Clearing before the throw makes later isOptionEnabled calls report false.
        clearLicense(context);

        throw rtex;
    }

    private static boolean isNecPackage(Context context) {

        if (necPackage == null) {
            try {
                // Exact match on two lowercased package names; any exception counts as no match
                // and is cached as well.
                String lccPackage1 = context.getPackageName().toLowerCase();
                necPackage = lccPackage1.equals("com.nec.android.necmobilesecurity.en") ||
                        lccPackage1.equals("com.nec.android.dmlite");
            }
            catch (Exception e) {
                necPackage = false;
            }
        }

        return necPackage;
    }

    private static boolean isCloudScanEnabled(Context context) {
        return EnginePrefs.getBoolean(context, "PREF_USE_CLOUD_BASED_SCANNING");
    }

    private static boolean isSdkLicensed(Context context) {
        // The local result starts true. A cached success returns at once, and so does a listed
        // package with cloud scanning off, without activating or caching anything.
        boolean licensed = true;
        if (!LicenseManagerBase.licensed) {
            if (isNecPackage(context)) {

                if (instance == null) {
                    instance = new LicenseManagerBase(context, Mode.Sdk);
                }

                if (isCloudScanEnabled(context)) {

                    try {

                        // Activate on an executor so that the attempt is bounded by a timeout.
                        final ExecutorService executor = Executors.newSingleThreadExecutor();

                        // invokeAll waits for the single task and cancels it if it is still
                        // running after 30000 ms. get() on a cancelled future then throws, and the
                        // outer catch turns that into false.
                        final List<Future<Boolean>> futures = executor.invokeAll(Collections.singletonList(new Callable<Boolean>() {

                            @Override
                            public Boolean call() {
                                return activateSdk();
                            }

                            public Boolean activateSdk() {
                                try {
                                    // The hex constant becomes bytes and then the keycode string
                                    // passed to activate; a null from fromHex yields false.
                                    byte[] bArg = DigestUtil.fromHex(
                                                    "414443442d4e4543452d373736322d433339442d41384345");
                                    if (bArg != null) {
                                        String sArg = new String(bArg);
                                        // A null option set makes activate request ALL; any
                                        // license failure lands in the catch and yields false.
                                        instance.activate(sArg, null);
                                        return true;
                                    }
                                }
                                catch (Exception e) {
                                }
                                return false;
                            }
                        }), 30000, TimeUnit.MILLISECONDS);

                        // By the time invokeAll returns, the task has finished or been cancelled,
                        // so shutdownNow only releases the worker thread.
                        executor.shutdownNow();

                        licensed = futures.size() > 0 && futures.get(0).get();
                    }
                    catch (Exception e) {
                        licensed = false;
                    }
                    // Only this branch writes the static flag; a stored false leaves the next
                    // check free to try activation again.
                    LicenseManagerBase.licensed = licensed;
                }
            }
            else {
                licensed = false;
            }
        }

        return licensed;
    }

    private static boolean isLicensedCached(Context context) {
        if (!licensed) {
            // A true package result is kept in the static flag; the package test itself is cached
            // in webrootPackage either way.
            licensed = isWebrootPackage(context);
        }

        return licensed;
    }

    private static boolean isWebrootPackage(Context context) {

        if (webrootPackage == null) {
            try {
                String appPackage = context.getPackageName().toLowerCase();
                // For example, com.obdator.app passes, while com.obdator.engine.demo fails because
                // engine-prefixed names are excluded.
                webrootPackage = (appPackage.startsWith("com.obdator.") ||
                            appPackage.startsWith("com.nec.android.necmobilesecurity.co")) &&
                             !appPackage.startsWith("com.obdator.engine.");
            }
            catch (Exception e) {
                webrootPackage = false;
            }
        }

        return webrootPackage;
    }

    protected final void activate(String keycode, EnumSet<EngineOption> optionSet)
            throws WRLicenseManagerDisabledKeycode, WRLicenseManagerInvalidKeycode,
                   WRLicenseManagerInvalidParameters, WRLicenseManagerLicenseCheckAuthFailure,
                   WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError {

        final Context appContext = this.appContext;

        try {
            if (appContext == null) {
                throw new WRLicenseManagerInvalidParameters("Invalid context");
            }
            // Keys shorter than ten characters are rejected before any network call; a null option
            // set then means all options.
            if (keycode == null || keycode.length() < 10) {
                throw new WRLicenseManagerInvalidParameters("Invalid keycode");
            }
            if (optionSet == null) {
                optionSet = EngineOption.ALL;
            }

            LicenseInfo licenseStore = getLicense(appContext);

            // 24 hours
            long refreshInterval = 86400000;

            try {
                // A network error is rethrown only when the stored license does not need refresh;
                // otherwise activation continues with the stored state.
                getStore(appContext).checkLicense(keycode, null, null, refreshInterval);
            }
            catch (WRLicenseManagerNetworkError e) {
                if (!licenseStore.needsRefresh()) {
                    throw e;
                }
            }

            // A stored license that does not need refresh after the check fails here, with a
            // distinct exception for disabled keys.
            if (!licenseStore.needsRefresh()) {
                if (licenseStore.isDisabled()) {
                    throw new WRLicenseManagerDisabledKeycode("Disabled keycode");
                }
                throw new WRLicenseManagerInvalidKeycode("Invalid keycode");
            }

            // Options the license lacks are rejected before anything is persisted.
            if (!licenseStore.hasFeatures(optionSet)) {
                throw new WRLicenseManagerInvalidParameters("This license key does not allow requested options");
            }

            // Sdk mode also requires license modules; this branch clears options itself, and the
            // outer catch clears them again before rethrowing.
            if (mode == Mode.Sdk && !getLicense(appContext).hasModules()) {
                Log2.logError("Engine license not a valid SDK license");
                clearLicense(appContext);
                throw new WRLicenseManagerInvalidParameters("Provided license key not valid for SDK usage");
            }

            // Persist the granted options.
            OptionStore.applyOptions(appContext, optionSet);

            // Set up ADAPI with the keycode.
            AdapiHelper adapiHelper = new AdapiHelper();
            adapiHelper.setupAdapi(appContext, keycode);
        }
        catch (WRLicenseManagerException e) {
            // Any license exception clears options and notifies the listener before propagating;
            // other runtime exceptions pass through without clearing.
            clearLicense(appContext);
            throw e;
        }
    }
}
