/*
 * Handles phone-state broadcasts and ends incoming calls whose number the block list matches. When
 * the user has enabled it, it also ends calls whose number isValidNumber rejects. onReceive stores
 * each state in the static lastState, except when it blocks a call. blockCall reads lastState to
 * tell whether another call is already off-hook, and in that case non-GSM phones only have their
 * ringer silenced. endCall's result is passed to BlockedCallTask, which shows a notification,
 * appends to the block log and sends an analytics event. The context field set by onReceive is
 * what blockCall, getTelephonyService and the task all use.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.obdator.security.logging.Logger;

import java.util.Date;

public class PhoneStateReceiver extends AnalyticsReceiver
{ 
    /**
     * Set at the start of onReceive. Every helper and BlockedCallTask read it, so they may only
     * run after a broadcast has arrived.
     */
    protected Context context;
    /**
     * Cached by getTelephonyService and reset to null by endCall after an exception.
     */
    protected TelecomManager telephonyService = null;
    /**
     * Static, so the previous state outlives the receiver instance that recorded it.
     */
    protected static String lastState = null; 
       
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	Logger.debug("WebrootSecurity", "Phone state changed: " + intent.getExtras().getString("state") + " previous state: " + lastState); 	
    	// Called on every broadcast, before any number lookup.
    	PhoneNumbers.initialize(context);
        
        this.context = context;
        
        // Only the RINGING state can lead to blocking; every other state just updates lastState.
        if (intent.getExtras().getString("state").compareTo(TelephonyManager.EXTRA_STATE_RINGING)==0) {
                        	                
            String number = intent.getExtras().getString("incoming_number");
            Logger.debug("WebrootSecurity", "Call received from: " + number);   
            
            if (isValidNumber(number)) {
            
                // Blocking defaults to on. A negative block status leaves the call alone.
                if (AppPreferences.getBoolean(context, "PREF_CALL_BLOCKING_ENABLED", true) &&
                    (BlockList.getBlockStatus(context, number) >= 0)) {
                    
                    blockCall(number);                                 
                    Logger.debug("WebrootSecurity", "Blocking call from: " + number);
                    PortalActivityReporter.addActivityType14(context, number);
                    // the last state is left unchanged for a blocked call
                    return;
                }    
            }
            else {
                
                // Numbers rejected by isValidNumber, including null, are blocked only when
                // blocking unknown numbers is turned on.
                if (AppPreferences.getBooleanOrDefault(context, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS") == true) {
                    
                    blockCall(number);
                    Logger.debug("WebrootSecurity", "Blocked call from unknown number");
                    PortalActivityReporter.addActivityType14(context, "activity_call_blocked_param_unknown");
                    return;
                }
            }
        }  
        
        // Reached only for calls that were not blocked. After blocking during a call, lastState
        // therefore still reads OFFHOOK for the next ringing call.
        lastState = intent.getExtras().getString("state");
    }
    
    private class BlockedCallTask extends SafeAsyncTask<String, Void, Void>
    {
        /**
         * params[0] is the number and params[1] is "Success" or "Failure" from endCall. Both must
         * be given. Nothing is logged or notified on "Failure".
         */
        @Override
        protected Void doInBackground2(String... params)
        {
            String number = params[0];
            // Any value other than "Success" counts as failure.
            boolean blockResult = params[1].equals("Success");
            
            Logger.debug("WebrootSecurity", "Ending call");
            
            if (blockResult) {
                
                // Valid numbers are looked up for a block-list name. Rejected numbers are treated
                // as withheld.
                if (isValidNumber(number))
                {
                    int blockStatus = BlockList.getBlockStatus(context, number);
                    String blockName = BlockList.getBlockLogName(context, blockStatus);
                    // The name is used only when it is present and not "Unknown". For example, a
                    // null name shows the number itself.
                    String nameOrNumber = (blockName == null || blockName.compareTo("Unknown")==0) ? number : blockName;
                    
                    Logger.debug("WebrootSecurity", "Setting blocked call notification: " + nameOrNumber);
                    StatusNotifications.showNotificationWithIntent(context, R.drawable.icon_info, String.format(context.getString(R.string.phone_receiver_call_blocked_notification_title),nameOrNumber), String.format(context.getString(R.string.phone_receiver_call_blocked_notification_body),nameOrNumber), new Intent(context, BlockLogActivity.class));
                    // Log entry type 2 with the current time in milliseconds. The name column is
                    // left empty when only the number is known.
                    BlockLog.appendEntry(context, 2, new Date().getTime(), number, ((nameOrNumber.equals(number)) ? "" : nameOrNumber),"");                    
                    
                    // activity report
                    sendEvent(context, "Call Blocking: Call from Custom # Blocked", null);
                }
                else {
                   
                    Logger.debug("WebrootSecurity", "Setting blocked call notification for withheld #");
                    StatusNotifications.showNotificationWithIntent(context, R.drawable.icon_info, context.getString(R.string.phone_receiver_unknown_call_blocked_notification_title), context.getString(R.string.phone_receiver_unknown_call_blocked_notification_body), new Intent(context, BlockLogActivity.class));
                    BlockLog.appendEntry(context, 2, new Date().getTime(), number ,"","");
                    
                    // activity report
                    sendEvent(context, "Call Blocking: Call from Withheld # Blocked", null); 
                }
            }
            
            return null;
        }
    }
    
    private void blockCall(String number)
    {  
        if (getTelephonyService() != null) 
        {
            Logger.debug("WebrootSecurity", "Got teleservice");
               
            // An OFFHOOK last state means a call is already active, so the ringing call is a
            // waiting call.
            if ((lastState != null) && (lastState.compareTo(TelephonyManager.EXTRA_STATE_OFFHOOK) == 0)) {
                 
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                // Only GSM phones end the waiting call. Other phone types just get their ringer
                // silenced.
                if(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                
                    boolean blockResult = endCall(false);
                    String blockResultString = blockResult ? "Success" : "Failure";
                    // Notification, logging and analytics run in BlockedCallTask rather than in
                    // the receiver.
                    new BlockedCallTask().execute(number, blockResultString);
                }
                else  {
                
                	Logger.debug("WebrootSecurity", "In call waiting on a non-GSM device - nothing we can do");
                    try
                    {
                        getTelephonyService().silenceRinger();
                    }
                    catch (Exception ex)
                    {
                        Logger.error("WebrootSecurity", "Failed to silence ringer due to an exception ", ex);
                    }
                }
            }
            else {
                // With no active call, the ringing call is ended directly.
                boolean blockResult = endCall(false);  
                String blockResultString = blockResult ? "Success" : "Failure";
                new BlockedCallTask().execute(number, blockResultString);
            }   
        }
        else Logger.error("WebrootSecurity", "Could not block call as teleservice was not available");
    }
    
    /**
     * Gets the platform's TelecomManager, which ends calls and silences the ringer, and caches it.
     * It returns null if the service is unavailable, and the next call then tries again.
     */
    private TelecomManager getTelephonyService()
    {
        // Returns the cached service when one is held, so lookups happen once per instance until
        // endCall clears it.
        if (telephonyService != null)
        {
            return telephonyService;
        }
        else
        {
            try
            {
                Logger.verbose("WebrootSecurity", "Get getTeleService...");
                telephonyService = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                return telephonyService;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Logger.error("WebrootSecurity", "FATAL ERROR: could not connect to telephony subsystem");
                        Logger.error("WebrootSecurity", "Exception object: " + e);
                return null;
            }
        }
    }
    
    private boolean isValidNumber(String number)
    {
	// False for null or for numbers shorter than two characters. Otherwise true only when the
	// second byte lies strictly between 0x2F and 0x3A.
	return (number == null || number.length() < 2) ? false: (number.getBytes()[1] > 0X2f && number.getBytes()[1] < 0X3a)  ? true:false;
    }
    
    /**
     * Tries endCall once and retries once if it throws or returns false. After an exception the
     * cached service is cleared first so the retry fetches it again. The result is false only when
     * both tries fail, and the notification is shown only when the retry's endCall returns false.
     */
    private boolean endCall(boolean secondCall)
    {
        // Stays true only if endCall returns true without throwing.
        boolean result = true;
        
        try
        {
            boolean endResult = getTelephonyService().endCall();
            result = endResult;
            
            if (!endResult && secondCall)
            {
                StatusNotifications.showNotificationWithIntent(context, R.drawable.icon_info, context.getString(R.string.phone_receiver_could_not_block_call_title), context.getString(R.string.phone_receiver_could_not_block_call_body), new Intent(context, BlockLogActivity.class));
            }
        }
        catch (Exception e)
        {
            result = false;
            
            Logger.error("WebrootSecurity", "Exception trying to end call: " + e.getMessage(), e);
            // Cleared so the retry fetches the service again instead of reusing the one that
            // threw.
            telephonyService = null;
        }
        
        
        // secondCall set to true stops the recursion after one retry.
        if (!result && !secondCall)
        {
            return endCall(true);
        }
        
        return result;
    }  
}
