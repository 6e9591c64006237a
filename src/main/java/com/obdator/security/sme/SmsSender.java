package com.obdator.security.sme;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.obdator.security.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class SmsSender {
	
	/**
	 * This array and plainChars are parallel: index i maps to index i, so both must keep the same
	 * length and order. For repeated entries such as 'á', the first match wins.
	 */
	private static final char[] accentChars = new char[] {
		'Á','á','Â','â','Ã','ã','À','à','Ç','ç',
		'É','é','Ê','ê','Í','í','Ó','ó','Ô','ô',
		'Õ','õ','Ú','ú','Ü','ü','Ñ','ñ',
		'ä','á','é','è'
	};
	private static final char[] plainChars = new char[] {
		'A','a','A','a','A','a','A','a','C','c',
		'E','e','E','e','I','i','O','o','O','o',
		'O','o','U','u','U','u','N','n',
		'a','a','e','e'		
	};
	
	/* @param destinationAddress the phone number to send the message
	 * @param smsc the SMS service center.  null means carrier default.
	 * @param text the message text
	 * @param sentIntent if not NULL this PendingIntent is broadcast when  the message is sucessfully sent, or failed
	 * @param deliveryIntent if not NULL this PendingIntent is broadcast when the message is delivered to the recipient
	 */
	public static void sendSms(
		String destinationAddress, 
		String smsc, 
		String text,
		PendingIntent sentIntent,
		PendingIntent deliveryIntent)
	{
		// TODO:  this section of code primarily looks to reject 
		//        languages using non-Latin/non-ASCII/non-ISO-8859 chars
		//		  which will require UTF-16 encoding and therefore will 
		//	      allow at most ~70 chars in SMS messages.
		//        Other locales that only use numbers/symbols/accented versions  
		//        of standard ASCII can be converted to ASCII and so we can  
		//        fit more characters per message
		
		SmsManager sms = SmsManager.getDefault();
		Logger.debug("WebrootSecurity", "SMS message length (" + text.length()+ "): " + text);
		// A locale string such as "en_US" yields the language "en". An empty one falls back to
		// "en".
		String locale = Locale.getDefault().toString();
		if (TextUtils.isEmpty(locale))
			locale = "en";
		else
			locale = locale.substring(0, 2);
		try {
			// For ja, ko and zh the length is counted in UTF-16 bytes, which include a 2-byte
			// byte-order mark. 69 chars give 140 bytes and are sent; 70 chars give 142 and are
			// rejected. Other locales count chars.
			int test = (locale.equalsIgnoreCase("ja")  ||
					locale.equalsIgnoreCase("ko")  ||
					locale.equalsIgnoreCase("zh")) ?
						text.getBytes("UTF-16").length :
						text.length();
			// For other locales, accents are mapped first. Any remaining non-ASCII char becomes
			// '?' in the ASCII encoding, so the length stays one byte per char.
			String sendMessage = (locale.equalsIgnoreCase("ja") ||
						locale.equalsIgnoreCase("ko") ||
						locale.equalsIgnoreCase("zh"))?
							text :
							new String(
								stripAccents(text).getBytes("ASCII"), 
								"ASCII");
			if (sms != null){
				// The limit is checked against the length measured before stripping. A longer
				// message is logged and not sent.
				if (test <= 140) { 
					try{
						sms.sendTextMessage(
							destinationAddress, smsc, sendMessage, sentIntent, deliveryIntent);
					} catch (Exception e) {
						Logger.error("WebrootSecurity", "There was an error while sending the text message.  The error was " + e.getMessage());
					}
				} else {
					Logger.error("WebrootSecurity", 
						"SMS message text too long (" +
						sendMessage.getBytes().length +
						"):" +
						sendMessage
					);
				}
					
			} else {
				Logger.warn("WebrootSecurity", "SMS not available!!!");				
			}
		} catch (UnsupportedEncodingException e) { /* Just ignore */ }	
		
	}
	
	private static int indexOfChar(char[] list, char item)
	{
		for (int idx=0;idx<list.length;idx++)
			if (list[idx] == item)
				return idx;
		return -1;
	}
	
	private static String stripAccents(String text)
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<text.length();i++) {
			int idx;
			if ((idx = indexOfChar(accentChars, text.charAt(i))) >= 0)
				sb.append(plainChars[idx]);
			else
				sb.append(text.charAt(i));
		}
		return sb.toString();		
	}
}
