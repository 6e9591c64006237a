/*
 * Keeps the latest battery broadcast as display strings in static fields and exposes them through
 * static getters, with one private receiver registered while a listener is set. Setting a non-null
 * listener registers that receiver using the listener as its Context. Each battery broadcast then
 * reloads every text field from the intent extras and calls the listener. Setting null unregisters
 * the receiver. Before the first broadcast every text is empty, and since nothing resets the
 * fields, the last values stay readable after unregistering.
 */
package com.obdator.security.sme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.obdator.security.logging.Logger;

public class BatteryMonitor {

    /**
     * A second non-null listener replaces the first but keeps the existing registration, and it is
     * notified at once with the stored values.
     */
    public static void setDelegate(BatteryListener listener) {
        BatteryReceiver.setDelegate(listener);
    }

    /**
     * Turns true on the first broadcast and stays true, even after the listener is cleared,
     * because no code resets it.
     */
    public static boolean hasBatteryData() {
        return BatteryReceiver.hasBatteryData;
    }

    public static String getStatusText() {
        return BatteryReceiver.statusText;
    }

    public static String getHealthText() {
        return BatteryReceiver.healthText;
    }

    /**
     * A level of 87 gives "87%"; a missing level extra gives empty text.
     */
    public static String getLevelText() {
        return BatteryReceiver.levelText;
    }

    public static String getVoltageText() {
        return BatteryReceiver.voltageText;
    }

    /**
     * A raw reading of 315 gives "89F (31.5C)", as traced in getTemperatureText.
     */
    public static String getTemperatureText() {
        return BatteryReceiver.temperatureText;
    }

    public static String getTechnologyText() {
        return BatteryReceiver.technologyText;
    }

    /**
     * Called on the main thread after each battery broadcast, because the receiver is registered
     * without a handler. It is also called right away, on the caller's thread, when a listener is
     * set while the receiver is already registered.
     */
    public interface BatteryListener {

        public abstract void onBatteryChanged();
    }

    private static class BatteryReceiver extends BroadcastReceiver {

        /**
         * Non-null exactly while the receiver is registered; setDelegate uses it to choose between
         * registering and only notifying.
         */
        private static BatteryReceiver instance = null;

        private static boolean hasBatteryData = false;
        private static int smallIcon = 0;

        private static String statusText = "";
        private static String healthText = "";
        private static String levelText = "";
        private static String scaleText = "";
        private static String pluggedText = "";
        private static String voltageText = "";
        private static String temperatureText = "";
        private static String technologyText = "";

        /**
         * Display words filled once by loadStrings from resources, with English fallbacks; they
         * are null until the first broadcast.
         */
        private static String healthGood;
        private static String healthDead;
        private static String healthOverVoltage;
        private static String healthOverheated;
        private static String healthFailed;
        private static String healthUnknown;
        private static String plugAc;
        private static String plugUsb;
        private static String plugNone;
        private static String statusCharging;
        private static String statusDischarging;
        private static String statusFull;
        private static String statusNotCharging;
        private static String statusUnknown;

        static BatteryListener delegate = null;

        private static boolean initialized = false;

        /**
         * Kept because unregisterReceiver must be called on the same Context that registered the
         * receiver.
         */
        private static Context registeredContext = null;

        /**
         * Any exception the listener throws is swallowed so that it cannot escape onReceive.
         */
        private void notifyDelegate() {
            try {
                if (delegate != null) {
                    delegate.onBatteryChanged();
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * The listener must also be a Context; any other type fails the cast and is only logged.
         * Passing null unregisters using the context that registered the receiver. ACTION_BATTERY_CHANGED
         * is sticky, so registering delivers the current state right away.
         */
        public static void setDelegate(BatteryListener listener) {
            try {
                if (listener == null) {
                    // Captured before the fields are cleared, so unregistering still has the
                    // context that registered the receiver.
                    Context context = registeredContext;
                    delegate = listener;
                    if ((instance != null) && (context != null)) {
                        context.unregisterReceiver(instance);
                    }
                    instance = null;
                    registeredContext = null;
                } else {
                    delegate = listener;
                    Context context = (Context)delegate;
                    // Only the first listener's context is ever registered. A later listener gets
                    // the current values through notifyDelegate, but its context is never used.
                    if (instance == null) {
                        instance = new BatteryReceiver();
                        context.registerReceiver(instance, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                        registeredContext = context;
                    } else {
                        instance.notifyDelegate();
                    }
                }
            } catch (Exception e) {
                Logger.error("AppMonitor", "Exception occurred while setting battery watcher delegate");
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The strings load lazily here because reading resources needs a Context, and
            // onReceive is where this receiver first gets one.
            loadStrings(context);
            // The keys are the BatteryManager extra names; -1 marks an integer extra that the
            // broadcast left out.
            int status = intent.getIntExtra("status", -1);
            int health = intent.getIntExtra("health", -1);
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            int plugged = intent.getIntExtra("plugged", -1);
            int voltage = intent.getIntExtra("voltage", -1);
            int temperature = intent.getIntExtra("temperature", -1);
            String technology = intent.getStringExtra("technology");
            int smallIcon = intent.getIntExtra("icon-small", -1);

            hasBatteryData = true;
            BatteryReceiver.smallIcon = smallIcon;

            statusText = getStatusText(status);
            healthText = getHealthText(health);
            levelText = getLevelText(level);
            scaleText = getScaleText(scale);
            pluggedText = getPlugText(plugged);
            voltageText = getVoltageText(voltage);
            temperatureText = getTemperatureText(temperature);
            technologyText = getTechnologyText(technology);

            // Called last so the listener reads a complete, updated set of texts.
            notifyDelegate();
        }

        /**
         * Maps the BatteryManager health constants to display words; any other value, including
         * the -1 default, gives the unknown word.
         */
        private static String getHealthText(int health) {
            String healthText = "";

            switch (health) {
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    healthText = healthGood;
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    healthText = healthDead;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    healthText = healthOverheated;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    healthText = healthOverVoltage;
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    healthText = healthFailed;
                    break;
                default:
                    healthText = healthUnknown;
                    break;
            }

            return healthText;
        }

        private static String getPlugText(int plugged) {
            // plugged is a bit set in which bit 1 is AC and bit 2 is USB, and AC wins when both
            // are set. For example, 2 gives the USB word and 0 gives none.
            return ((plugged & 1) > 0) ? plugAc : ((plugged & 2) > 0) ? plugUsb : plugNone;
        }

        private static String getStatusText(int status) {
            // The numbers are the BatteryManager status constants: 2 charging, 3 discharging, 4
            // not charging and 5 full. The value 1, -1 or anything else gives the unknown word.
            return (status == 2) ? statusCharging :
                (status == 3) ? statusDischarging :
                (status == 5) ? statusFull :
                (status == 4) ? statusNotCharging : statusUnknown;
        }

        private static String getTemperatureText(int temp) {
            // Temperature arrives in tenths of a degree Celsius, so 315 gives c = 31.5 and f =
            // 31.5 * 9 / 5 + 32 = 88.7.
            double c = (temp / 10.0);
            double f = (c * 9.0 / 5.0 + 32.0);
            // Rounded to whole Fahrenheit and one decimal of Celsius, so 315 prints "89F (31.5C)";
            // the default locale picks the decimal separator.
            return String.format("%.0fF (%.1fC)", f, c);
        }

        private static String getLevelText(int level) {
            return (level > -1) ? Integer.toString(level)+"%" : "";
        }

        private static String getScaleText(int scale) {
            return (scale > -1) ? Integer.toString(scale) : "";
        }

        private static String getVoltageText(int voltage) {
            return (voltage > -1) ? Integer.toString(voltage)+"mV" : "";
        }

        private static String getTechnologyText(String technology) {
            return (technology != null) ? technology : "";
        }

        /**
         * Returns the default when the lookup throws or the resource string is empty.
         */
        private static String getResourceString(Context context, int resid, String defaultValue) {
            String value = "";
            try {
                value = context.getString(resid);
            } catch (Exception ignored) {
            }
            return (value.length() > 0) ? value : defaultValue;
        }

        /**
         * The body runs once per process, so the words keep the locale that was in effect at the
         * first broadcast.
         */
        private static void loadStrings(Context context) {
            if (!initialized) {
                healthGood = getResourceString(context, R.string.battery_health_good, "good");
                healthDead = getResourceString(context, R.string.battery_health_dead, "dead");
                healthOverVoltage = getResourceString(context, R.string.battery_health_over_voltage, "over voltage");
                healthOverheated = getResourceString(context, R.string.battery_health_overheated, "overheated");
                healthFailed = getResourceString(context, R.string.battery_health_failed, "failed");
                healthUnknown = getResourceString(context, R.string.battery_health_unknown, "unknown");
                plugAc = getResourceString(context, R.string.battery_plug_ac, "AC");
                plugUsb = getResourceString(context, R.string.battery_plug_usb, "USB");
                plugNone = getResourceString(context, R.string.battery_plug_none, "none");
                statusCharging = getResourceString(context, R.string.battery_status_charging, "charging");
                statusDischarging = getResourceString(context, R.string.battery_status_discharging, "discharging");
                statusFull = getResourceString(context, R.string.battery_status_full, "full");
                statusNotCharging = getResourceString(context, R.string.battery_status_not_charging, "not charging");
                statusUnknown = getResourceString(context, R.string.battery_status_unknown, "unknown");
            }
            initialized = true;
        }
    }

}
