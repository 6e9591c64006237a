/*
 * Shows a warning for an SMS that contains a malicious link, using the smsNumber, smsBody and
 * smsURL extras that SMSReceiver supplies. Five status lines show the sender, the URL, the advice
 * and the message text. One button opens a messaging app addressed to the sender and the other
 * closes the alert.
 */
package com.obdator.security.sme;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class SmsShieldAlertActivity extends StatusActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupAlert();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding in onResume as well as onCreate lets a reused instance show the extras of the
		// intent stored by onNewIntent.
		setupAlert();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes the next setupAlert, run from onResume, read the new alert's extras
		// instead of the first one's.
		setIntent(intent);
	}

	@Override
	protected int getStatusLineCount() {
		return 5;
	}

	@Override
	protected int getButtonCount() {
		return 2;
	}
	
	@Override
    protected int getCheckboxCount() {
        return 0;
    }

	private void setupAlert() {
		Bundle extras = getIntent().getExtras();
		Resources res = this.getResources();
		
		final String smsNumber = extras.getString("smsNumber");
		final String smsBody = extras.getString("smsBody");
		String smsURL = extras.getString("smsURL");
		
		this.statusImage.setImageResource(R.drawable.statusyellow);
		
		this.statusText.setText(R.string.malicious_sms_title);
		
		this.statusLines[0].setText(String.format(res.getString(R.string.malicious_sms_from), smsNumber));
		this.statusLines[1].setText(String.format(res.getString(R.string.malicious_sms_url), smsURL));
		this.statusLines[2].setText(R.string.malicious_sms_remediation);
		this.statusLines[3].setText(R.string.malicious_sms_message_label);
		this.statusLines[4].setText(smsBody);
		
		this.buttons[0].setText(R.string.launch_messaging_app);
		this.buttons[0].setVisibility(View.VISIBLE);
		this.buttons[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	            // The number is URI-encoded so characters such as "+" or spaces survive in the
	            // smsto URI.
	            intent.setData(Uri.parse("smsto:" + Uri.encode(smsNumber))); 
	            startActivity(intent);
			}
		});
		
		this.buttons[1].setText(R.string.dismiss);
		this.buttons[1].setVisibility(View.VISIBLE);
		this.buttons[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
