/*
 * Screens incoming SMS broadcasts and aborts the ordered broadcast when a message should be
 * blocked. onReceive decodes the PDUs into messages, and checkMessages runs each one through the
 * sender-number check, then the email-sender check, then the lost-device content check. Messages
 * that still need a look are handed to scanLinksAndWait, which starts a scanner thread and waits
 * up to five seconds on lock. The scanner reports back through the shared flags and sms fields.
 * Each block raises a notification or an alert, appends a block log entry, reports portal activity
 * and sends an analytics event.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.obdator.engine.urlcheck.UrlChecker;
import com.obdator.engine.urlcheck.UrlStatus;
import com.obdator.security.logging.Logger;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SMSReceiver extends AnalyticsReceiver
{
	/**
	 * Set again on every broadcast so the helper methods and the scanner thread use the context of
	 * the current delivery.
	 */
	protected Context context;
	
	/**
	 * lock guards scanFinished, maliciousFound and the three sms fields, which the scanner thread
	 * writes and the receiver thread reads after waking.
	 */
	private Object lock = new Object();
	private boolean scanFinished = false;
	private boolean maliciousFound = false;
	private String smsBody, smsNumber, smsUrl;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Must be stored before any helper runs, because each check reads this field instead of
		// taking the context as a parameter.
		this.context = context;

        // Only handle SMS Broadcasts if either of the following is true:
        // 1. The LDP feature is not hidden.
        // 2. The Call/SMS blocking feature is not hidden.
        //
        if ((!BuildOptions.getBooleanOption(context, "hideFeatureLDP")) || (!BuildOptions.getBooleanOption(context, "hideFeatureCallSMSBlock"))) {
            // Only handle SMS received broadcasts.
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                // Extras can be null, and handleSmsBundle does nothing in that case.
                Bundle bundle = intent.getExtras();
                handleSmsBundle(bundle);
            }
        }
	}
	
	private void handleSmsBundle(Bundle bundle) {
		if (bundle != null) {
			// retrieve the SMS Messages sent from the bundle
			Object[] pdus = (Object[]) bundle.get("pdus");
			// Each PDU decodes to one SmsMessage in broadcast order, so a message that arrives in
			// several parts is checked part by part.
			SmsMessage[] messages = new SmsMessage[pdus.length];
			for (int i = 0; i < messages.length; i++) {
				messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			}
			
			// abortBroadcast stops this ordered broadcast from reaching lower-priority receivers,
			// and it is called only when some part was blocked or held a malicious link.
			if (checkMessages(messages)) {
				abortBroadcast();
			}
		}
	}
	
	/**
	 * Returns true if any message is blocked. The else-if chain means only the first matching
	 * check acts on a message, so a message blocked by number never reaches the email or content
	 * check.
	 */
	private boolean checkMessages(SmsMessage[] messages)
	{
        boolean blocked = false;
        // The map is keyed by message body, so two parts with identical bodies collapse into one
        // entry that keeps the later sender address.
        HashMap<String, String> urls = new HashMap<String, String>();
		boolean blockMaliciousLinks = AppPreferences.getBooleanOrDefault(context, "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS");
		boolean supportCallBlocking = PhoneNumbers.isSmsBlockingSupported();
		String message, from;
		for (SmsMessage sms : messages)
		{
			message = sms.getMessageBody();
			from = sms.getEmailFrom();
            String origAddr = null;

            // Any exception from the address lookup leaves origAddr null, and checkSenderNumber
            // then treats the message as coming from a withheld number.
            try {
                origAddr = sms.getOriginatingAddress();
            } catch (Exception ignored) {
            }

			// Number Blocking.
			if (checkSenderNumber(origAddr, message)) {
                blocked = true;
            }
            else if (checkEmailSender(from, message)) {
                blocked = true;
            }
			else if (checkMessageContent(message, origAddr)) {
                blocked = true;
                // A message consumed by the lost-device processor skips link queueing entirely,
                // unlike messages blocked by number or email.
                continue;
            }
			// blocked is never reset inside the loop, so it carries over between messages. For
			// example, if the first part is blocked on a device with SMS blocking support, every
			// later part is also left out of the scan.
			if (blockMaliciousLinks && !(blocked && supportCallBlocking)) {
                // Queue the message for link scanning unless it was already blocked
                // on a device that supports call blocking.
                //
                urls.put(message, origAddr);
            }
		}

		// The non-short-circuit or always runs the scan when URLs are queued, even if blocked is
		// already true.
		if (urls.size() > 0)
			return scanLinksAndWait(urls) | blocked;

		return blocked;
	}
	
	/**
	 * Returns true when the email sender has a block-list rule with a value of 0 or more, and only
	 * while call blocking is enabled. A null sender email is never blocked.
	 */
	private boolean checkEmailSender(String senderEmail, String message) {
		boolean abort = false;

        // Only check for blocked email addresses if the feature is enabled.
        //
        if (AppPreferences.getBooleanOrDefault(context, "PREF_CALL_BLOCKING_ENABLED")) {
            // Passed to the portal reporter as true only when the device cannot block SMS itself.
            boolean showBlockedPopup = !PhoneNumbers.isSmsBlockingSupported();

            if (senderEmail != null) {
                int blockedStatusValue = BlockList.getNumberRule(context, senderEmail); // Yes, NUMBER rule...
                if (blockedStatusValue >= 0) {
                    String blockName = BlockList.getBlockLogName(context, blockedStatusValue);
                    // A missing or "Unknown" log name falls back to the raw address, and the log
                    // entry then stores an empty name instead of repeating the address.
                    if (blockName == null || blockName.compareTo("Unknown") == 0) {
                        blockName = senderEmail;
                    }

                    StatusNotifications.showNotificationWithIntent(context,
                            R.drawable.icon_info,
                            String.format(context.getString(R.string.sms_receiver_message_blocked_notification_title), blockName),
                            String.format(context.getString(R.string.sms_receiver_message_blocked_notification_body), blockName),
                            new Intent(context, BlockLogActivity.class));

                    // Type 1 marks a sender block, as in checkSenderNumber; malicious-link blocks
                    // use type 3.
                    BlockLog.appendEntry(context, 1, new Date().getTime(),
                            senderEmail, (blockName.equals(senderEmail)) ? "" : blockName, message);

                    PortalActivityReporter.addActivityType15(context, senderEmail, showBlockedPopup);

                    sendEvent(context, "Call Blocking: SMS Message Blocked from Specified email", null);

                    abort = true;
                }
            }
        }

		return abort;
	}
	
	/**
	 * There are two paths. A listed number is blocked when the relevant preference is on. An
	 * absent number is blocked according to the unknown-number setting. A present number that is
	 * not listed, or that arrives while blocking is disabled, returns false.
	 */
	private boolean checkSenderNumber(String senderNumber, String message) {

        boolean abort = false;

		// Determine if the phone supports call blocking.
		boolean supportsBlocking = PhoneNumbers.isSmsBlockingSupported();
		boolean showBlockedPopup = !supportsBlocking;

		// Use the call blocking preference when blocking is supported,
		// otherwise the preference for detecting SMS from blocked numbers.
		boolean enableSmsBlocking = supportsBlocking ? AppPreferences.getBooleanOrDefault(context, "PREF_CALL_BLOCKING_ENABLED") : AppPreferences.getBooleanOrDefault(context, "PREF_DETECT_SMS_FROM_BLOCKED_NUMBERS");

		// Check if sender number is in the block list.  If so, we only bail
		// and not bother scanning if the blocking preferences require it.
        //
		if (enableSmsBlocking && (senderNumber != null) && (BlockList.getBlockStatus(context, senderNumber) >= 0)) {

			// The block status is looked up a second time here to get the value whose log name is
			// shown.
			String blockName = BlockList.getBlockLogName(context, BlockList.getBlockStatus(context, senderNumber));
			if (blockName == null || blockName.compareTo("Unknown") == 0)
				blockName = senderNumber;

			// The _noblock strings are used when the device lacks SMS blocking support, matching
			// showBlockedPopup.
			int titleRid = supportsBlocking ? R.string.sms_receiver_message_blocked_notification_title : R.string.sms_receiver_message_blocked_notification_title_noblock;
			int bodyRid = supportsBlocking ? R.string.sms_receiver_message_blocked_notification_body : R.string.sms_receiver_message_blocked_notification_body_noblock;

			StatusNotifications.showNotificationWithIntent(context,
					R.drawable.icon_info,
					String.format(context.getString(titleRid), blockName),
					String.format(context.getString(bodyRid), blockName),
					new Intent(context, BlockLogActivity.class));

			BlockLog.appendEntry(context, 1, new Date().getTime(),
					senderNumber, (blockName.equals(senderNumber)) ? "" : blockName, message);

			PortalActivityReporter.addActivityType15(context, senderNumber, showBlockedPopup);

			sendEvent(context, "Call Blocking: SMS Message Blocked from Specified #", null);
			
			abort = true;

		} else {
			
			// Determine if the sender's number is absent.  In this case, 
			// perform the blocking according to the setting for unknown #'s.
			boolean senderNumberAbsent = ((senderNumber == null) || (senderNumber.trim().length() == 0)) ? true : false;
			// Absent means null, empty, or only whitespace; for example, " " trims to an empty
			// string and counts as absent.
			if (senderNumberAbsent) {
				
				// With blocking support the result is just blockUnknown. Without it, both
				// blockUnknown and PREF_DETECT_SMS_FROM_BLOCKED_NUMBERS must be true; for example,
				// blockUnknown true with detection off gives no block.
				boolean blockUnknown = AppPreferences.getBooleanOrDefault(context, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS"); 

				// Without call blocking support, detecting SMS from blocked
				// numbers must be enabled as well.
				//
				if ((blockUnknown && (!supportsBlocking)) ? AppPreferences.getBooleanOrDefault(context, "PREF_DETECT_SMS_FROM_BLOCKED_NUMBERS") : blockUnknown) {
					
					StatusNotifications.showNotificationWithIntent(context,
							R.drawable.icon_info,
							context.getString(R.string.sms_receiver_unknown_message_blocked_notification_title),
							context.getString(supportsBlocking ? R.string.sms_receiver_unknown_message_blocked_notification_body : R.string.sms_receiver_unknown_message_blocked_notification_body_noblock),
							new Intent(context, BlockLogActivity.class));

					// There is no sender to record, so the address is null and the name is empty.
					BlockLog.appendEntry(context, 1, new Date().getTime(),
							null, "", message);

					// A fixed key string is passed in place of a sender number.
					PortalActivityReporter.addActivityType15(context, "activity_call_blocked_param_unknown", showBlockedPopup);

					sendEvent(context, "Call Blocking: SMS Message Blocked from Withheld #", null);

					abort = true;
				}
			}
		}
		return abort;
	}
	
	/**
	 * A new processor is created for every message, and its handleSms result decides whether the
	 * message counts as blocked.
	 */
	private boolean checkMessageContent(String message, String from)
     {
        boolean abort = false;
        LostDeviceCommandProcessor ldp = new LostDeviceCommandProcessor();
        abort = ldp.handleSms(context, message, from);
        return abort;
    }
	
	/**
	 * Runs on the scanner thread. Linkify marks web URLs as URLSpans, and each one is classified
	 * in turn. The first Phishing, KnownBadDomain or KnownBadPage result ends the whole scan;
	 * other statuses fall out of the switch and move on to the next URL.
	 */
	private void scanLinks(final HashMap<String, String> smsMessages) {
		// scan the links
		for (Map.Entry<String, String> pair : smsMessages.entrySet()) {
			String message = pair.getKey();
			String address = pair.getValue();
			if (message != null) {
				SpannableString messageBody = new SpannableString(message);
				Linkify.addLinks(messageBody, Linkify.WEB_URLS);
				URLSpan[] spans = messageBody.getSpans(0, messageBody.length(), URLSpan.class);
				
				for (int i=0; i<spans.length; i++) {
					Logger.verbose("Urls found in SMS: " + spans.length);
					try {
						Logger.verbose("Scanning potential URL: " + spans[i].getURL());
						UrlStatus result = UrlChecker.classify(context, spans[i].getURL(), 3000);
						switch (result) {
						case Phishing: 
						case KnownBadDomain:
						case KnownBadPage:
							reportMaliciousLink(message, address, spans[i].getURL());
							
							HashMap<String, String> details = new HashMap<String, String>();
							details.put("url", spans[i].getURL());
							sendEvent(context, "Call Blocking: SMS Message Blocked due to malicious URL", details);
							// Returning here skips signalScanDone, which is not needed because
							// reportMaliciousLink has already set scanFinished and notified the
							// waiter.
							return;
						}
					} catch (MalformedURLException e) {
						// A malformed URL is skipped, and scanning continues with the next span.
						continue;
					}
				}
			}
		}
		// Reached only when no URL in any queued message was classified as malicious.
		signalScanDone();
	}
		
	/**
	 * The flags are reset before the thread starts so a result left over from an earlier broadcast
	 * cannot be read as this one's.
	 */
	private boolean scanLinksAndWait(final HashMap<String, String> smsMessages) {
		scanFinished = false;
		maliciousFound = false;
		
		Thread scanner = new Thread()
		{
			@Override
			public void run() {
				scanLinks(smsMessages);
			}
		};
		scanner.start();
		
		// wait for the scan to finish, at most 5 seconds.
		synchronized (lock) {
			// Checking the flag while holding lock means a scan that finished before this point
			// skips the wait instead of missing its notify.
			if (!scanFinished)
			{
				try {
					// If the scan has not finished after 5000 ms, or the wait is interrupted, the
					// method goes on with the flags as they stand, so a late result counts as no
					// malicious link.
					lock.wait(5000);
				} catch (InterruptedException e1) {
				}
			}
		}
		
		// if malicious link was found...
		if (maliciousFound) {
			// With SMS blocking support only a notification is shown; without it,
			// SmsShieldAlertActivity is opened with the number, body and URL.
			boolean supportsCallBlocking = PhoneNumbers.isSmsBlockingSupported();
			// if call blocking is supported, show a notification
			if (supportsCallBlocking) {
				StatusNotifications.showNotificationWithIntent(context,
						R.drawable.icon_info,
						String.format(context.getString(R.string.sms_receiver_message_with_bad_link_blocked_title), smsNumber),
						context.getString(R.string.sms_receiver_message_with_bad_link_blocked_body),
						new Intent(context, BlockLogActivity.class));
			} else {
				// if call blocking is not supported, show an alert about the message
				Intent intent = new Intent(context, SmsShieldAlertActivity.class);
				// NEW_TASK is required to start an activity from a receiver context, which is not
				// an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("smsNumber", smsNumber);
				intent.putExtra("smsBody", smsBody);
				intent.putExtra("smsURL", smsUrl);
				context.startActivity(intent);
			}
			
			BlockLog.appendEntry(context, 3, new Date().getTime(), smsNumber, "", smsBody);
			
			PortalActivityReporter.addActivityType15Named(context, smsNumber, smsUrl, !supportsCallBlocking);
			
			// Returning true makes checkMessages return true, which aborts the broadcast.
			return true;
		}
		return false;
	}
	
	// callback for when the scan is done
	private void signalScanDone() {
		// Setting the flag inside lock lets a waiter that has not yet called wait see it and skip
		// waiting.
		synchronized (lock) {
			scanFinished = true;
			lock.notify();
		}
	}
	
	// callback for when a malicious link is found
	private void reportMaliciousLink(String smsBody, String smsNumber, String smsUrl) {
		synchronized (lock) {
			// The fields are written before notify and under the same lock, so the woken receiver
			// thread reads this message's values.
			maliciousFound = true;
			this.smsBody = smsBody;
			this.smsNumber = smsNumber;
			this.smsUrl = smsUrl;
			scanFinished = true;
			lock.notify();
		}
	}
}
