package com.obdator.security.sme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import com.obdator.engine.LostDeviceSettings;
import com.obdator.security.lockscreen.LockDownActivity;
import com.obdator.security.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs lost-device commands from two sources: numeric portal command types (processCommand) and
 * SMS text (handleSms). SMS passwords are checked either inline or by PasswordVerifyTask, whose
 * verdict arrives in onResult.
 */
public class LostDeviceCommandProcessor implements PasswordVerifyTask.PasswordCallback {

    /**
     * Static, so it is shared by every instance and by the background task. Keys are the
     * 8-character prefixes of trailing SMS parts; values are the text after them.
     */
    protected static HashMap<String, String> commandCache = new HashMap<String, String>();
    protected Context context;
    protected boolean hasCommandId;
    protected long commandId;
    protected String commandBody;
    protected String messageKey;
    protected Handler handler;
    protected String passcode;

    private static HashMap<String, String> getCache () {
        return commandCache;
    }

    /**
     * Types below 8 are the lost-device actions and are dropped while PREF_SHIELDS_LOST_PHONE is
     * off. Types 8 and up run regardless. Unlisted types are only acknowledged.
     */
    public void processCommand(Context context, int commandType, long commandId, String message, String passcode, Handler handler) {
        this.context = context;

        // Ack all commands except 8
        if (commandType != 8) {
            try {
                MobilePortal.acknowledgeCommand(context, commandId);
            } catch (MobilePortal.PortalSetupException e) {
                Logger.error("WebrootSecurity", "Unexpected error queueing command acknowledgement - this should never happen", e);
            }
        }

        if (!AppPreferences.getBooleanOrDefault(context, "PREF_SHIELDS_LOST_PHONE") && commandType < 8)
        {
            // Lost Device Protection is not enabled; ignore command
            Logger.debug("WebrootSecurity", "LDP command ignored since LDP is disabled");
        }
        else
        {
            // Ensure previous password attempt string is blanked out
            AppPreferences.putString(this.context, "crf", "");

            // If we are in SIM Lockdown, exit it
            if (AppPreferences.getBooleanOrDefault(this.context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN")) {
                AppPreferences.putBoolean(this.context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN", false);
            }

            switch (commandType) {
            case 1:
                // Locate
                locateDevice(passcode, true, commandId, handler);
                break;
            case 2:
                // scream
                screamDevice(passcode, true);
                break;
            case 3:
                // Lock
                lockDevice(passcode, true);
                break;
            case 4:
                // Wipe
                wipeDevice(passcode, true);
                break;
            case 5:
                // Set Lockscreen Message
                setLockScreenMessage(message, handler);
                break;
            case 6:
                // Find
                findDevice(passcode, true);
                break;
            case 7:
                // unlock
                unlockDevice(passcode, true);
                break;
            case 8:
                // Update settings
                updateSettings(commandId);
                break;
            case 9:
                // Scan
                startScan();
                break;
            case 10:
                // Definition update
                updateDefinitions();
                break;
            case 15:
                // checkCompliance
                checkAppCompliance();
                break;
            }
        }
    }

    /*
     * Supported Commands
     * ---------------------------------
     * 	locate PASSCODE
     * 	scream PASSCODE
     * 	lock PASSCODE
     * 	find PASSCODE
     * 	wipe PASSCODE
     * 	unlock PASSCODE
     *  set lockscreen message MESSAGE PASSCODE (smsg)
     *
     */
    public boolean parseMessage(Context context, String smsMessage) {
        return handleSms(context, smsMessage, "");
    }

    @SuppressLint("DefaultLocale")
    public boolean handleSms(Context context, String message, String senderPhoneNumber){

        if (message == null) {
            return false;
        }
        this.context = context;

        handler = new Handler();

        String lowerCaseMessage = message.trim().toLowerCase();
        String baseCommandId = "";
        hasCommandId = false;

        if (lowerCaseMessage.length() < 4) {
            // Invalid command
            return false;
        }

        // This check uses the original message, untrimmed and in original case. The body starts at
        // index 9, just after the separating space.
        if (isCommandPrefixed(message)) {
            // This is the later part of an SMS portal message
            // This is in the form: XXXXXXXX [CommandBody]
            // The XXXXXXXX is the commandId as 8 digits
            final String MESSAGE_PART = message.substring(0, 8);
            final String MESSAGE_BODY = message.substring(9);

            // Add to command cache for task to process
            synchronized (getCache()) {
            String existingMessage = getCache().get(MESSAGE_PART);
            // An existing entry holding "" is overwritten. Any other existing value is kept, so
            // the first body received for a prefix wins.
            if (existingMessage != null) {
                if (existingMessage.compareTo("") == 0) {
                    // The main task is still waiting for this value - put it in the cache
                    getCache().put(MESSAGE_PART, MESSAGE_BODY);
                }
            } else {
                // put message in cache in case the main task gets it later
                getCache().put(MESSAGE_PART, MESSAGE_BODY);
            }
            }

            // This is the end of a message - return true - the portal already consumed parsed the header info
            return true;
        }

        // This is the beginning of a portal message, e.g.
        // "1 [COMMANDID] ... PASSCODE"
        // "1" = Locate command type
        // The characters from index 2 up to 130 = commandId
        // The last word = passcode

        if (lowerCaseMessage.startsWith("1 ")) {
            // Locate
            baseCommandId = context.getString(R.string.ldp_command_locate_base);
        } else if (lowerCaseMessage.startsWith("2 ")) {
            // Scream
            baseCommandId = context.getString(R.string.ldp_command_scream_base);
        } else if (lowerCaseMessage.startsWith("3 ")) {
            // Lock
            baseCommandId = context.getString(R.string.ldp_command_lock_base);
        } else if (lowerCaseMessage.startsWith("4 ")) {
            // Wipe
            baseCommandId = context.getString(R.string.ldp_command_wipe_base);
        } else if (lowerCaseMessage.startsWith("5 ")) {
            // Set lock screen message
            baseCommandId = "smsg ";
        } else if (lowerCaseMessage.startsWith("6 ")) {
            // Find
            baseCommandId = context.getString(R.string.ldp_command_find_base);
        } else if (lowerCaseMessage.startsWith("7 ")) {
            // Unlock
            baseCommandId = context.getString(R.string.ldp_command_unlock_base);
        }

        String smsgMessageId = "";

        // A portal message needs at least 130 characters. Characters 2 to 129 (128 of them) must
        // parse with Long.parseLong, which only succeeds for digits whose value fits in a long, so
        // the field is zero-padded. Anything else rejects the message.
        if (!baseCommandId.equals("") && lowerCaseMessage.length() >= 130) {
            Logger.debug("WebrootSecurity", "Portal SMS message received: " + baseCommandId);
            Logger.debug("WebrootSecurity", "SMS received: (" + lowerCaseMessage.length() + " characters)");
            try {
                commandId = Long.parseLong(lowerCaseMessage.substring(2, 130));
            } catch (NumberFormatException nfe) {
                // Not a number - ignore command
                return false;
            }
            Logger.debug("WebrootSecurity", "commandId extracted: (" + commandId + ")");

            // Rewrite the message so that the code below parses it as it would parse a normal SMS message
            if (baseCommandId.compareTo("smsg ") == 0) {
                // Cache the message ID
                smsgMessageId = lowerCaseMessage.substring(lowerCaseMessage.lastIndexOf(" ") + 1);
                // Set lock screen message has the additional message ID at the end of the message - we don't need this for our processing, so remove it temporarily
                lowerCaseMessage = lowerCaseMessage.substring(0, lowerCaseMessage.lastIndexOf(" "));
            }
            // Set lowerCaseMessage to the base command + passcode
            lowerCaseMessage = baseCommandId + lowerCaseMessage.substring(lowerCaseMessage.lastIndexOf(" ") + 1);
            hasCommandId = true;
        }

        // Portal commands are consumed while protection is off, but nothing is run.
        if (!LostDeviceSettings.isLostPhoneShielded(this.context) && hasCommandId) {
            // Portal message - lost phone protection disabled but received a command from the portal
            return true;
        } else if (!lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_locate)) &&
                !lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_locate_base)) &&
                !lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_scream)) &&
                !lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_scream_base)) &&
                !lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_lock)) &&
                !lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_lock_base)) &&
                !lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_unlock)) &&
                !lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_unlock_base)) &&
                !lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_wipe)) &&
                !lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_wipe_base)) &&
                !lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_find)) &&
                !lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_find_base)) &&
                !lowerCaseMessage.startsWith("smsg ")) {
            return false;
        }

        // Carve out the first password string (if present)
        String firstPassword = "";
        // The fixed offsets 7 and 5 assume the matched prefix takes exactly that many characters.
        // They are not derived from the resource strings.
        if (lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_locate)) ||
                lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_locate_base)) ||
                lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_unlock)) ||
                lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_unlock_base))) {
            if (lowerCaseMessage.length() > 7) {
                firstPassword = lowerCaseMessage.substring(7);
            }
        } else if (lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_scream_base)) ||
                lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_scream))) {
            if (lowerCaseMessage.length() > 7) {
                firstPassword = lowerCaseMessage.substring(7);
            }
        } else if (lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_lock)) ||
                lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_lock_base)) ||
                lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_find)) ||
                lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_find_base)) ||
                lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_wipe)) ||
                lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_wipe_base)) ||
                lowerCaseMessage.startsWith("smsg ")) {
            // At this point, we have exhausted all single word password commands
            if (lowerCaseMessage.length() > 5) {
                firstPassword = lowerCaseMessage.substring(5);
            }
        }

        // Commands must contain a reasonable sized password
        if (firstPassword.length() >= 6) {

            // cancel any active scans
            if (lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_find)) ||
                    lowerCaseMessage.startsWith(context.getString(R.string.ldp_command_find_base))) {
                ScanService.cancelScansForFind();
            } else {
                ScanService.cancelScans();
            }

            // Despite the name, this field carries the sender's phone number. onResult passes it
            // to the command methods as the sender.
            this.passcode = senderPhoneNumber;

            // We also accept a phone-specific passcode, checked against a hash built from the device ID and the passcode
            if (firstPassword.contains(" ")) {
                if (firstPassword.startsWith("\"") && firstPassword.endsWith("\"")) {
                    String unpackedPass = firstPassword.substring(1, firstPassword.length() - 1);
                    if (LicenseManager.convertValue(LicenseManager.convertValue(LicenseManager.getDeviceId(context) + unpackedPass).toLowerCase() + unpackedPass).toLowerCase().compareTo(LicenseManager.getLicenseKey(context)) == 0) {
                        commandBody = message.trim();
                        // Already pre-validated
                        onResult(true);
                        return true;
                    }
                }
                if (LicenseManager.convertValue(LicenseManager.convertValue(LicenseManager.getDeviceId(context) + firstPassword).toLowerCase() + firstPassword).toLowerCase().compareTo(LicenseManager.getRegistrationId(context)) == 0) {
                    commandBody = message.trim();
                    // Already pre-validated
                    onResult(true);
                    return true;
                }
                return false;
            } else {

                // VALIDATE COMMAND
                if (LostDeviceSettings.isLostPhoneShielded(this.context)) {
                    // Pass command on for validation from the portal or the device based on lost device protection flag
                    this.passcode = senderPhoneNumber;
                    if (hasCommandId) {
                        // Portal sent message
                        commandBody = lowerCaseMessage;
                        messageKey = smsgMessageId;
                        // For portal messages the password is left empty and the command ID string
                        // is sent for verification.
                        new PasswordVerifyTask(context, false, this).execute("", String.valueOf(commandId));
                    } else {
                        // Completely local command
                        commandBody = message.trim();
                        // The local password is everything after the first space of the trimmed,
                        // original-case message.
                        String passcodeAttempt = extractBody(message.trim());
                        new PasswordVerifyTask(context, false, this).execute(passcodeAttempt);
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * True only for messages over 10 characters with a space at index 8 and a first 8 characters
     * that Integer.parseInt accepts. For example, "12345678 body" is true, and a leading sign such
     * as "-1234567" also passes.
     */
    private boolean isCommandPrefixed(String message) {
        // Returns true if the message starts with an 8 digit string representing a commandId
        // This is in the form: XXXXXXXX [CommandBody]

        boolean isMessage = false;
        if (message.length() > 10) {
            String firstSpaceCharacter = message.substring(8, 9);
            if (firstSpaceCharacter.compareTo(" ") == 0) {
                String id = message.substring(0, 8);
                try {
                    Integer.parseInt(id);
                    isMessage = true;
                } catch (Exception e) {
                    isMessage = false;
                }
            }
        }
        return isMessage;
    }

    private String extractBody(String message) {
        String body = "";
        int firstSpace = message.indexOf(' ');
        if (firstSpace == -1) {
            // Falls back to the ideographic space (U+3000) when the message has no ASCII space.
            firstSpace = message.indexOf('　');
        }
        if (firstSpace != -1) {
            body = message.substring(firstSpace + 1).trim();
        }
        return body;
    }

    /**
     * Wraps the event in its own start/end pair. Inside an already open session for the same
     * context, this only changes the nesting depth.
     */
    protected static void logCommand(Context context, String commandString, Map<String,String> commandParams) {
        // Prepare Flurry event data
        AnalyticsReporter.startSession(context);
        AnalyticsReporter.logEventWithParams(commandString, commandParams);
        AnalyticsReporter.endSession(context);
    }

    @Override
    public void onResult(boolean wasValid) {

        // A negative result drops the command without any reply.
        if (wasValid) {
            if (hasCommandId) {
                // Acknowledge command
                try {
                    // Portal commands arriving by SMS are acknowledged here because they do not
                    // pass through processCommand.
                    MobilePortal.acknowledgeCommand(context, commandId);
                } catch (MobilePortal.PortalSetupException e) {
                    // Ignored
                }
            }
            // Run the command processor later on the background
            new LdpCommandTask().execute(commandBody, passcode);
        }
    }

    /**
     * Runs the validated command off the main thread while holding a partial wake lock.
     */
    private class LdpCommandTask extends SafeAsyncTask<String, Void, String> {
        PowerManager.WakeLock wakeLock;

        @SuppressLint("DefaultLocale")
        @Override
        protected String doInBackground2(String... params) {
            final String messageId = params[0];
            final String sender = params[1];
            String responseMessage = null;
            String messageIdLowerCase = messageId.toLowerCase();

            try {
                // Prefixes are tested in this order and the first match wins. Reordering changes
                // which command runs if one prefix begins with another.
                if (messageIdLowerCase.startsWith(context.getString(R.string.ldp_command_lock)) || messageIdLowerCase.startsWith(context.getString(R.string.ldp_command_lock_base))) {
                    lockDevice(sender, hasCommandId);
                } else if (messageIdLowerCase.startsWith(context.getString(R.string.ldp_command_unlock)) || messageIdLowerCase.startsWith(context.getString(R.string.ldp_command_unlock_base))) {
                    unlockDevice(sender, hasCommandId);
                } else if (messageIdLowerCase.startsWith(context.getString(R.string.ldp_command_wipe)) || messageIdLowerCase.startsWith(context.getString(R.string.ldp_command_wipe_base))) {
                    wipeDevice(sender, hasCommandId);
                } else if (messageIdLowerCase.startsWith(context.getString(R.string.ldp_command_scream)) || messageIdLowerCase.startsWith(context.getString(R.string.ldp_command_scream_base))) {
                    screamDevice(sender, hasCommandId);
                } else if (messageIdLowerCase.startsWith(context.getString(R.string.ldp_command_locate)) || messageIdLowerCase.startsWith(context.getString(R.string.ldp_command_locate_base))) {
                    locateDevice(sender, hasCommandId, commandId, handler);
                } else if (messageIdLowerCase.startsWith(context.getString(R.string.ldp_command_find)) || messageIdLowerCase.startsWith(context.getString(R.string.ldp_command_find_base))) {
                    findDevice(sender, hasCommandId);
                } else if (messageIdLowerCase.startsWith("smsg ")) {
                    // Waits for the trailing part keyed by messageKey: up to 20 polls one second
                    // apart. Interruptions are ignored and still count as a poll. The cache entry
                    // is removed whether or not it arrived.
                    if (hasCommandId) {
                        int i = 0;
                        // max wait for message = 20 * 1000ms so we can gracefully timeout if we don't recieve a message
                        while (i < 20) {
                            synchronized (getCache()) {
                                responseMessage = getCache().get(messageKey);
                            }
                            if (responseMessage == null) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e1) {
                                }
                                Logger.info("WebrootSecurity", "SMS Message Command Recieved, but not message yet (" + i + ")");
                                i++;
                            } else {
                                Logger.info("WebrootSecurity", "SMS Message Recieved (" + i + ")");
                                break;
                            }
                        }

                        if (responseMessage != null) {
                            // The cached message has arrived - lock the device
                            AppPreferences.putBoolean(context, "ild", true);
                        }
                        synchronized (getCache()) {
                            getCache().remove(messageKey);
                        }
                    }
                }
                // A non-null result is stored as the lock-screen text in onResult.
                return responseMessage;
            } catch (Exception e) {
                Logger.error("WebrootSecurity", "Caught exception in LDPProcessorTask: " + e.getMessage(), e);
            }
            return responseMessage;
        }

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            // Keep the CPU awake while the command runs
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The lock is released only in onResult. doInBackground2 catches exceptions so
            // that it still returns a result.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LostDeviceCommandProcessor.this.toString());
            wakeLock.acquire();
        }

        @Override
        public void onResult(String result) {
            // If result is not null, we know that the message is what was just set
            if (result != null) {
                // Set lock screen message
                AppPreferences.putString(context, "PREF_LOST_DEVICE_SMS_TEXT", result);
            }

            // Wake lock no longer needed
            wakeLock.release();
        }
    }

    /**
     * Reports to the portal and the log with the sender for SMS commands and with a portal marker
     * for portal ones. The other command methods follow the same rule.
     */
    private void lockDevice (String sender, boolean hasCommandId)
    {
        Logger.debug("WebrootSecurity", "Lock command received");
        // Stash sender
        AppPreferences.putString(context, "crf", sender);

        // "crf" keeps the sender only until the reply thread starts. An empty sender is stored as
        // "".
        if (!sender.equals(""))
        {
            SmsReplySender seascr = new SmsReplySender(sender, context.getString(R.string.sms_receiver_locked));
            Thread thread = new Thread(seascr);
            thread.start();

            // Delete sender phone number
            AppPreferences.putString(context, "crf", "");
        }

        // Enable lock
        AppPreferences.putString(context, "PREF_LOST_DEVICE_SMS_TEXT", "");
        AppPreferences.putBoolean(context, "ild", true);

        if (!hasCommandId) {
            PortalActivityReporter.addActivityType8(context, sender);	// Report to portal
        }
        else
        {
            PortalActivityReporter.addActivityType8(context, "activity_ldp_param_portal");
        }

        if (!hasCommandId) {
            LdpLog.addEntry(context, 1, sender);
        }
        else
        {
            LdpLog.addEntry(context, 1, context.getString(R.string.sms_receiver_message_portal_initiated));
        }

        //logAnalytics lock event
        LostDeviceCommandProcessor.logCommand(context, "LDP: Remote Lock Received", null);
    }

    /**
     * The device state changes only if "ild" is set, but the unlock is reported and logged either
     * way.
     */
    private void unlockDevice (String sender, boolean hasCommandId)
    {
        Logger.debug("WebrootSecurity", "Unlock command received");
        if (AppPreferences.getBooleanOrDefault(context, "ild"))
        {
            // Stash sender
            AppPreferences.putString(context, "crf", sender);

            // Unlock device, closing the lock screen if it is up
            LockDownActivity.unlockDevice(context);

            if (!sender.equals(""))
            {
                // Send unlocked reply
                SmsReplySender seascr = new SmsReplySender(sender, context.getString(R.string.sms_receiver_unlocked));
                Thread thread = new Thread(seascr);
                thread.start();

                // Delete sender phone number
                AppPreferences.putString(context, "crf", "");
            }
        }

        // Log unlock event
        if (!hasCommandId)
        {
            PortalActivityReporter.addActivityType18(context, sender);	// Report to portal
        }
        else
        {
            PortalActivityReporter.addActivityType18(context, "activity_ldp_param_portal");
        }

        if (!hasCommandId) {
            LdpLog.addEntry(context, 7, sender);
        }
        else
        {
            LdpLog.addEntry(context, 7, context.getString(R.string.sms_receiver_message_portal_initiated));
        }

        //logAnalytics unlock event
        LostDeviceCommandProcessor.logCommand(context, "LDP: Remote Unlock Received", null);
    }

    private void wipeDevice (String sender, boolean hasCommandId)
    {
        Logger.debug("WebrootSecurity", "Wipe command received");

        // The reply runs on this thread, followed by a one-second pause, so it is sent before "rw"
        // is set. It is sent only with an active device admin and a non-empty sender. "crf" is not
        // cleared afterwards.
        if (DeviceAdminHelper.isDeviceAdminActive(context) && !sender.equals(""))
        {
            // Send pending wipe reply
            SmsReplySender seaPendingWipe = new SmsReplySender(sender, context.getString(R.string.sms_receiver_wipe_response));
            seaPendingWipe.run();
            try
            {
                // Pause for a second before wiping
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {

            }
        }

        // Stash sender
        AppPreferences.putString(context, "crf", sender);
        // Set Wipe; the lock screen, brought up locked, carries it out
        AppPreferences.putBoolean(context, "rw", true);
        AppPreferences.putBoolean(context, "ild", true);
        DeviceAdminHelper.lockDownDevice(context);

        if (!hasCommandId)
        {
            PortalActivityReporter.addActivityType11(context, sender);	// Report to portal
        }
        else
        {
            PortalActivityReporter.addActivityType11(context, "activity_ldp_param_portal");
        }

        if (!hasCommandId) {
            LdpLog.addEntry(context, 2, sender);
        }
        else
        {
            LdpLog.addEntry(context, 2, context.getString(R.string.sms_receiver_message_portal_initiated));
        }

        //logAnalytics wipe event
        LostDeviceCommandProcessor.logCommand(context, "LDP: Remote Wipe Received", null);
    }

    /**
     * Sets "ild" and "if" but sends no SMS reply, and the sender stays in "crf".
     */
    private void findDevice (String sender, boolean hasCommandId)
    {
        Logger.debug("WebrootSecurity", "Find command received");
        // Stash sender
        AppPreferences.putString(context, "crf", sender);
        // Lock
        AppPreferences.putBoolean(context, "ild", true);
        // Turn on find
        AppPreferences.putBoolean(context, "if", true);

        if (!hasCommandId) {
            PortalActivityReporter.addActivityType17(context, sender); // Report to portal
        }
        else
        {
            PortalActivityReporter.addActivityType17(context, "activity_ldp_param_portal");
        }

        if (!hasCommandId) {
            LdpLog.addEntry(context, 6, sender);
        }
        else
        {
            LdpLog.addEntry(context, 6, context.getString(R.string.sms_receiver_message_portal_initiated));
        }

        //logAnalytics find event
        LostDeviceCommandProcessor.logCommand(context, "LDP: Find Received", null);
    }

    /**
     * Sets "ild" before "is". No SMS reply is sent, and the sender stays in "crf".
     */
    private void screamDevice (String sender, boolean hasCommandId)
    {
        Logger.debug("WebrootSecurity", "Scream command received");
        // Stash sender
        AppPreferences.putString(context, "crf", sender);
        // Lock (necessary for scream)
        AppPreferences.putBoolean(context, "ild", true);
        // Turn on scream
        AppPreferences.putBoolean(context, "is", true);

        if (!hasCommandId) {
            PortalActivityReporter.addActivityType9(context, sender); // Report to portal
        }
        else
        {
            PortalActivityReporter.addActivityType9(context, "activity_ldp_param_portal");
        }

        if (!hasCommandId) {
            LdpLog.addEntry(context, 3, sender);
        }
        else
        {
            LdpLog.addEntry(context, 3, context.getString(R.string.sms_receiver_message_portal_initiated));
        }

        //logAnalytics scream event
        LostDeviceCommandProcessor.logCommand(context, "LDP: Scream Received", null);
    }

    private void locateDevice (String sender, boolean hasCommandId, long commandId, Handler handle)
    {
        Logger.debug("WebrootSecurity", "Locate command received");
        // Stash sender
        AppPreferences.putString(context, "crf", sender);

        // Send GeoLocation
        String senderLabel = !hasCommandId ? sender : "web";
        LocateTask locateTask = new LocateTask(context, senderLabel, commandId, handle);
        Thread thread = new Thread(locateTask);
        thread.start();

        // Log it
        if (!hasCommandId) {
            PortalActivityReporter.addActivityType10(context, senderLabel); // Report to portal
        }
        else
        {
            PortalActivityReporter.addActivityType10(context, "activity_ldp_param_portal");
        }

        if (!hasCommandId) {
            LdpLog.addEntry(context, 4, senderLabel);
        }
        else
        {
            LdpLog.addEntry(context, 4, context.getString(R.string.sms_receiver_message_portal_initiated));
        }

        //logAnalytics locate event
        LostDeviceCommandProcessor.logCommand(context, "LDP: Locate Received", null);
    }

    /**
     * The preferences are written later on the handler's thread, so they may not be set yet when
     * this returns. This is always reported as a portal-initiated lock, with the same activity and
     * log types as lockDevice.
     */
    private void setLockScreenMessage (final String message, Handler handle)
    {
        Logger.debug("WebrootSecurity", "Set lockscreen message command received");
        // Stash the new lockscreen message on the handler's thread
        Runnable runnable = new Runnable() {
            @Override
            public void run()
            {
                // Lock
                AppPreferences.putBoolean(context, "ild", true);
                // Set Message
                AppPreferences.putString(context, "PREF_LOST_DEVICE_SMS_TEXT", message);
            }
        };
        handle.post(runnable);

        PortalActivityReporter.addActivityType8(context, "activity_ldp_param_portal");
        LdpLog.addEntry(context, 1, context.getString(R.string.sms_receiver_message_portal_initiated));
    }

    private void updateSettings (long commandId)
    {
        Logger.debug("WebrootSecurity", "Update settings command received");
        MobilePortal.updateSettings(context, commandId);
    }

    private void startScan ()
    {
        Logger.debug("WebrootSecurity", "Scan command received");

        Intent intent = new Intent("ACTION_COMMAND_START_SCAN");
        // Limiting the intent to this package lets startService accept it. Newer Android versions
        // reject implicit service intents.
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    private void updateDefinitions ()
    {
        // Only logs. No definition update starts here.
        Logger.debug("WebrootSecurity", "Def update command received");
    }

    private void checkAppCompliance ()
    {
        Logger.debug("WebrootSecurity", "App Compliance command received");
        MobilePortal.sendAppCheckResponse(context);
    }
}
