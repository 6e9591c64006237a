/*
 * Estimates how much battery each app and each hardware subsystem has drained, by reading the
 * platform's hidden battery statistics and power profile through reflection, and keeps a rolling
 * per-name history of the results in app preferences. init builds the single instance, which loads
 * the power profile and the stored history. getUsageList creates a fresh StatsReflector;
 * collectUsage then adds app entries before system entries, sorts them, folds tiny ones into one
 * MISC entry and refreshes the static totals that StatsSnapshot reads. PowerConnectedReceiver
 * feeds each usage list to SipperHistory, which shifts its seven daily slots once more than a day
 * has passed and saves the 30 largest names.
 */
package com.obdator.security.sme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.obdator.security.logging.Logger;

public final class BatteryStats {

	/**
	 * Assigned only by init and never cleared; isInitialized tests it, and getUsageList and
	 * recordEntries do nothing useful until it is set.
	 */
	private static BatteryStats instance = null;
	
	/************************* PUBLIC CONSTANTS *************************/
	
	public static int STATS_TYPE_TOTAL = 0;
    /**
     * These stats-type codes are not final: StatsReflector's static initializer overwrites all
     * four with the platform's STATS_* values when it can read them, and the literals stay as
     * fallbacks.
     */
    public static int STATS_TYPE_LAST  = 1;
    public static int STATS_TYPE_CURRENT = 2;
    public static int STATS_TYPE_UNPLUGGED = 3;
	
	/************************* PRIVATE VARIABLES *************************/
	
	private static Context context = null;
	/**
	 * Built once in the constructor and shared by every later computation; it reads only the power
	 * profile, which does not change between calls.
	 */
	private static PowerProfileReader powerProfile = null;
	/**
	 * Replaced by getUsageList on every call so that each usage list is computed from a freshly
	 * parsed statistics object.
	 */
	private static StatsReflector statsReflector = null;
	/**
	 * Milliseconds of wifi running time billed to apps; collectUsage zeroes it, addAppEntries adds
	 * to it per uid, and addWifiEntry subtracts it so the same time is not charged twice.
	 */
	private static long totalWifiTime = 0;
	/**
	 * This field and the next two are written by collectUsage and read by StatsSnapshot.refresh
	 * through the synchronized getters below.
	 */
	private static double lastTotalMah = 0.0;
	private static boolean onBattery = false;
	private static long batteryRealtime = 0;
	
	/**
	 * The stats type passed to every reflected query; collectUsage sets it before any entry is
	 * computed.
	 */
	private int statsType = STATS_TYPE_UNPLUGGED; 
	/**
	 * Both totals are reset to 0 by collectUsage and raised by addEntry as each entry is added, so
	 * they cover exactly one usage list.
	 */
	private double maxPower = 1.0;
	private double totalPower = 0.0;
	
	/************************* PUBLIC METHODS *************************/
	
	/**
	 * Check is BatteryStats Reflection has been instantiated and loaded
	 * @return
	 */
	public static boolean isInitialized(){
		return (instance != null);
	}
	
	/**
	 * Initialize the BatteryStats Reflection
	 * @param appContext the app context
	 */
	public static void init(Context appContext){
		// A null context or any call after the first is ignored, so the first non-null context
		// passed here is the one every later step uses.
		if (appContext != null && !isInitialized())
			instance = new BatteryStats(appContext);
	}
	
	/**
	 * Record list of usage entries (Sipper Entries).
	 * @param entries
	 */
	private static void recordEntries(List<UsageEntry> entries){
		// Skipped before init because the history is saved with the static context that only the
		// constructor sets.
		if (isInitialized()){
			SipperHistory.recordEntries(entries);
		}
	}
	
	/**
	 * Loading History from storage into our list.
	 */
	private static void loadHistory(){
		// Called from the constructor after context is assigned, since loading reads the saved
		// preference string with that context.
		SipperHistory.loadHistory();
	}
	
	/**
	 * get the top sippers
	 * @return
	 */
	public static TreeMap<Double, String> getTopSippers(){
		// Names come back ordered by the sum of their seven daily slots, largest first; names with
		// equal sums share one key, so only one of them survives.
		return SipperHistory.getTopSippers();
	}
	
	/**
	 * get the top small sippers
	 * @return
	 */
	public static TreeMap<Double, String> getSmallSippers(){
		// Same ordering as getTopSippers, but only names holding at least 0.5% of the history
		// total are kept.
		return SipperHistory.getTopSippersFiltered();
	}
	
	public static double getTotalHistoryPower(){
		// Sum over all history names, recomputed by resetTotals after every load and every
		// recording.
		return SipperHistory.getTotalPower();
	}
	
	/************************* PRIVATE METHODS *************************/	
	
	private BatteryStats(Context appContext){
		// The order matters: PowerProfileReader and loadHistory both read this static context, so
		// it must be assigned first.
		context = appContext;
		powerProfile = new PowerProfileReader(context);
    	loadHistory();
    	Logger.verbose("ShieldApp", "BatteryStats helper class created");
	}
	
	/**
	 * Compute the average power per byte transferred over the Wifi and Cell radios.
	 */
	private double computeAveragePower(){
		// Both average powers are divided by 3600 to give per-second figures; the result is a
		// byte-weighted mix of a per-byte radio cost and a per-byte wifi cost.
		double wifiMa = powerProfile.getAveragePower(PowerProfileReader.wifiActivePower) / 3600;
		double rxMa = powerProfile.getAveragePower(PowerProfileReader.radioActivePower) / 3600;
		long radioBytes = statsReflector.getMobileRxBytes(this.statsType) + statsReflector.getMobileTxBytes(this.statsType);
		// Wifi bytes are whatever total TCP traffic is left after mobile traffic is removed.
		long wifiBytes = statsReflector.getTotalRxBytes(this.statsType) + statsReflector.getTotalTxBytes(this.statsType) - radioBytes;
		long radioTime = statsReflector.getRadioUptime();
		// The reported data uptime is divided by 1000 before it serves as the time base for the
		// radio bit rate below.
		if (radioTime != 0)
            radioTime /= 1000;
        else
            radioTime = 0;

        // If the radio did not track tx and rx times, we want to approximate
        // that with data rates.
        long radioBitsPerSec = 200000; // Typical GPRS rate.
        if (radioTime != 0) {
            // Example: 500000 radio bytes over a radioTime of 20000 gives 500000 * 8 * 1000 /
            // 20000 = 200000 bits per second, the same as the default.
            radioBitsPerSec = radioBytes * 8 * 1000 / radioTime;
        }
        // bits/8 turns the rate into bytes per second, so dividing the per-second current by it
        // gives a cost per byte; the wifi cost uses the fixed divisor 125000 in the same place.
        double radioMaPerByte = rxMa / (radioBitsPerSec / 8);
        double wifiMaPerByte = wifiMa / (125000);

        double averagePower = 0;
        // With no traffic at all the average stays 0 and the divisor below is never zero. Example:
        // 1000 radio bytes and 3000 wifi bytes give (r * 1000 + w * 3000) / 4000.
        if (wifiBytes + radioBytes != 0) {
            averagePower = (radioMaPerByte * radioBytes + wifiMaPerByte * wifiBytes)
                    / (radioBytes + wifiBytes);
        }
        
        return averagePower;
	}
	
	/**
	 * Add one entry per app uid (CPU, mobile data, wifi and sensors)
	 * @param entries
	 */
	private void addAppEntries(List<UsageEntry> entries)
	{
        // Builds one APP entry per uid in the statistics whose computed power is non-zero,
        // combining CPU time at each speed step, TCP traffic, per-uid wifi running time and sensor
        // time.
        SensorManager sensorManager = (SensorManager )context.getSystemService(Context.SENSOR_SERVICE);
    	int which = this.statsType;
        int numSpeeds = powerProfile.getNumSpeedSteps();
        // Per-step CPU powers are read once and reused for every process; cpuSpeedStepTimes is
        // scratch space overwritten for each process.
        double[] powerCpuNormal = new double[numSpeeds];
        long[] cpuSpeedStepTimes = new long[numSpeeds];
        for (int p = 0; p < numSpeeds; p++) {
            powerCpuNormal[p] =
                    powerProfile.getAveragePowerForCpu(PowerProfileReader.cpuActivePower, p);
        }
        double mobilePowerPerByte = computeAveragePower();
        // elapsedRealtime is in milliseconds; multiplying by 1000 gives the microsecond clock that
        // computeBatteryRealtime takes. This local shadows the static batteryRealtime, which
        // collectUsage sets separately.
        long rawRealtime = SystemClock.elapsedRealtime() * 1000;
        long batteryRealtime = statsReflector.getBatteryRealtime(rawRealtime, which);
        
        SparseArray<?> uidStats = statsReflector.getUidStats();
        // A null uid array from the reflector gives zero iterations and so no app entries.
        int NU = (uidStats == null ? 0 : uidStats.size());
        
        for (int iu = 0; iu < NU; iu++) {
            Object u = uidStats.valueAt(iu);
			double p = 0;
            String name = null;
            int uid = 0;
			double power = 0;
			long cpuTime = 0;
			long cpuFgTime = 0;

            Map<String, ?> processStats = statsReflector.getProcessStats(u);
            // The entry is named after a process and takes its power as the sum over all of the
            // uid's processes.
            if (processStats.size() > 0) {
                // The entry is named after the process with the highest drain.
                for (Map.Entry<String, ?> ent : processStats.entrySet()) {
                    Object ps = ent.getValue();
                    long userTime = statsReflector.getUserTime(ps, which);
                    long systemTime = statsReflector.getSystemTime(ps, which);
                    long foregroundTime = statsReflector.getForegroundTime(ps, which);
                    // Foreground time is summed on its own and only used to raise cpuTime if it is
                    // the larger total.
                    cpuFgTime += foregroundTime * 10; // convert to millis
                    long tmpCpuTime = (userTime + systemTime) * 10; // convert to millis
                    int totalTimeAtSpeeds = 0;
                    // Get the total first
                    for (int step = 0; step < numSpeeds; step++) {
                        cpuSpeedStepTimes[step] = statsReflector.getTimeAtCpuSpeedStep(ps, step, which);
                        totalTimeAtSpeeds += cpuSpeedStepTimes[step];
                    }
                    // Forcing the divisor to 1 avoids division by zero; with every step time 0
                    // each ratio is 0 and the process adds no CPU power.
                    if (totalTimeAtSpeeds == 0) totalTimeAtSpeeds = 1;
                    // Then compute the ratio of time spent at each speed
                    double processPower = 0;
                    for (int step = 0; step < numSpeeds; step++) {
                        double ratio = (double)cpuSpeedStepTimes[step] / totalTimeAtSpeeds;
                        // Example: step times 30 and 10 give ratios 0.75 and 0.25; with tmpCpuTime
                        // 1000 and step powers 100 and 200 this is 75000 + 50000 = 125000, later
                        // divided by 1000 to 125.
                        processPower += ratio * tmpCpuTime * powerCpuNormal[step];
                    }
                    cpuTime += tmpCpuTime;
                    power += processPower;
                    // Names starting with '*' are not preferred
                    if (name == null || name.startsWith("*")) {
                        p = processPower;
                        name = ent.getKey();
                        uid = statsReflector.getUid(u);
                    } else if (p < processPower && !ent.getKey().startsWith("*")) {
                        p = processPower;
                        name = ent.getKey();
                        uid = statsReflector.getUid(u);
                    }
                }
            }

            // Example: processes with 4000 ms CPU but 6000 ms foreground time report a cpuTime of
            // 6000.
            if (cpuFgTime > cpuTime) {
                cpuTime = cpuFgTime;
            }

            // Bill the mobile data network to apps based on the amount of data
            // transferred over the wire
            power = power / 1000 + (statsReflector.getTcpBytesReceived(u, this.statsType) +
                    statsReflector.getTcpBytesSent(u, this.statsType)) * mobilePowerPerByte;

            // Add cost of wifi
            long wifiRunningTimeMs = statsReflector.getWifiRunningTimeUid(
            		u, batteryRealtime, which) / 1000;
            // Accumulated over every uid; addWifiEntry depends on addAppEntries having already run
            // to subtract this total.
            totalWifiTime += wifiRunningTimeMs;
            power += wifiRunningTimeMs *
                    powerProfile.getAveragePower(PowerProfileReader.wifiOnPower) / 1000;

            // Add cost of sensors, GPS included
            long gpsTime = 0;
            for (Map.Entry<Integer, ?> sent : statsReflector.getSensorStats(u).entrySet()) {
                Object se = sent.getValue();
                int sensorHandle = statsReflector.getSensorHandle(se);
                long sensorTime = statsReflector.getSensorTime(se, batteryRealtime, which);
                double multiplier = 0;
                // gpsSensorHandle is the platform's Sensor.GPS value when readable, else -10000.
                // When a uid has several GPS records, gpsTime keeps the last one seen.
                if (sensorHandle == statsReflector.gpsSensorHandle) {
                    multiplier = powerProfile.getAveragePower(PowerProfileReader.gpsOnPower);
                    gpsTime = sensorTime;
                } else {
                    // Any other handle is passed to getDefaultSensor; if a Sensor comes back its
                    // rated getPower() is the multiplier, otherwise that record adds nothing.
                    Sensor sensor = sensorManager.getDefaultSensor(sensorHandle);
                    if (sensor != null) {
                        multiplier = sensor.getPower();
                    }
                }
                // sensorTime was already divided by 1000 in getSensorTime, and this divides by
                // 1000 again.
                power += multiplier * sensorTime / 1000;
            }

            // Only list apps that used some power.
            if (power != 0) {
                // Arguments are positional: gpsTime arrives as wakeLockTimeMs and cpuFgTime as
                // firstTimeMs, which UsageEntry then stores in its wakeLockTimeMs and gpsTimeMs
                // fields.
                addAppEntry(entries, name, power,
                        cpuTime, gpsTime, cpuFgTime, uid);
            }
        }
    }
	
	/**
	 * Add the System entries (Phone, Screen, etc)
	 * @param entries
	 */
	private void addSystemEntries(List<UsageEntry> entries){
		// One realtime value is computed up front so every system entry is measured against the
		// same end point.
		long rawRealtime = SystemClock.elapsedRealtime() * 1000;
		long realtime = statsReflector.getBatteryRealtime(rawRealtime, this.statsType);
		addPhoneEntry(entries, realtime);
		addScreenEntry(entries, realtime);
		addWifiEntry(entries, realtime);
		addBluetoothEntry(entries, realtime);
		addIdleEntry(entries, realtime);
		addCellEntry(entries, realtime);
	}
	
	/**********  PHONE ***************/
	private void addPhoneEntry(List<UsageEntry> entries, long realtime){
		// Time is converted from microseconds to milliseconds. Example: 60000 ms of call time at a
		// radio power of 100 gives 100 * 60000 / 1000 = 6000.
		long time = statsReflector.getPhoneOnTime(realtime, this.statsType) / 1000;
		double powerUsed = powerProfile.getAveragePower(PowerProfileReader.radioActivePower) * time / 1000;
		addTypedEntry(entries, UsageEntry.UsageCategory.PHONE, time, powerUsed);
	}
	
	/**********  SCREEN ***************/
	private void addScreenEntry(List<UsageEntry> entries, long realtime){
		long screenTime = statsReflector.getScreenOnTime(realtime, this.statsType) / 1000;
		// The base screen-on power applies to all on time; each brightness bin then adds power
		// proportional to its midpoint.
		double power = screenTime * powerProfile.getAveragePower(PowerProfileReader.screenOnPower) + 0.0;
		double screenPowerRatio = powerProfile.getAveragePower(PowerProfileReader.screenFullPower);
		for (int i = 0; i < StatsReflector.screenBrightnessBins; i++) {
            // Example: with 5 bins and a full-brightness power of 300, bin 0 adds 0.5 * 300 / 5 =
            // 30 per ms and bin 4 adds 4.5 * 300 / 5 = 270 per ms.
            double binPower = (i + 0.5f) * screenPowerRatio
                    / StatsReflector.screenBrightnessBins;
            long brightnessTime = statsReflector.getScreenBrightnessTime(i, realtime, this.statsType) / 1000;
            power += binPower * brightnessTime;
        }
		// The accumulated sum is divided by 1000 once at the end rather than in each term.
		addTypedEntry(entries, UsageEntry.UsageCategory.SCREEN, screenTime, (power/1000));
	}
	
	/**********  CELL ***************/
	private void addCellEntry(List<UsageEntry> entries, long realtime){
		// Radio power is spread over the signal strength bins, plus scanning time.
		double powerUsed = 0;
		long radioTimeMs = 0;
		for (int i=0; i < StatsReflector.signalStrengthBins; i++) {
            // strengthTimeMs / 1000 is long division, so each bin counts whole seconds before
            // being multiplied by that bin's radio-on power, which is read with the bin index as
            // the level.
            long strengthTimeMs = statsReflector.getPhoneSignalStrengthTime(i, realtime, this.statsType) / 1000;
            powerUsed += strengthTimeMs / 1000
                    * powerProfile.getAveragePowerForCpu(PowerProfileReader.radioOnPower, i);
            radioTimeMs += strengthTimeMs;
       }
       // Scanning time is charged at the scanning rate on top of the bins but is not counted in
       // radioTimeMs.
       long scanningTimeMs = statsReflector.getPhoneSignalScanningTime(realtime, this.statsType) / 1000;
       powerUsed += scanningTimeMs / 1000
               * powerProfile.getAveragePower(PowerProfileReader.radioScanningPower);
       UsageEntry entry = addTypedEntry(
               entries, UsageEntry.UsageCategory.CELL, radioTimeMs, powerUsed);
       // percentOfCell is the share of radio time spent in bin 0. Example: 30000 ms in bin 0 out
       // of 120000 ms gives 25.0; with no radio time it stays 0.
       if (radioTimeMs != 0) {
           long signalTimeMs = statsReflector.getPhoneSignalStrengthTime(0, realtime, this.statsType) / 1000;
           entry.percentOfCell = (signalTimeMs * 100.0) / radioTimeMs;
       }
	}
	
	/**********  WIFI ***************/
	private void addWifiEntry(List<UsageEntry> entries, long realtime){
		long wifiOnTime = statsReflector.getWifiOnTime(realtime, this.statsType) / 1000;
        long wifiRunningTime = statsReflector.getWifiRunningTime(realtime, this.statsType) / 1000;
        // Example: 100000 ms running with 40000 ms billed to apps leaves 60000 ms for this entry;
        // the clamp keeps the result from going negative.
        wifiRunningTime -= totalWifiTime; // Subtract time used by apps.
        if (wifiRunningTime < 0) wifiRunningTime = 0;

        double wifiPower = (0 * wifiOnTime * powerProfile.getAveragePower(
                PowerProfileReader.wifiOnPower)
                                + wifiRunningTime *
                                powerProfile.getAveragePower(PowerProfileReader.wifiOnPower)) / (1000.0);
        // The entry's duration is the leftover running time, not the wifi-on time.
        addTypedEntry(entries, UsageEntry.UsageCategory.WIFI, wifiRunningTime, wifiPower);
	}
	
	/**********  IDLE ***************/
	private void addIdleEntry(List<UsageEntry> entries, long realtime){
		// Idle time is all battery realtime minus screen-on time, both in microseconds, then
		// converted to milliseconds and charged at the CPU idle power.
		long idleTimeMs = (realtime-statsReflector.getScreenOnTime(realtime, this.statsType)) / 1000;
        double idlePower = (idleTimeMs *
                powerProfile.getAveragePower(PowerProfileReader.cpuIdlePower))/(1000);
        addTypedEntry(entries, UsageEntry.UsageCategory.IDLE, idleTimeMs, idlePower);
	}
	
	/**********  BLUETOOTH ***************/
	private void addBluetoothEntry(List<UsageEntry> entries, long realtime){
		long btOnTimeMs = statsReflector.getBluetoothOnTime(realtime, this.statsType) / 1000;
        double btPower = btOnTimeMs * powerProfile.getAveragePower(
                PowerProfileReader.bluetoothOnPower) / 1000;
        int btPingCount = statsReflector.getBluetoothPingCount();
        // Each ping counts one unit of the AT-command power, added on top of the on-time cost and
        // also divided by 1000.
        btPower += (btPingCount
                * powerProfile.getAveragePower(PowerProfileReader.bluetoothAtCmdPower))
                / 1000;
        addTypedEntry(entries, UsageEntry.UsageCategory.BLUETOOTH, btOnTimeMs, btPower);
	}
	
	////////////////////////////////////////////////////////////////////////
	
	public static synchronized List<UsageEntry> getUsageList(){
		List<UsageEntry> entries;
		if (isInitialized()){
	    	statsReflector = new StatsReflector();
			// STATS_TYPE_UNPLUGGED is read after new StatsReflector() has triggered that class's
			// static initializer, so it already holds the platform's value if one was found.
			entries = instance.collectUsage(STATS_TYPE_UNPLUGGED);
		} else {
            entries = new ArrayList<>();
		}
    	return entries;
	}
	
	/**
	 * These three getters expose what the last collectUsage stored; StatsSnapshot.refresh calls
	 * them right after getUsageList.
	 */
	private static synchronized double getLastTotalMah(){
		return lastTotalMah;
	}
	
	private static synchronized boolean isOnBattery(){
		return onBattery;
	}
	
	private static synchronized long getBatteryRealtime(){
		return batteryRealtime;
	}
	
	private List<UsageEntry> collectUsage(int typeOfStat){
		List<UsageEntry> entries = new ArrayList<>();

		// An unknown type leaves statsType at its previous value instead of failing.
		if (typeOfStat == STATS_TYPE_TOTAL || typeOfStat == STATS_TYPE_LAST || typeOfStat == STATS_TYPE_CURRENT || typeOfStat == STATS_TYPE_UNPLUGGED) {
			this.statsType = typeOfStat;
        }

		this.maxPower = 0;
		this.totalPower = 0;
		// Reset before addAppEntries so the per-uid wifi total covers only this pass.
		totalWifiTime = 0;

		// App entries must come first: addWifiEntry, run inside addSystemEntries, subtracts the
		// wifi time the apps just accumulated.
		addAppEntries(entries);
		addSystemEntries(entries);

		// get once
		batteryRealtime = statsReflector.getBatteryRealtime(SystemClock.elapsedRealtime() * 1000, this.statsType);
	    // Divided by 1000 so it is stored in milliseconds, which formatDuration expects when
	    // StatsSnapshot formats it.
	    batteryRealtime /= 1000;
	    
	    // refresh statics
	    lastTotalMah = convertToMah(totalPower);
	    onBattery = statsReflector.isOnBattery();
	    
    	// UsageEntry sorts by descending power, so the list runs from the largest drain down.
    	Collections.sort(entries); // sort
    	
    	double otherAppPower = 0;
    	double otherAppPowerMax = 0;
    	UsageEntry entry;
    	Iterator<UsageEntry> it =  entries.iterator();
    	while (it.hasNext()) {
    		entry = it.next();
    		// Entries below 0.1% of the total are removed and folded into Misc. Example: total
    		// 10000, max 4000, entry power 5 gives 0.05%, adding 0.125 to otherAppPower and 0.05
    		// to otherAppPowerMax.
    		entry.percentOfTotal = this.totalPower > 0 ? (entry.power / this.totalPower) * 100 : 0;
    		if (entry.percentOfTotal < 0.1) {
    			otherAppPower += this.maxPower > 0 ? (entry.power * 100) / this.maxPower : 0;
    			otherAppPowerMax += entry.percentOfTotal;
    			it.remove();
    		}
    		else{
    			entry.percentOfMax = this.maxPower > 0 ? (entry.power * 100) / this.maxPower : 0;
	    		// System entries all carry the placeholder name from addTypedEntry, so each
	    		// category gets its display name here; app entries are renamed only for uid 0 and
	    		// two process names.
	    		switch (entry.category){
		    		case APP:
		    			if (entry.uid == 0)
		    				entry.name = "Android OS";
		    			else if ("mediaserver".equals(entry.name))
		    				entry.name = "Mediaserver";
		    			else if ("system".equals(entry.name))
		    				entry.name = "Android System";
		    			break;
		    		case BLUETOOTH:
		    			entry.name = "Bluetooth";
		    			break;
		    		case CELL:
		    			entry.name = "Cell Standby";
		    			break;
		    		case IDLE:
		    			entry.name = "Phone Idle";
		    			break;
		    		case PHONE:
		    			entry.name = "Phone";
		    			break;
		    		case SCREEN:
		    			entry.name = "Display";
		    			break;
		    		case WIFI:
		    			entry.name = "WiFi";
		    			break;
					default:
						break;
	    		}
    		}
    	}
    	// Added with zero power after sorting, so it sits last and leaves totalPower and maxPower
    	// unchanged.
    	UsageEntry otherAppEntry = addEntry(entries, "Misc usage", UsageEntry.UsageCategory.MISC, 0, 0, 0, 0, 0, 0);
    	// otherAppPowerMax holds the summed percent of total and otherAppPower the summed percent
    	// of max, matching the two fields they are stored into.
    	otherAppEntry.percentOfTotal = otherAppPowerMax;
    	otherAppEntry.percentOfMax = otherAppPower;
    	
		return entries;
	}
	
	//////////////////////////////////////
	
    private static String getStringOrDefault(int resourceId, String defValue){
    	// A null context, a thrown exception or a null string all yield defValue.
    	String result = null;
    	if (context != null){
    		try{
    			result = context.getString(resourceId);
    		} catch (Exception e){}
    	}
    	return (result == null) ? defValue : result;
    }

	private static String formatDuration(long timeMs)
	{
		// Example: 3725000 ms is 3725 s, giving 62 minutes and 5 s, then 1 hour and 2 minutes, so
		// the default format prints "1h 2m 5s".
		long sec = timeMs / 1000;
		long hours;
		long minutes;
		long secs;

		String result = null;
		
		// Strict comparisons: exactly 60 s prints "60s" and exactly 3600 s gives 60 minutes,
		// printing "60m 0s" rather than an hour.
		if (sec > 60) { // min
			minutes = sec / 60;
			secs = sec - (minutes * 60);
			if (minutes > 60) { // hour
				hours = minutes / 60;
				minutes = minutes - (60 * hours);
				String fmt = getStringOrDefault(R.string.battery_fmt_time_hms, "%dh %dm %ds");
				result = String.format(fmt, hours, minutes, secs);
			}
			else {
				String fmt = getStringOrDefault(R.string.battery_fmt_time_ms, "%dm %ds");
				result = String.format(fmt, minutes, secs);
			}
		}
		else {
			String fmt = getStringOrDefault(R.string.battery_fmt_time_s, "%ds");
			result = String.format(fmt, sec);
		}
		return result;
	}

	private double convertToMah(double powerUsage)
	{
		// Example: 7200 becomes 1000 * 7200 / 3600 = 2000.
		return 1000.0 * powerUsage / 3600;
	}
	
	private static String formatMah(Double powerUsageMah){
		// A null value prints as 0.00; Locale.US fixes '.' as the decimal mark, which
		// Double.parseDouble in parseValues needs when the history is read back.
		return String.format(Locale.US, "%.2f", ((powerUsageMah == null) ? 0 : powerUsageMah));
	}
	
	private UsageEntry addEntry(List<UsageEntry> entries, String name, UsageEntry.UsageCategory c, double power, long timeMs, long cpuTimeMs, long wakeLockTimeMs, long firstTimeMs, int uid)
	{
	    // Every entry goes through here, so maxPower and totalPower track all entries, the Misc
	    // entry included.
	    if (power > this.maxPower){
	    	this.maxPower = power;
	    }
	    this.totalPower += power;
	    
	    UsageEntry e = new UsageEntry(name, c, power, timeMs, cpuTimeMs, wakeLockTimeMs, firstTimeMs, uid);
	    entries.add(e);
	    return e;
	}
	
	private UsageEntry addTypedEntry(List<UsageEntry> entries, UsageEntry.UsageCategory c, long timeMs, double power){
	    // "miscEntry" is only a placeholder; collectUsage replaces it with a display name for each
	    // system category it knows.
	    return addEntry(entries, "miscEntry", c, power, timeMs, 0, 0, 0, 0);
	}
	
	private UsageEntry addAppEntry(List<UsageEntry> entries, String name, double power, long cpuTimeMs, long wakeLockTimeMs, long firstTimeMs, int uid){
	    return addEntry(entries, name, UsageEntry.UsageCategory.APP, power, 0, cpuTimeMs, wakeLockTimeMs, firstTimeMs, uid);
	}	
	
	/************************* PUBLIC INTERNAL CLASSES *************************/
	
	public static class UsageEntry implements Comparable<Object> {
		
		public static enum UsageCategory {
			IDLE, CELL, PHONE, WIFI, BLUETOOTH, SCREEN, APP, MISC
		}
		
		private String name;
	    private UsageCategory category;
	    private double power;
	    private long durationMs;
	    private long cpuTimeMs;
	    private long wakeLockTimeMs;
	    private long gpsTimeMs;
	    private int uid;
	    /**
	     * These three percentages are package-visible so collectUsage and addCellEntry can set
	     * them after construction; they start at 0.
	     */
	    double percentOfMax;
	    double percentOfTotal;
	    double percentOfCell;
	      
	    @Override
	    public int compareTo(Object that) {
	        return this.comparePower((UsageEntry) that);
	    }

	    UsageEntry(String name, UsageCategory category, double power, long durationMs, long cpuTimeMs, long wakeLockTimeMs, long gpsTimeMs, int uid) {
	      this.name = name;
	      this.category = category;
	      this.power = power;
	      this.uid = uid;
	      this.cpuTimeMs = cpuTimeMs;
	      this.wakeLockTimeMs = wakeLockTimeMs;
	      this.gpsTimeMs = gpsTimeMs;
	      this.durationMs = durationMs;
	      this.percentOfMax = 0; 
	      this.percentOfTotal = 0;
	      this.percentOfCell = 0;
	    }
	    
	    public int comparePower(UsageEntry that) {
	        // Reversed order: the entry with more power sorts first. Example: this 5 and that 8
	        // give diff 3 and result 1, placing this after that.
	        final double diff = that.power - this.power;
	        return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
	    }
	}
	
	////////////////////////////////////////////////////////////////////////

	public static class StatsSnapshot{
    	
    	/************************* STATIC VARIABLES *************************/
    	private static StatsSnapshot instance = null;
    	
    	/************************* STATIC METHODS *************************/
    	
    	/**
    	 * Get a pointer to a populated StatsSnapShot object.
    	 * @param refresh
    	 * @return snapshot
    	 */
    	public static StatsSnapshot getInstance(boolean refresh){
    		// Created lazily on first call; data is loaded only when refresh is true, so a first
    		// call with false returns a snapshot with no entries.
    		if (instance == null){
    			instance = new StatsSnapshot();
    		}
    		
    		if (refresh){
    			instance.refresh();
    		}
    		return instance;
    	}
    	
    	/************************* PRIVATE VARIABLES *************************/
    	
    	private List<UsageEntry> entries = null;
    	private double totalPower = 0.0;
    	private double maxPower = 0.0;
    	private double totalMah = 0.0;
    	private boolean onBattery = false;
    	private long realtimeMs = 0;
    	
    	/************************* CONSTRUCTOR *************************/
    	
    	private StatsSnapshot(){
    	}
    	
    	/**
    	 * getUsageList must run first because the three static getters return what that call's
    	 * collectUsage just stored.
    	 */
    	private void refresh(){
    		entries = BatteryStats.getUsageList();
    		totalMah = getLastTotalMah();
    		onBattery = BatteryStats.isOnBattery();
    		realtimeMs = BatteryStats.getBatteryRealtime();
    	}
    	
    	private TreeMap<Double, String> buildPowerMap(){
			// Keys are powers in descending order; two entries with the same power share a key and
			// the later name replaces the earlier.
			TreeMap<Double, String> sippers = new TreeMap<>(Collections.reverseOrder());
			// totalPower and maxPower are rebuilt here over non-MISC entries, so getTotalPower
			// reports 0 until getTopSippers has been called.
			totalPower = 0.0;
			maxPower = 0.0;
			for (UsageEntry entry : entries){
				if (entry.category != UsageEntry.UsageCategory.MISC){
					totalPower += entry.power;
					if (entry.power > maxPower)
						maxPower = entry.power;
					sippers.put(entry.power, entry.name);
				}
			}
			return sippers;
    	}
    	
    	/**
    	 * get the top sippers
    	 * @return
    	 */
    	public final synchronized TreeMap<Double, String> getTopSippers(){
			TreeMap<Double, String> sippers = buildPowerMap();
			// Keep the first 12 entries; drop later ones below 0.005% of the total
			final int maxEntries = 12;
			int entryCount = maxEntries;
			Iterator<Map.Entry<Double, String>> it = sippers.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<Double, String> entry = it.next();
				entryCount--;
				if (entryCount < 0){
					// The first 12 entries always stay; later ones go only if below 0.005% of the
					// total. Example: with a total of 10000, later entries under 0.5 are dropped.
					if ((entry.getKey() / totalPower) < 0.00005){
						it.remove();
					}
				}
			}
    		return sippers;
    	}
    	
    	/**
    	 * Get the total power
    	 * @return
    	 */
    	public synchronized double getTotalPower(){
    		return totalPower;
    	}
    	
    	public synchronized String getFormattedTotal(){
    		// Formats totalMah with no decimals and the default locale.
    		return String.format("%.0fuAh", totalMah);
    	}
    	
    	public synchronized boolean isOnBatteryState(){
    		return onBattery;
    	}
    	
    	public synchronized String getFormattedRealtime(){
    		// realtimeMs is the battery realtime in milliseconds that collectUsage last stored.
    		return formatDuration(realtimeMs);
    	}
	}
	
    ////////////////////////////////////////////////////////////////////////
    
    /**
	 * Keeps a per-day history of power usage per entry name.
	 */
	private static class SipperHistory{
		
		/**
		 * Wall-clock milliseconds of the last day rollover; 0 means none yet, and the first save
		 * just records the current time.
		 */
		private static long lastSaveTime = 0;
		private static long historyMaxAge = 0;
		/**
		 * Maps each entry name to seven daily slots, oldest first and newest last; null until
		 * loadHistory runs, which addToHistory and saveHistory rely on.
		 */
		private static HashMap<String, Double[]> history = null;
		private static double totalPower = 0;
		private static double maxPower = 0;
		
		/**
	     * Saving off of History to Storage.
	     */
	    private static void saveHistory(){
	    	long currentTime = new Date().getTime();
	    	if (lastSaveTime > 0){
	    		long delta = currentTime - lastSaveTime;
	    		// Only one shift happens per save, however many days have passed. Example: slots
	    		// [a,b,c,d,e,f,g] become [b,c,d,e,f,g,0].
	    		if (delta > 86400000L){
	    			// If more then a day
	    			lastSaveTime = currentTime;
			    	for (Double[] values : history.values()){
			    		int valCount = values.length;
			    		for(int i = 1; i < valCount; i++){
			    			// shift list down
			    			values[i-1] = values[i];
			    		}
			    		if (valCount > 0)
			    			values[valCount-1] = 0.0;
			    	}
	    		} 
	    	} else {
	    		lastSaveTime = currentTime;
	    	}
	    	
	    	// The 30 largest history entries are kept, and names with equal totals share one
	    	// key. Names not in this map are not written.
	    	TreeMap<Double, String> topEntries = topEntries(30, false);
	    	StringBuilder histString = new StringBuilder();
	    	// Stored as "token_timeStamp=<ms>+-+name=v0;v1;...;v6+-+", each value formatted with
	    	// two decimals; loadHistory parses the same layout.
	    	histString.append("token_timeStamp").append("=").append(lastSaveTime).append("+-+");
	    	
	    	for(String key : topEntries.values()){
	    		Double[] values = history.get(key);
	    		if (values != null && values.length > 0){
		    		histString.append(key).append("=");
		    		int valCount = values.length;
		    		for(int i = 0; i < valCount; i++){
		    			if (i > 0)
		    				histString.append(";");
		    			histString.append(formatMah(values[i]));
		    		}
		    		histString.append("+-+");
	    		}
	    	}
	    	AppPreferences.putString(context, "PREF_BIG_SIPPERS", histString.toString());
	    }
	    
	    /**
	     * LoadHistory from Storage into our list
	     */
	    public static synchronized void loadHistory(){
	    	String rawString = AppPreferences.getStringOrDefault(context, "PREF_BIG_SIPPERS");
	    	// \Q...\E quotes the delimiter so "+-+" is split literally rather than as a regex.
	    	String[] mainEntries = rawString.split("\\Q+-+\\E");
	    	HashMap<String, Double[]> hist = new HashMap<>();
	    	int t = 0;
	    	long timeStamp = 0;
	    	for(String e : mainEntries){
	    		int pos = e.indexOf("=");
	    		// pos > 0 skips parts with no '=' and parts with an empty name; a name is cut at
	    		// its first '='.
	    		if (pos > 0){
	    			// Only the first part holding '=' may be the timestamp; an unparseable one
	    			// leaves 0, so the next save starts a fresh day count.
	    			if ((t==0) && (e.substring(0, pos).equalsIgnoreCase("token_timeStamp"))){
	    				timeStamp = 0;
						try{
		    				timeStamp = Long.parseLong(e.substring(pos+1, e.length()));
		    			}catch (Exception ex){}
	    			} else {
	    				hist.put(e.substring(0, pos), parseValues(e.substring(pos+1, e.length())));
	    			}
	    			t++;
	    		}
	    	}
	    	// The parsed map replaces the whole history, and totals are recomputed to match it.
	    	SipperHistory.history = hist;
			SipperHistory.lastSaveTime = timeStamp;
	    	SipperHistory.resetTotals();
	    }
	    
	    public static synchronized void recordEntries(List<UsageEntry> entries){
			// MISC entries are skipped. Values are added to the newest slot before saveHistory
			// runs, so on a call that triggers the daily shift the just-added amounts move with
			// the rest into the second-to-last slot.
			for (UsageEntry entry : entries){
				if (entry.category != UsageEntry.UsageCategory.MISC)
					addToHistory(entry.name, entry.power);
			}
			saveHistory();
			resetTotals();
		}
	    
		/**
	     * Add a value to our SippersHistory
	     * @param name
	     * @param mahValue
	     */
	    private static void addToHistory(String name, Double mahValue){
	    	// Null names, null values and negative values are ignored; a value of 0 still creates
	    	// a zero-filled entry for a new name.
	    	if (name != null && mahValue != null && !(mahValue < 0)){
	    		Double[] values = history.get(name);
	    		if (values == null || values.length < 1){
	    			// Default values, zero filled 
	    			values = new Double[7];
	    			for (int i=0; i<values.length; i++){
	    				values[i] = 0.0;
	    			}
	    		}
	    		int valLen = values.length - 1;
	    		
	    		// Power always accumulates into the newest slot; older slots change only when
	    		// saveHistory shifts them.
	    		values[valLen] += mahValue;
	        	history.put(name, values);
	    	}
	    }
	    
	    /**
	     * Converting SippersHistory line format back to values array Double[].
	     * @param line
	     * @return
	     */
	    private static Double[] parseValues(String line){
			String[] terms = line.split("\\Q;\\E");
			Double[] values = new Double[7];
			// Always returns seven slots: missing or unparseable terms become 0.0 and terms past
			// the seventh are ignored. Example: "1.00;2.50" gives [1.0, 2.5, 0, 0, 0, 0, 0].
			for(int i=0; i<values.length; i++){
				values[i] = 0.0;
				try{
					if (i<terms.length)
						values[i] = Double.parseDouble(terms[i]);
				}catch (Exception e){}
			}
			return values;
		}
	    
	    /**
		 * Get TreeMap<double, string> by top usage from sipper entry history record
		 * @param max
		 * @param recalcTotals
		 * @return treemap of hist
		 */
	    private static TreeMap<Double, String> topEntries(int max, boolean recalcTotals){
			int topStats = max;
			// A negative max means a cap of 1000 names.
			if (topStats < 0)
				topStats = 1000;
			if (recalcTotals)
				maxPower = totalPower = 0;
			
			TreeMap<Double, String> sippers = new TreeMap<>(Collections.reverseOrder());
			if (history != null){
				Iterator<Map.Entry<String, Double[]>> it = history.entrySet().iterator();
		    	// The limit is applied after sorting, so the largest entries are kept.
		    	while (it.hasNext()){
					Map.Entry<String, Double[]> entry = it.next();
					Double[] values = entry.getValue();
					double usagePower = 0;
					for(Double v : values){
						// Null slots count as 0 in a name's sum.
						usagePower += (v == null) ? 0 : v;
					}    	
					// Totals are accumulated over every name before the map is trimmed, so they
					// cover the whole history regardless of the cap.
					if (recalcTotals){
				    	totalPower += usagePower;
				    	if (usagePower > maxPower)
				    		maxPower = usagePower;
					}
					sippers.put(usagePower, entry.getKey());
				}
				// In reverse order lastKey is the smallest sum, so trimming drops the smallest
				// entries first.
				while (sippers.size() > topStats)
					sippers.remove(sippers.lastKey());
			}
			
			return sippers;
		}
	    
	    private static void resetTotals(){
	    	// Recomputes totalPower and maxPower over all names.
	    	topEntries(-1, true);
	    }
	    
	    /**
		 * Get sorted itemized 'Sippers List'.
		 * @return Itemized list, trimmed after the first 12 entries
		 */
		public final synchronized static TreeMap<Double, String> getTopSippers(){
			TreeMap<Double, String> sippers = topEntries(-1, false);
	    	
			// Keep the first 12 entries; drop later ones below 0.005% of the total
			final int maxEntries = 12;
			int entryCount = maxEntries;
			Iterator<Map.Entry<Double, String>> it = sippers.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<Double, String> entry = it.next();
				entryCount--;
				if (entryCount < 0){
					// Uses the history totalPower set by the last resetTotals; the first 12 names
					// always stay and later ones go below 0.005% of it.
					if ((entry.getKey() / totalPower) < 0.00005){
						it.remove();
					}
				}
			}
	    	return sippers;
		}  
		
		/**
		 * Get sorted itemized 'Sippers List'.
		 * @return Itemized list for filtered
		 */
		public final synchronized static TreeMap<Double, String> getTopSippersFiltered(){
			TreeMap<Double, String> sippers = topEntries(-1, false);
			
			Iterator<Map.Entry<Double, String>> it = sippers.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<Double, String> entry = it.next();
				// Example: with a history total of 2000, names whose sums are under 10 are
				// dropped.
				if ((entry.getKey() / totalPower) < 0.005){ // drop entries below 0.5% of the total
					it.remove();
				}
			}
			return sippers;						
		}  
		
		public final synchronized static double getTotalPower(){
			return totalPower;
		}
	}
	
	////////////////////////////////////////////////////////////////////////

	private static class PowerProfileReader {

	    /**
	     * The platform PowerProfile object, or null if reflection failed; the three Method fields
	     * are then null too and every getter returns its default.
	     */
	    private Object profile;

	    public PowerProfileReader(Context context) {
	    	profile = null;
	    	getNumSpeedStepsMethod = null;
	    	getAveragePowerForCpuMethod = null;
	    	getAveragePowerMethod = null;
	    	try{
	    		// Any failure in this block stops the rest of it, so the key constants keep
	    		// whatever values they had.
	    		Class<?> powerProfile = Class.forName("com.android.internal.os.PowerProfile");
	            Constructor<?> pctor = powerProfile.getConstructor(Context.class);
	            profile = pctor.newInstance(context);
	            getNumSpeedStepsMethod = powerProfile.getMethod("getNumSpeedSteps");
	            getAveragePowerMethod = powerProfile.getMethod("getAveragePower", java.lang.String.class);
	            getAveragePowerForCpuMethod = powerProfile.getMethod("getAveragePower", java.lang.String.class, int.class);
	            
	            //  com.android.internal.os.PowerProfile
	            cpuIdlePower = readStringField(powerProfile, "POWER_CPU_IDLE", 			cpuIdlePower);
	            cpuActivePower = readStringField(powerProfile, "POWER_CPU_ACTIVE", 			cpuActivePower);
	            gpsOnPower = readStringField(powerProfile, "POWER_GPS_ON", 					gpsOnPower);
	            wifiOnPower = readStringField(powerProfile, "POWER_WIFI_ON", 				wifiOnPower);
	            wifiActivePower = readStringField(powerProfile, "POWER_WIFI_ACTIVE", 		wifiActivePower);
	            screenOnPower = readStringField(powerProfile, "POWER_SCREEN_ON", 			screenOnPower);
	            screenFullPower = readStringField(powerProfile, "POWER_SCREEN_FULL", 		screenFullPower);
	            radioOnPower = readStringField(powerProfile, "POWER_RADIO_ON", 				radioOnPower);
	            radioActivePower = readStringField(powerProfile, "POWER_RADIO_ACTIVE", 		radioActivePower);
	            radioScanningPower = readStringField(powerProfile, "POWER_RADIO_SCANNING", 	radioScanningPower);
	            bluetoothOnPower = readStringField(powerProfile, "POWER_BLUETOOTH_ON", 		bluetoothOnPower);
	            bluetoothAtCmdPower = readStringField(powerProfile, "POWER_BLUETOOTH_AT_CMD", bluetoothAtCmdPower);
	    	} catch (Exception e){
	    		Logger.error("ShieldApp", "PowerProfile exception on create", e);
	    	}
	    }
	    
	    private static String readStringField(Class<?> clazz, String fieldName, String defaultValue){
	    	String result = defaultValue;
	    	try{
		    	Field f = clazz.getField(fieldName);
		    	if (f != null){
		    		// A static field is read with a null receiver; a missing field is logged and
		    		// the default kept.
		    		result = (String) f.get(null);
		    	}
	    	}catch (Exception e){
	    		Logger.error("ShieldApp", "PowerProfile could not extract field: " + fieldName);
	    	}
	    	return result;
	    }
	    
	    private Method getNumSpeedStepsMethod;
	    private Method getAveragePowerForCpuMethod;
	    private Method getAveragePowerMethod;

	    public int getNumSpeedSteps() {
	    	// Defaults to 1 speed step so addAppEntries still sizes its arrays with one slot when
	    	// reflection is unavailable.
	    	int result = 1;
			try{
		    	if (getNumSpeedStepsMethod != null){
					Object obj = getNumSpeedStepsMethod.invoke(profile);
		            result = ((Integer) obj).intValue();
				}
			} catch (Exception e){}
	        return result;
	    }

	    public double getAveragePower(String type) {
	        // Returns 0 for an unknown key or when reflection fails, so that part of the drain
	        // adds nothing.
	        double result = 0;
			try{
				if (getAveragePowerMethod != null){
		            Object obj = getAveragePowerMethod.invoke(profile, type);
		            result = ((Double)obj).doubleValue();
				}
			} catch (Exception e){}
	        return result;
	    }

	    public double getAveragePowerForCpu(String type, int level) {
	        // The level picks an indexed value: CPU speed steps in addAppEntries and
	        // signal-strength bins in addCellEntry.
	        double result = 0;
			try{
		    	if (getAveragePowerForCpuMethod != null){ 
					Object obj = getAveragePowerForCpuMethod.invoke(profile, type, level);
		            result = ((Double)obj).doubleValue();
				}
			} catch (Exception e){}
	        return result;
	    }
	    
	    // Constants
	    public static String cpuIdlePower = "cpu.idle";
	    public static String cpuActivePower = "cpu.active";
	    public static String gpsOnPower = "gps.on";
	    public static String wifiOnPower = "wifi.on";
	    public static String wifiActivePower = "wifi.active";
	    public static String screenOnPower = "screen.on";
	    public static String screenFullPower = "screen.full";
	    public static String radioOnPower = "radio.on";
	    public static String radioActivePower = "radio.active";
	    public static String radioScanningPower = "radio.scanning";
	    public static String bluetoothOnPower = "bluetooth.on";
	    public static String bluetoothAtCmdPower = "bluetooth.at";
	}
	////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("unchecked")
	private static class StatsReflector{
		
		/**
		 * Both bin counts default to 5 and are replaced by the platform constants when readable;
		 * addScreenEntry and addCellEntry loop over them.
		 */
		public static int signalStrengthBins = 5;
		public static int screenBrightnessBins = 5;
		
		// Read the bin counts and stats types from android.os.BatteryStats when available
		static {
			// loadClass returns null on failure; getStaticInt then throws inside its try and
			// returns the default, so each value falls back independently.
			Class<?> batteryStatsClass = loadClass("android.os.BatteryStats");
			signalStrengthBins = getStaticInt(batteryStatsClass, "NUM_SIGNAL_STRENGTH_BINS", signalStrengthBins);
			screenBrightnessBins = getStaticInt(batteryStatsClass, "NUM_SCREEN_BRIGHTNESS_BINS", screenBrightnessBins);
			BatteryStats.STATS_TYPE_TOTAL = getStaticInt(batteryStatsClass, "STATS_TOTAL", BatteryStats.STATS_TYPE_TOTAL);
			BatteryStats.STATS_TYPE_LAST = getStaticInt(batteryStatsClass, "STATS_LAST", BatteryStats.STATS_TYPE_LAST);
			BatteryStats.STATS_TYPE_CURRENT = getStaticInt(batteryStatsClass, "STATS_CURRENT", BatteryStats.STATS_TYPE_CURRENT);
			BatteryStats.STATS_TYPE_UNPLUGGED = getStaticInt(batteryStatsClass, "STATS_UNPLUGGED", BatteryStats.STATS_TYPE_UNPLUGGED);
		}
		
		private Object target = null;
        
		// BatteryStats
		private Method isOnBatteryMethod = null;
		private Method mobileRxBytesMethod = null;
		private Method mobileTxBytesMethod = null;
		private Method totalRxBytesMethod = null;
		private Method totalTxBytesMethod = null;
		private Method radioUptimeMethod = null;
		private Method batteryRealtimeMethod = null;
		private Method phoneOnTimeMethod = null;
		private Method screenOnTimeMethod = null;
		private Method wifiOnTimeMethod = null;
		private Method wifiRunningTimeMethod = null;
		private Method bluetoothOnTimeMethod = null;
		private Method screenBrightnessTimeMethod = null;
		private Method phoneSignalStrengthTimeMethod = null;
		private Method phoneSignalScanningTimeMethod = null;
		private Method bluetoothPingCountMethod = null;
		private Method uidStatsMethod = null;
		
		// Uid
		private Method uidMethod = null;
		private Method processStatsMethod = null;
		private Method sensorStatsMethod = null;
		private Method tcpBytesReceivedMethod = null;
		private Method tcpBytesSentMethod = null;
		private Method wifiRunningTimeUidMethod = null;
		
		// Process
		private Method userTimeMethod = null;
		private Method systemTimeMethod = null;
		private Method foregroundTimeMethod = null;
		private Method timeAtCpuSpeedStepMethod = null;
		
		// Sensor (via Uid)
		private Method sensorHandleMethod = null;
		private Method sensorTimeMethod = null;
		private Method totalTimeLockedMethod = null;
		
		/**
		 * Placeholder handle until the constructor reads Sensor.GPS.
		 */
		public int gpsSensorHandle = -10000;

		
		public StatsReflector(){
			target = null;
			
			// Nothing is reflected unless this check passes; target and every Method then stay
			// null, and each getter below returns 0, false or null.
			if (PhoneNumbers.canReadBatteryStats()) {
				try{
        			Class<?> bss = Class.forName("com.android.server.am.BatteryStatsService");
        			Method getService = bss.getMethod("getService");
        			// getService is static, so it is invoked with a null receiver; getStatistics
        			// returns the statistics serialized as bytes.
        			Object service = getService.invoke(null);
        			Class<?> ib = Class.forName("com.android.internal.app.IBatteryStats");
        			Method m = ib.getMethod("getStatistics");
        			byte[] data =  (byte[]) m.invoke(service);
        			Parcel parcel = Parcel.obtain();
        			parcel.unmarshall(data, 0, data.length);
        			// The position must be rewound to 0 after unmarshall so CREATOR reads from the
        			// start of the data.
        			parcel.setDataPosition(0);
        			Class<?> bsi = Class.forName("com.android.internal.os.BatteryStatsImpl");
        			Field f = bsi.getField("CREATOR");
        			Object create = ((Parcelable.Creator<?>) f.get(null)).createFromParcel(parcel);
        			// The parcel is recycled once the statistics object has been built from it.
        			parcel.recycle();
        			if (create != null){
        				target = create;
        				
	        			// BatteryStatsWrapper
	        			isOnBatteryMethod = findMethod(bsi, "isOnBattery", new Class[]{});
	        			mobileRxBytesMethod = findMethod(bsi, "getMobileTcpBytesReceived", new Class[]{int.class});
	        			mobileTxBytesMethod = findMethod(bsi, "getMobileTcpBytesSent", new Class[]{int.class});
	        			totalRxBytesMethod = findMethod(bsi, "getTotalTcpBytesReceived", new Class[]{int.class});
	        			totalTxBytesMethod = findMethod(bsi, "getTotalTcpBytesSent", new Class[]{int.class});
	        			radioUptimeMethod = findMethod(bsi, "getRadioDataUptime", new Class[]{});
	        			batteryRealtimeMethod = findMethod(bsi, "computeBatteryRealtime", long.class, int.class);
	        			phoneOnTimeMethod = findMethod(bsi, "getPhoneOnTime", long.class, int.class);
	        			screenOnTimeMethod = findMethod(bsi, "getScreenOnTime", long.class, int.class);
	        			wifiOnTimeMethod = findMethod(bsi, "getWifiOnTime", long.class, int.class);
	        			// The global wifi running time is tried quietly first and
	        			// getWifiRunningTime is used only when it is missing, so only the fallback
	        			// logs an error.
	        			wifiRunningTimeMethod = findMethodQuietly(bsi, "getGlobalWifiRunningTime", long.class, int.class);
	        			if (wifiRunningTimeMethod == null){
	        				wifiRunningTimeMethod = findMethod(bsi, "getWifiRunningTime", long.class, int.class);
	        			}
	        			bluetoothOnTimeMethod = findMethod(bsi, "getBluetoothOnTime", long.class, int.class);
	        			screenBrightnessTimeMethod = findMethod(bsi, "getScreenBrightnessTime", new Class[]{int.class, long.class, int.class});
	        			phoneSignalStrengthTimeMethod = findMethod(bsi, "getPhoneSignalStrengthTime", new Class[]{int.class, long.class, int.class});
	        			phoneSignalScanningTimeMethod = findMethod(bsi, "getPhoneSignalScanningTime", long.class, int.class);
	        			bluetoothPingCountMethod = findMethod(bsi, "getBluetoothPingCount", new Class[]{});
	        			uidStatsMethod = findMethod(bsi, "getUidStats", new Class[]{});
	        			
	        			// Uid
	        			Class<?> uid = Class.forName("com.android.internal.os.BatteryStatsImpl$Uid");
	        			uidMethod = findMethod(uid, "getUid", new Class[]{});
	        			processStatsMethod = findMethod(uid, "getProcessStats", new Class[]{});
	        			sensorStatsMethod = findMethod(uid, "getSensorStats", new Class[]{});
	        			tcpBytesReceivedMethod = findMethod(uid, "getTcpBytesReceived", new Class[]{int.class});
	        			tcpBytesSentMethod = findMethod(uid, "getTcpBytesSent", new Class[]{int.class});
	        			// Looked up quietly; if absent, getWifiRunningTimeUid returns 0 and apps
	        			// are billed no wifi time.
	        			wifiRunningTimeUidMethod = findMethodQuietly(uid, "getWifiRunningTime", long.class, int.class);

	        			// Process
	        			Class<?> process = Class.forName("android.os.BatteryStats$Uid$Proc");
	        			userTimeMethod = findMethod(process, "getUserTime", new Class[]{int.class});
	        			systemTimeMethod = findMethod(process, "getSystemTime", new Class[]{int.class});
	        			foregroundTimeMethod = findMethod(process, "getForegroundTime", new Class[]{int.class});
	        			timeAtCpuSpeedStepMethod = findMethod(process, "getTimeAtCpuSpeedStep", new Class[]{int.class, int.class});
	        			
	        			// Sensor
	        			Class<?> sensor = Class.forName("android.os.BatteryStats$Uid$Sensor");
	        			sensorHandleMethod = findMethod(sensor, "getHandle", new Class[]{});
	        			sensorTimeMethod = findMethod(sensor, "getSensorTime", new Class[]{});
	        			// Compared with each sensor's handle in addAppEntries to tell GPS apart
	        			// from other sensors.
	        			gpsSensorHandle = getStaticInt(sensor, "GPS", gpsSensorHandle);
	        			
	        			// Sensor Timer
	        			Class<?> sensorTimer = Class.forName("android.os.BatteryStats$Timer");
	        			// getSensorTime calls this on the timer that Sensor.getSensorTime returns.
	        			totalTimeLockedMethod = findMethod(sensorTimer, "getTotalTimeLocked", new Class[]{long.class, int.class});
        			}
				}catch (Exception e){
					Logger.error("ShieldApp", "Exception creating BatteryStatsWrapper!", e);
				}
			}
		}
		
		/**
		 * Same lookup as findMethod but logs at debug level, for methods whose absence has a
		 * fallback.
		 */
		private static Method findMethodQuietly(Class<?> clazz, String name, Class<?>... args ){
			Method m = null;
			if (clazz != null){
	    		try{
	    			m = clazz.getMethod(name, args);
	    		}catch (Exception e){
	    			Logger.debug("ShieldApp", "Expected failure hooking up: " + clazz.getName() + "." + name + ": " + e.getClass().getName());
	    		}
			}
			return m;
		}
		
		/**
    	 * findMethod helper method
    	 * @param clazz
    	 * @param name
    	 * @param args
    	 * @return
    	 */
    	private static Method findMethod(Class<?> clazz, String name, Class<?>... args ){
    		Method m = null;
    		if (clazz != null){
	    		try{
	    			m = clazz.getMethod(name, args);
	    		} catch (NoSuchMethodException nsme){
	    			Logger.error("ShieldApp", "NoSuchMethod exception hooking up: " + clazz.getName() + "." + name);
	    		} catch (Exception e){
	    			Logger.error("ShieldApp", "Generic exception hooking up: " + clazz.getName() + "." + name, e);
	    		}
    		}
    		return m;
    	}
    	
		private static Class<?> loadClass(String classname){
			Class<?> result = null;
    		try {
    			result = Class.forName(classname);
    	    } catch (ClassNotFoundException nfe) {}
        	return result;
    	}
    	
    	private static int getStaticInt(Class<?> source, String name, int defValue){
    		int result = defValue;
    		try{
    			// Reads a public static int; any failure, including a null class, keeps defValue.
    			result = source.getField(name).getInt(null); // Constant
    		}catch(Exception e){}
    		return result;
    	}
		
    	// helper methods 
		// BatteryStats
		public boolean isOnBattery(){
			boolean result = false;
			try{
    	    	// Every getter follows the same pattern: invoke on the parsed statistics or the
    	    	// given object and unbox, returning 0, false or null when the method is null or
    	    	// the call throws.
    	    	result = (Boolean) isOnBatteryMethod.invoke(target);
			}catch (Exception e){}
			return result;
		}
		
		public long getMobileRxBytes(int arg0){
			long result = 0;
			try{
    	    	result = (Long) mobileRxBytesMethod.invoke(target, arg0);
			}catch (Exception e){}
			return result;
		}
		
		public long getMobileTxBytes(int arg0){
			long result = 0;
			try{
    	    	result = (Long) mobileTxBytesMethod.invoke(target, arg0);
			}catch (Exception e){}
			return result;
		}
		
		public long getTotalRxBytes(int arg0){
			long result = 0;
			try{
    	    	result = (Long) totalRxBytesMethod.invoke(target, arg0);
			}catch (Exception e){}
			return result;
		}
		
		public long getTotalTxBytes(int arg0){
			long result = 0;
			try{
    	    	result = (Long) totalTxBytesMethod.invoke(target, arg0);
			}catch (Exception e){}
			return result;
		}
		
		public long getRadioUptime(){
			long result = 0;
			try{
    	    	result = (Long) radioUptimeMethod.invoke(target);
			}catch (Exception e){}
			return result;
		}
		
		public long getBatteryRealtime(long arg0, int arg1){
			long result = 0;
			try{
    	    	result = (Long) batteryRealtimeMethod.invoke(target, arg0, arg1);
			}catch (Exception e){}
			return result;
		}
		
		public long getPhoneOnTime(long arg0, int arg1){
			long result = 0;
			try{
    	    	result = (Long) phoneOnTimeMethod.invoke(target, arg0, arg1);
			}catch (Exception e){}
			return result;
		}
		
		public long getScreenOnTime(long arg0, int arg1){
			long result = 0;
			try{
    	    	result = (Long) screenOnTimeMethod.invoke(target, arg0, arg1);
			}catch (Exception e){}
			return result;
		}
		
		public long getWifiOnTime(long arg0, int arg1){
			long result = 0;
			try{
    	    	result = (Long) wifiOnTimeMethod.invoke(target, arg0, arg1);
			}catch (Exception e){}
			return result;
		}
		
		public long getWifiRunningTime(long arg0, int arg1){
			long result = 0;
			try{
    	    	result = (Long) wifiRunningTimeMethod.invoke(target, arg0, arg1);
			}catch (Exception e){}
			return result;
		}
		
		public long getBluetoothOnTime(long arg0, int arg1){
			long result = 0;
			try{
    	    	result = (Long) bluetoothOnTimeMethod.invoke(target, arg0, arg1);
			}catch (Exception e){}
			return result;
		}

		public long getScreenBrightnessTime(int arg0, long arg1, int arg2){
			long result = 0;
			try{
    	    	result = (Long) screenBrightnessTimeMethod.invoke(target, arg0, arg1, arg2);
			}catch (Exception e){}
			return result;
		}
		
		public long getPhoneSignalStrengthTime(int arg0, long arg1, int arg2){
			long result = 0;
			try{
    	    	result = (Long) phoneSignalStrengthTimeMethod.invoke(target, arg0, arg1, arg2);
			}catch (Exception e){}
			return result;
		}
		
		public long getPhoneSignalScanningTime(long arg0, int arg1){
			long result = 0;
			try{
    	    	result = (Long) phoneSignalScanningTimeMethod.invoke(target, arg0, arg1);
			}catch (Exception e){}
			return result;
		}
		
		public int getBluetoothPingCount(){
			int result = 0;
			try{
    	    	result = (Integer) bluetoothPingCountMethod.invoke(target);
			}catch (Exception e){}
			return result;
		}
		
		public SparseArray<?> getUidStats(){
			SparseArray<?> result = null;
			try{
    	    	result = (SparseArray<?>) uidStatsMethod.invoke(target);
			}catch (Exception e){}
			return result;
		}

		// Uid
		public int getUid(Object uid){
			int result = 0;
			try{
    	    	result = (Integer) uidMethod.invoke(uid);
			}catch (Exception e){}
			return result;
		}
		
		public Map<String, ?> getProcessStats(Object uid){
			Map<String, ?> result = null;
			try{
    	    	// A null result from here reaches addAppEntries, which calls size() on it
    	    	// directly.
    	    	result = (Map<String, ?>) processStatsMethod.invoke(uid);
			}catch (Exception e){}
			return result;
		}
		
		public Map<Integer, ?> getSensorStats(Object uid){
			Map<Integer, ?> result = null;
			try{
    	    	result = (Map<Integer, ?>) sensorStatsMethod.invoke(uid);
			}catch (Exception e){}
			return result;
		}
		
		public long getTcpBytesReceived(Object uid, int arg){
			long result = 0;
			try{
    	    	result = (Long) tcpBytesReceivedMethod.invoke(uid, arg);
			}catch (Exception e){}
			return result;
		}
		
		public long getTcpBytesSent(Object uid, int arg){
			long result = 0;
			try{
    	    	result = (Long) tcpBytesSentMethod.invoke(uid, arg);
			}catch (Exception e){}
			return result;
		}
		
		public long getWifiRunningTimeUid(Object uid, long arg1, int arg2){
			long result = 0;
			try{
    	    	result = (Long) wifiRunningTimeUidMethod.invoke(uid, arg1, arg2);
			}catch (Exception e){}
			return result;
		}
		
		// Process
		public long getUserTime(Object process, int arg){
			long result = 0;
			try{
    	    	result = (Long) userTimeMethod.invoke(process, arg);
			}catch (Exception e){}
			return result;	
		}
		
		public long getSystemTime(Object process, int arg){
			long result = 0;
			try{
    	    	result = (Long) systemTimeMethod.invoke(process, arg);
			}catch (Exception e){}
			return result;			
		}
		
		public long getForegroundTime(Object process, int arg){
			long result = 0;
			try{
    	    	result = (Long) foregroundTimeMethod.invoke(process, arg);
			}catch (Exception e){}
			return result;			
		}
		
		public long getTimeAtCpuSpeedStep(Object process, int arg1, int arg2){
			long result = 0;
			try{
    	    	result = (Long) timeAtCpuSpeedStepMethod.invoke(process, arg1, arg2);
			}catch (Exception e){}
			return result;			
		}
		
		// Sensor
		public int getSensorHandle(Object sensor){
			int result = 0;
			try{
    	    	result = (Integer) sensorHandleMethod.invoke(sensor);
			}catch (Exception e){}
			return result;
		}
		
		public long getSensorTime(Object sensor, long batteryRealtime, int statsType){			
			long result = 0;
			try{
    	    	// Two reflected steps: the sensor yields its timer, whose locked total for the
    	    	// given realtime and type is divided by 1000.
    	    	Object obj = sensorTimeMethod.invoke(sensor);
    	    	result = (Long) totalTimeLockedMethod.invoke(obj, batteryRealtime, statsType);
    	    	result = result / 1000;
			}catch (Exception e){}
			return result;
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	
	public static class PowerConnectedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// init ignores this context if the helper already exists; the fresh usage list is then
			// added to the history and saved.
			BatteryStats.init(context);
			BatteryStats.recordEntries(BatteryStats.getUsageList());
		}
	}
	
}
