/*
 * Implements DialogInterface only by clearing its stored title and message strings on cancel or
 * dismiss.
 */
package com.obdator.security.sme;

import android.content.DialogInterface;

public class ClearableDialog implements DialogInterface {

	private String title;
	private String message;

	@Override
	public void cancel() {
		title = null;
		message = null;
	}

	@Override
	public void dismiss() {
		title = null;
		message = null;
	}

}
