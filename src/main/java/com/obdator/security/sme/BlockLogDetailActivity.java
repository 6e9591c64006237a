/*
 * Shows one block log entry passed in as intent extras and lets the user take its number off the
 * block list. readExtras loads and checks the extras, and onCreate wires the unblock button.
 * showEntry then renders the icon, name, number, date and a reason chosen by block type: 2 for
 * calls, 1 and 3 for SMS. Unblocking goes through a confirm dialog and then BlockList.
 */
package com.obdator.security.sme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class BlockLogDetailActivity extends SecureActivity {
	private String name;
	private String number;
	private String date;
	private String time;
	private String body;
	private int imageRes;
	private int blockType;
	private Button unblockButton;
	private TextView headingView;
	private TextView reasonView;
	private TextView captionView;
	private TextView messageView;
	/**
	 * Set in readExtras when a missing number was replaced by the unknown-caller label. showEntry
	 * then shows the generic blocked-call text instead of a name.
	 */
	private boolean unknownCaller = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.block_log_detail);
		// Reads the extras into fields. This must run before showEntry, which renders them.
		// It finishes the screen when an extra is missing, and nothing is rendered then.
		readExtras();
		if (isFinishing()) return;
		
		unblockButton = (Button) findViewById(R.id.unblockButton);
		
		unblockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					AlertDialog alert = new AlertDialog.Builder(BlockLogDetailActivity.this).create();
					alert.setTitle(R.string.confirm);
					
					// Message wording depends on SMS blocking support. The number, or the
					// unknown-caller label, is formatted into it.
					int stringID = PhoneNumbers.isSmsBlockingSupported() ? 
						R.string.block_log_detail_unblock_confirm :
						R.string.block_log_detail_unblock_caller_confirm;
					
					alert.setMessage(String.format(BlockLogDetailActivity.this.getString(stringID), number));
							
					alert.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Removes the number from the block list, then hides the button. The
							// entry shown on screen is unchanged.
							BlockList.removeBlockedNumber(BlockLogDetailActivity.this, number);
							unblockButton.setVisibility(View.GONE);
						}
					});
					
					alert.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					
					alert.show();							
				} catch (Exception e) {}
			}
		});

		// Runs after the button is found, because showEntry sets its visibility.
		showEntry();
	}
	
	protected void showEntry() {
		ImageView icon = (ImageView) findViewById(R.id.blockIcon);
		icon.setImageDrawable(getResources().getDrawable(imageRes));
		
		TextView entryName = (TextView) findViewById(R.id.blockEntryName);
		// name is non-null here: readExtras finishes the screen on null, and onCreate returns
		// before reaching this.
		entryName.setText((name.equals("") ? getString(R.string.unknown) : name));
		
		TextView entryPhone = (TextView) findViewById(R.id.blockEntryPhone);
		entryPhone.setText(number);
		
		TextView entryDate = (TextView) findViewById(R.id.blockDate);
		entryDate.setText(date + " " + time);

		headingView = ((TextView) findViewById(R.id.blockHeading));
		reasonView = ((TextView) findViewById(R.id.blockReason));
		captionView = ((TextView) findViewById(R.id.originalMessageCaption));
		messageView = ((TextView) findViewById(R.id.originalMessage));
		
		// Hidden by default. Only an SMS entry with a non-empty body shows them again.
		captionView.setVisibility(View.GONE);
		messageView.setVisibility(View.GONE);
		
		switch (blockType) {
			// blocked call
			case 2: {
				CustomLayouts.BreadCrumbs topBand = (CustomLayouts.BreadCrumbs) findViewById(R.id.topBand);
				topBand.setNavigationFromResources(R.string.block_log_detail_topbar_title_call, R.drawable.ic_menu_back, createFinishListener());
				
				if (!unknownCaller) {
					// Falls back to the number when the name is empty.
					reasonView.setText(String.format(getString(R.string.block_log_detail_message_call_blocked),	name.equals("") ? number : name));
				}else{
					reasonView.setText(getString(R.string.block_log_unknown_call_blocked));
				}
				
				headingView.setText(R.string.block_log_detail_call_blocked_heading_call);
			
				// The unblock button shows only when BlockList.getBlockStatus returns zero or more
				// for this number.
				if (BlockList.getBlockStatus(this, number) >= 0) {
					unblockButton.setVisibility(View.VISIBLE);
				}
				else {
					unblockButton.setVisibility(View.GONE);					
				}
			
				break;
			}
				
			// SMS: 1 is from a blocked sender, 3 is a bad link
			case 3:
			case 1: {
				CustomLayouts.BreadCrumbs topBand = (CustomLayouts.BreadCrumbs) findViewById(R.id.topBand);

				if (PhoneNumbers.isSmsBlockingSupported()) {
					topBand.setNavigationFromResources(R.string.block_log_detail_topbar_title_sms, R.drawable.ic_menu_back, createFinishListener());
				}
				else topBand.setNavigationFromResources(R.string.block_log_detail_topbar_title_detected_sms, R.drawable.ic_menu_back, createFinishListener());
								
				if (body != null && !body.equals("")) {
					captionView.setVisibility(View.VISIBLE);
					messageView.setVisibility(View.VISIBLE);
					
					messageView.setText(body);
				}
				
				// Type 1 names the sender and may offer unblock. Type 3, a bad link, only explains
				// and never offers unblock.
				if (blockType == 1) {
					int resource = PhoneNumbers.isSmsBlockingSupported() ? 
						R.string.block_log_detail_message_sms_blocked :	
						R.string.block_log_detail_message_sms_detected;
					
					reasonView.setText(String.format(getString(resource), (name.equals("") ? number : name)));
				
					if (BlockList.getBlockStatus(this, number) >= 0) {
						unblockButton.setVisibility(View.VISIBLE);
					}
					else {
						unblockButton.setVisibility(View.GONE);					
					}
					
					if (!PhoneNumbers.isSmsBlockingSupported()) {
						// The heading is replaced only when SMS blocking is unsupported. Otherwise
						// the layout's heading stays.
						headingView.setText(R.string.block_log_detail_sms_from);
					}
				}
				else {
					if (PhoneNumbers.isSmsBlockingSupported()) {
						reasonView.setText(R.string.block_log_detail_message_sms_blocked_bad_link);
					}
					else reasonView.setText(R.string.block_log_detail_message_sms_detected_bad_link);
					
					unblockButton.setVisibility(View.GONE);					
				}
			}				
		}
	}
	
	private void readExtras() {
		Bundle bundle = getIntent().getExtras();
		
		// getInt returns 0 for a missing key. Type 0 matches no case in showEntry, so only
		// the shared fields render.
		blockType = bundle.getInt("type");
		
		imageRes = bundle.getInt("image");
		
		name = bundle.getString("name");
		number = bundle.getString("number");
		date = bundle.getString("date");
		time = bundle.getString("time");
		
		body = bundle.getString("body");
		
		// With no number and the block-unknown-numbers preference on, the unknown-caller label
		// fills both name and number, so the entry passes the check below. With the preference
		// off, a null number finishes the screen, while an empty one stays empty and renders.
		if (number == null || number.length() < 1) {
			if(AppPreferences.getBooleanOrDefault(this, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS")){
				name = getString(R.string.block_log_unknown_caller);
				number = getString(R.string.block_log_unknown_caller);
				unknownCaller = true;
			}
		}
		
		// An image of 0 means that extra was missing. type and body are not checked here, and a
		// null body is handled in showEntry.
		if (imageRes == 0 || date == null || time == null || name == null || number == null) {
			finish();
		}
	}
}
