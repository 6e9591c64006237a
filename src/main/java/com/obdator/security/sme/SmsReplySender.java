package com.obdator.security.sme;

/**
 * Sends one SMS reply to the sender of a lost-device command, on whatever thread runs it.
 */
public class SmsReplySender implements Runnable {
	private final String phoneNumber;
	private final String text;

	public SmsReplySender(String phoneNumber, String text) {
		this.phoneNumber = phoneNumber;
		this.text = text;
	}

	@Override
	public void run() {
		SmsSender.sendSms(phoneNumber, null, text, null, null);
	}
}
