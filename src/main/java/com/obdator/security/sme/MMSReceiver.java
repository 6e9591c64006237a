/*
 * Intercepts incoming WAP push broadcasts that carry an MMS, pulls a sender number out of the raw
 * PDU text and, when call blocking is on, lets blockMessage decide whether to suppress the
 * message. blockMessage checks the address against BlockList, or treats an empty address as
 * withheld. On a match it aborts the broadcast, posts a notification, appends a BlockLog entry,
 * reports to the portal and sends an analytics event. onReceive stores the context in a field
 * first because blockMessage reads it from there.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obdator.security.logging.Logger;

import java.util.Date;

public class MMSReceiver extends AnalyticsReceiver
{
	/**
	 * Set at the start of every onReceive call so blockMessage can use it; it holds the context of
	 * the most recent broadcast.
	 */
	protected Context context;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		
		// This build option hides the whole call/SMS blocking feature; when it is set, MMS
		// broadcasts pass through untouched.
		if (BuildOptions.getBooleanOption(context, "hideFeatureCallSMSBlock"))
			return;

		Logger.debug("MMS received: " + intent.getAction());
		
		if(intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED"))
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				try
				{
					// A broadcast with no MIME type makes trim() throw; the catch below takes it
					// and the message is left alone.
					String type = intent.getType().trim();
					
					if (type.equalsIgnoreCase("application/vnd.wap.mms-message"))
					{
						byte[] mmsData = bundle.getByteArray("data");
						// The PDU bytes are decoded with the platform default charset only so that
						// indexOf can search for the address text; the binary parts become noise.
						String buf = new String(mmsData);
						String senderAddress;	
						String sender = "";

						Logger.debug("Buffer: " + buf);
						int mobileNumberPosition = 0;
						int typePosition = 0;
						
						typePosition = buf.indexOf("/TYPE");

						// Only the second test decides: typePosition must be at least 16, so a
						// "/TYPE" found at index 15 or lower is skipped and blockMessage is never
						// called.
						if(typePosition > 0 && typePosition - 15 > 0)
						{
							// The sender number is taken from the 15 characters before "/TYPE"
							mobileNumberPosition = typePosition - 15;
							senderAddress = buf.substring(mobileNumberPosition, typePosition);

							// A plus after the window's first character marks an international
							// number, so a window ending "xx+123456789012" yields "+123456789012".
							// A plus at index 0 goes to the digit scan instead, which drops it.
							int plusIndex = senderAddress.indexOf("+");
							if(plusIndex > 0)
							{
								senderAddress = senderAddress.substring(plusIndex);
							}
							else
							{
								// Keep only the trailing run of digits
								for(int i = senderAddress.length() - 1; i >= 0; i--)
								{
									// Scanning from the end, the first non-digit cuts the window,
									// so "ab/1234567" gives "1234567". A non-digit last character
									// gives an empty address, and an all-digit window is kept
									// whole.
									if(!Character.isDigit(senderAddress.charAt(i)))
									{
										if(i < senderAddress.length() - 1)
										{
											senderAddress = senderAddress.substring(i+1);
										}
										else
										{
											senderAddress = "";
										}

										break;
									}
								}
							}

							// An empty address is a withheld sender, which blockMessage handles
							// under the unknown-numbers preference.
							{
								Logger.debug("Mobile Number: " + senderAddress);

								// Blocking is tried only under the master call-blocking
								// preference. abortBroadcast stops this ordered broadcast from
								// reaching lower-priority receivers.
								if (AppPreferences.getBooleanOrDefault(this.context, "PREF_CALL_BLOCKING_ENABLED") && blockMessage(senderAddress, sender))
									abortBroadcast();
							}
						}

					}
				} catch (Exception e)
				{
					// Any failure while parsing, including a missing data array, is logged and the
					// message is delivered normally.
					Logger.debug("MMS data Exception caught", e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns true when the message was blocked. The sender argument is only written into the
	 * BlockLog entry, and onReceive passes an empty string.
	 */
	private boolean blockMessage(String senderAddress, String sender)
	{
		// When SMS blocking is supported the message is actually suppressed; otherwise the
		// detect-only preference governs. forceRemove, the inverse of blockingMode, is passed to
		// the portal report.
		boolean blockingMode = PhoneNumbers.isSmsBlockingSupported();
		boolean forceRemove = true;
		
		if(blockingMode)
		{
			forceRemove = false;
		}
		
		boolean isEnabled;
		
		if(blockingMode)
		{
			isEnabled = AppPreferences.getBooleanOrDefault(this.context, "PREF_CALL_BLOCKING_ENABLED");
		}
		else
		{
			isEnabled = AppPreferences.getBooleanOrDefault(this.context, "PREF_DETECT_SMS_FROM_BLOCKED_NUMBERS");
		}
		
		if(isEnabled && senderAddress != null)
		{
			// A non-negative status means the address is on the block list, and the same status
			// selects the log name.
			if(BlockList.getBlockStatus(this.context,senderAddress) >= 0)
			{
				abortBroadcast();
				
				int statusResult = BlockList.getBlockStatus(this.context,senderAddress);
				String Status = BlockList.getBlockLogName(this.context,statusResult);
				
				// A missing or "Unknown" list name falls back to the raw address, so the
				// notification always names something; the log's name field is then left empty.
				if(Status == null || Status.compareTo("Unknown") == 0)
				{
					Status = senderAddress;
				}
				
				int statusTitle;
				int statusMessage;
				
				if(blockingMode)
				{
					statusTitle = R.string.sms_receiver_message_blocked_notification_title;
					statusMessage = R.string.sms_receiver_message_blocked_notification_body;
				}
				else
				{
					statusTitle = R.string.sms_receiver_message_blocked_notification_title_noblock;
					statusMessage = R.string.sms_receiver_message_blocked_notification_body_noblock;	
				}
				
				StatusNotifications.showNotificationWithIntent(this.context, R.drawable.icon_info, String.format(this.context.getString(statusTitle), Status), String.format(this.context.getString(statusMessage), Status), new Intent(this.context, BlockLogActivity.class));			
				
				BlockLog.appendEntry(this.context,1,new Date().getTime(),senderAddress,(Status.equals(senderAddress) ? "" : Status),sender);
				
				PortalActivityReporter.addActivityType15(this.context,senderAddress, forceRemove);
				
				sendEvent(this.context,"Call Blocking: MMS Message Blocked from Specified #", null);
				return true;
			}
		}
		
		// Withheld senders reach this check only when the list lookup did not match, and only for
		// null or blank addresses.
		if( (senderAddress == null || senderAddress.trim().length() == 0)	)
		{
			boolean status = AppPreferences.getBooleanOrDefault(this.context, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS");
			
			// In detect-only mode both the unknown-numbers preference and the detect preference
			// must be on.
			if(status == true && blockingMode == false)
			{
				status = AppPreferences.getBooleanOrDefault(this.context, "PREF_DETECT_SMS_FROM_BLOCKED_NUMBERS");
			}
			
			if(status)
			{
				StatusNotifications.showNotificationWithIntent(this.context, R.drawable.icon_info, this.context.getString(R.string.sms_receiver_unknown_message_blocked_notification_title) , this.context.getString(blockingMode ? R.string.sms_receiver_unknown_message_blocked_notification_body : R.string.sms_receiver_unknown_message_blocked_notification_body_noblock), new Intent(this.context, BlockLogActivity.class));			
				abortBroadcast();
				
				BlockLog.appendEntry(this.context,1,new Date().getTime(),null,"",sender);
				
				PortalActivityReporter.addActivityType15(this.context,"activity_call_blocked_param_unknown", forceRemove);
				
				sendEvent(this.context,"Call Blocking: MMS Message Blocked from Withheld #", null);
				return true;
			}
		}
		
		
		return false;
	}
}
