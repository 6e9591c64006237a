/*
 * Sets and cancels the repeating broadcasts that drive scheduled scans and command polling, using
 * AlarmManager with RTC_WAKEUP. Every alarm here is a broadcast PendingIntent built from a fixed
 * action string with request code 0 and no flags. Building the same action again therefore yields
 * a matching PendingIntent, which is what lets the cancel calls and the cancel-before-set steps
 * remove an earlier alarm. scheduleAlarms is the common entry: rescheduleAlarms,
 * startScanIfScheduled and updateForLicenseState reach it. It goes on to the daily alarm, the
 * command poll and push registration only when the cached license check returns false. Start times
 * come from stored preferences: the last scan, the last daily alarm, the last command poll, and a
 * stored hour, minute and second.
 */
package com.obdator.security.sme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obdator.security.logging.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

public class AlarmScheduler {
    private static String logTag = "WebrootSecurity";
    /**
     * Overwritten by every scheduleCommandPoll call (one day or half an hour, chosen by the cached
     * license check), so this initial value matters only before the first call.
     */
    private static int commandPollIntervalMs = 1800000; // 30 minutes

    public static void rescheduleAlarms(Context context) {
        // Only when getStore returns true does it call scheduleAlarms with false, which also
        // starts ScanService before the license-gated scheduling.
        if (LicenseManager.getStore(context)) {
            scheduleAlarms(context, false);
        }
    }

    /**
     * Schedule our daily AND command poll alarms, if needed
     * @param context Context
     */

    public static void scheduleAlarms(Context context, boolean resetAndScheduleAnew) {

        // With false, ScanService is started first through an explicit component intent. With
        // true, that start is skipped and only the alarm steps below are considered.
        if (!resetAndScheduleAnew) {
            Intent intent = new Intent(context, com.obdator.security.sme.ScanService.class);
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }

        // All three steps run only when isLicensedCached returns false; otherwise any existing
        // alarms are left as they are, neither set nor cancelled here.
        if (!LicenseManager.isLicensedCached(context)) {
            AlarmScheduler.scheduleDailyAlarm(context);

            scheduleCommandPoll(context);
            
            registerGcm(context);
        }

        return;
    }

    /**
     *  Schedule the alarms, then start a scan right away if one is overdue and allowed.
     */
    public static void startScanIfScheduled(Context context) {

        // Calls scheduleAlarms with false first, so ScanService is started and the alarms are
        // refreshed whether or not a scan follows.
        scheduleAlarms(context, false);

        // A scan starts only when both checks pass; setPackage keeps the implicit
        // ACTION_COMMAND_START_SCAN intent inside this app.
        if (SecurityStatusChecker.isScanOverdue(context)) {

            if (PhoneNumbers.canStartScan(context)) {
                Intent intent = new Intent("ACTION_COMMAND_START_SCAN");
                intent.setPackage(context.getPackageName());
                context.startService(intent);
            }
        }
    }


    public static void cancelCommandPoll(Context context) {

    	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("COMMAND_POLL");
        // Must match the PendingIntent made in scheduleCommandPoll (same action, request code 0,
        // flags 0) for cancel to find that alarm.
        PendingIntent commandPoll = PendingIntent.getBroadcast(context, 0, intent, 0);

        alarmManager.cancel(commandPoll);

        Logger.info(logTag, "Dismissed 'command poll' alarm");

    }

    /**
     * Called by MobilePortal when the portal reports the subscription expired or valid again.
     */
    public static void updateForLicenseState(Context context) {
        // Not licensed: a full reschedule with true, so ScanService is not started. Licensed: the
        // daily alarm is dropped but the poll is rescheduled, and scheduleCommandPoll then picks
        // the one-day interval.
        if (!LicenseManager.isLicensedCached(context)) {
            scheduleAlarms(context, true);
        } else {
            cancelDailyAlarm(context);
            scheduleCommandPoll(context);
        }
    }

    /**
     * Called by MobilePortal when the portal reports this device removed.
     */
    public static void handleDeviceRemoved(Context context) {
        // Cancels both alarms but leaves their stored last-alarm and last-poll times untouched, so
        // a later schedule call starts from them again.
        cancelDailyAlarm(context);
        cancelCommandPoll(context);
    }

    private static void cancelDailyAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, new Intent("DAILY_ALARM"), 0));
        Logger.info(logTag, "Dismissed 'daily' alarm");
    }

    public static void scheduleDailyAlarm(final Context context) {

        // The frequency preference is parsed as a number of hours, and a non-numeric value makes
        // parseInt throw NumberFormatException. Only the value 1 selects hourly scans; any other
        // value takes the daily branch.
        int hours = Integer.parseInt(AppPreferences.getStringOrDefault(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY"));

        Intent intent = new Intent("DAILY_ALARM");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // cancel any outstanding alarms
        alarmManager.cancel(pendingIntent);

        if (hours == 1) {
            // Do hourly scans
            Long lastScan = AppPreferences.getLongOrDefault(context, "last_scan");

            // With no recorded scan (0), the first hourly alarm is one hour from now. Otherwise it
            // is one hour after the last scan: a scan at 10:15 gives 11:15, then every hour after
            // that. A start time already in the past makes AlarmManager deliver the alarm right
            // away.
            if (lastScan == 0L) {
                Date date = new Date();
                lastScan = date.getTime();
            }

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, lastScan + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pendingIntent);
            Logger.debug(logTag, "Hourly alarm set, next update approximately " + new Date(lastScan + AlarmManager.INTERVAL_HOUR));
        } else {

            // A stored hour below 1 triggers a new random time: hour 1..22, minute and second
            // 0..58.
            if (AppPreferences.getIntOrDefault(context, "PREF_ALARM_HOUR") < 1) {

                Random rng = new Random();

                AppPreferences.putInt(context, "PREF_ALARM_HOUR", rng.nextInt(22) + 1);
                AppPreferences.putInt(context, "PREF_ALARM_MINUTE", rng.nextInt(59));
                AppPreferences.putInt(context, "PREF_ALARM_SECOND", rng.nextInt(59));

            }

            // A value of 0 means no daily alarm is recorded, and today is used as the base day;
            // otherwise the base day is the day of that last alarm.
            long lastDailyAlarm = AppPreferences.getLongOrDefault(context, "PREF_LAST_DAILY_ALARM");

            long scheduleTime;
            Date currentTime = new Date();

            // With no recorded alarm, today's stored time is moved back one day if it is still
            // ahead, so the first trigger lies in the past and fires at once. Example: now 09:00
            // and stored 14:30:10 gives a start of yesterday at 14:30:10.
            if (lastDailyAlarm == 0L) {

                // The Date(year, month, day, h, m, s) constructor reads its fields in the default
                // time zone. It takes getYear and getMonth values directly, so no year or month
                // offset has to be applied.
                Date schedTimeDate = new Date(currentTime.getYear(), currentTime.getMonth(), currentTime.getDate(), AppPreferences.getIntOrDefault(context, "PREF_ALARM_HOUR"), AppPreferences.getIntOrDefault(context, "PREF_ALARM_MINUTE"), AppPreferences.getIntOrDefault(context, "PREF_ALARM_SECOND"));

                scheduleTime = schedTimeDate.getTime();

                if (scheduleTime > currentTime.getTime()) {
                    scheduleTime = scheduleTime - AlarmManager.INTERVAL_DAY;
                }

            } else {

                Date lastDailyTime = new Date(lastDailyAlarm);

                Date schedTimeDate = new Date(lastDailyTime.getYear(), lastDailyTime.getMonth(), lastDailyTime.getDate(), AppPreferences.getIntOrDefault(context, "PREF_ALARM_HOUR"), AppPreferences.getIntOrDefault(context, "PREF_ALARM_MINUTE"), AppPreferences.getIntOrDefault(context, "PREF_ALARM_SECOND"));

                scheduleTime = schedTimeDate.getTime();

                // The last alarm's day at the stored time is moved forward by exactly one day if
                // it has passed. Example: last alarm three days ago at 14:30 gives two days ago at
                // 14:30, which is still in the past, so the alarm fires at once and then daily.
                if (scheduleTime < currentTime.getTime()) {
                    scheduleTime = scheduleTime + AlarmManager.INTERVAL_DAY;
                }

            }

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, scheduleTime, AlarmManager.INTERVAL_DAY, pendingIntent);
            Logger.debug(logTag, "Daily alarm set, next update approximately " + new Date(scheduleTime + AlarmManager.INTERVAL_HOUR));
        }
    }

    public static void scheduleCommandPoll(final Context context) {

        Intent intent = new Intent("COMMAND_POLL");
        PendingIntent pollIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // cancel any outstanding alarms
        alarmManager.cancel(pollIntent);
        
        if (LicenseManager.isLicensedCached(context)) {
            // INTERVAL_DAY is 86,400,000 ms, below the int maximum of 2,147,483,647, so this cast
            // keeps the value.
            commandPollIntervalMs = (int) AlarmManager.INTERVAL_DAY;
        } else {
            commandPollIntervalMs = (int) AlarmManager.INTERVAL_HALF_HOUR;
        }

        Long lastCommandPoll = AppPreferences.getLongOrDefault(context, "PREF_LAST_COMMAND_POLL");

        // With no poll recorded, the first poll comes one interval from now.
        if (lastCommandPoll == 0L) {
            Date date = new Date();
            lastCommandPoll = date.getTime();
        } else {
            Date date = new Date(lastCommandPoll);
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);

            // A stored poll time whose minute is exactly 0 or 30 is replaced by the current time;
            // any other minute keeps the stored time as the base. Example with a half-hour
            // interval: a last poll at 13:17 gives a first poll at 13:47, while a last poll at
            // 13:30 gives now plus 30 minutes.
            if (cal.get(Calendar.MINUTE) == 0 || cal.get(Calendar.MINUTE) == 30) {
                lastCommandPoll = new Date().getTime();
            }
        }

        // Next poll one interval after the last poll
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, lastCommandPoll + commandPollIntervalMs, commandPollIntervalMs, pollIntent);
        Logger.debug(logTag, "Setting command poll, next poll approx: " + new Date(lastCommandPoll + commandPollIntervalMs).toLocaleString());
    }

	private static void registerGcm(Context context) {
		GcmReceiver.register(context);
	}

}
