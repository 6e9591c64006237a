/*
 * Manages the block list: it lists BlockList entries and adds, edits and removes them. Entries
 * come from a manual edit dialog or from contact, call log and SMS sender pickers, which all
 * return through onActivityResult under request code 1. Each change to BlockList is followed by
 * refreshList, which rebuilds the in-memory cursor and swaps it into the adapter. Rows carry
 * BlockList's entry ID in "_id", and edit and delete pass that ID back rather than the list
 * position.
 */
package com.obdator.security.sme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class CallBlockListActivity extends SecureActivity {
	private TextView emptyText;
	private ListView listView;
	private MatrixCursor cursor;
	private SimpleCursorAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.block_list);
		setupBreadCrumbs();
		
		emptyText = (TextView) findViewById(R.id.blockListText);
		
		listView = (ListView) findViewById(R.id.blockListView);
		
		// Fills the cursor before the adapter is built from it. The adapter is null here, so
		// changeCursor is skipped.
		refreshList();

		adapter = new SimpleCursorAdapter(this, R.layout.pick_contact_item, cursor,
			new String[] {"name", "number"},
			new int[] {R.id.contactName, R.id.contactNumber});
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Moves the cursor to the tapped row and opens the dialog in edit mode with that
				// row's ID, name and number.
				if (position >= 0) {
					cursor.moveToPosition(position);
					// The "_id" column holds BlockList.getBlockLogId for the row. That value is
					// what edit and delete pass on as the entry ID.
					showEditDialog(Integer.valueOf(cursor.getString(0)).intValue(), cursor.getString(1), cursor.getString(2));
				}
			}
		});
		
		registerForContextMenu(listView);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// All three pickers use request code 1, so one branch adds any picked name and number. A
		// result other than RESULT_OK adds nothing.
		switch(requestCode) {
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					BlockList.addBlockedNumber(this, data.getExtras().getString("name"), data.getExtras().getString("number"));
					refreshList();
				}
				break;
		}
	}
	
	private void refreshList() {
		stopManagingCursor(cursor);

		cursor = new MatrixCursor(new String[] {
			"_id", "name", "number"
		});
		
		// Rows follow BlockList's stored order. The count is read again on each loop step.
		for (int i=0; i < BlockList.getBlockLogCount(this); i++) {
			cursor.addRow(new String[] {
				String.valueOf(BlockList.getBlockLogId(this, i)), BlockList.getBlockLogName(this, i), BlockList.getBlockLogPhone(this, i)
			});
		}
		
		startManagingCursor(cursor);

		if (adapter != null) adapter.changeCursor(cursor);
		
		if (BlockList.getBlockLogCount(this) == 0) {
			emptyText.setVisibility(View.VISIBLE);
		}
		else {
			emptyText.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Item ID 4 is shared with the options menu delete. This handler, however, reads the
		// long-pressed row from the menu info instead of from the list selection.
		menu.setHeaderTitle(R.string.block_list_context_menu_title);
		
		menu.add(0, 4, 0, R.string.block_list_delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		
		AdapterView.AdapterContextMenuInfo menuInfo= (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int position = menuInfo.position;
		
		// Position picks the cursor row, and the row's _id, not the position, names the entry to
		// remove.
		cursor.moveToPosition(position);
		
		switch(item.getItemId()) {
 			case 4:
 				BlockList.removeBlockLogEntry(this, Integer.valueOf(cursor.getString(0)).intValue());
 				refreshList();
				return true;
		}
	
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// IDs drive onOptionsItemSelected: 1 manual entry, 2 contact, 3 call log, 6 SMS sender, 5
		// clear, 4 delete. The order of the add calls only sets how the items appear.
		MenuItem enterPhoneNumber = menu.add(0, 1, 0, R.string.block_list_add_manual_button);
		MenuItem pickContact = menu.add(0, 2, 0, R.string.block_list_add_button);
		MenuItem pickCall = menu.add(0, 3, 0, R.string.block_list_pick_call_log_button);
		MenuItem pickSMS = menu.add(0, 6, 0, R.string.block_list_pick_sms_sender_button);
		MenuItem clear = menu.add(0, 5, 0, R.string.block_list_clear);
		MenuItem delete = menu.add(0, 4, 0, R.string.block_list_delete);
		
		enterPhoneNumber.setIcon(R.drawable.ic_menu_add);
		pickContact.setIcon(R.drawable.ic_menu_pick_contact);
		pickCall.setIcon(R.drawable.ic_menu_pick_call_history);
		pickSMS.setIcon(R.drawable.ic_menu_pick_sms_history);
		delete.setIcon(R.drawable.ic_menu_delete);
		clear.setIcon(R.drawable.ic_menu_clear);
		
		enterPhoneNumber.setShortcut('0', 'a');
		pickContact.setShortcut('1', 'p');
		pickCall.setShortcut('2', 'l');
		pickSMS.setShortcut('3','s');
		delete.setShortcut('4', 'd');
		clear.setShortcut('5', 'c');
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// getSelectedItemPosition is -1 when no row holds the selection, as in touch mode, so
		// Delete shows only while a row is selected.
		int position = listView.getSelectedItemPosition();
		
		MenuItem delete = menu.findItem(4);
		delete.setVisible(position >= 0);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		switch(item.getItemId()) {
			case 1:
				// An ID of -1 with an empty name and number opens the dialog in add mode.
				showEditDialog(-1, "", "");
				return true;
			case 2:
				Intent intent = new Intent(getApplicationContext(), PickContactActivity.class);
				// This extra marks the contact pick as being for the block list.
				intent.putExtra("blockList", true);
				startActivityForResult(intent, 1);
				return true;
			case 3:
				startActivityForResult(new Intent(getApplicationContext(), PickCallLogActivity.class), 1);
				return true;
			case 4:
				int position = listView.getSelectedItemPosition();
				
				if (position >= 0) {
					cursor.moveToPosition(position);
					BlockList.removeBlockLogEntry(this, Integer.valueOf(cursor.getString(0)).intValue());
					refreshList();
				}
				
				return true;
			case 5:
				// Clearing asks for confirmation first. No just closes the dialog.
				new AlertDialog.Builder(this)
					.setMessage(getString(R.string.block_list_clear) + "?")
					.setPositiveButton(R.string.yes, new 		DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							BlockList.clearBlockLog(CallBlockListActivity.this);
							refreshList();
						}
					})
					.setNegativeButton(R.string.no, null)
					.create()
					.show();

				return true;
			case 6:
				startActivityForResult(new Intent(getApplicationContext(), PickSMSSenderActivity.class), 1);
				return true;
		}
		
		return false;
	}

	/**
	 * Shared add and edit dialog. Only an entryID above zero prefills the fields and shows Delete.
	 * OK checks the typed name and number, then either updates entryID or adds a new entry.
	 */
	private void showEditDialog(final int entryID, final String name, final String phone) {
		final Dialog dialog = new Dialog(this);
		
		// Dims the activity behind the dialog.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		dialog.setTitle(PhoneNumbers.isSmsBlockingSupported() ? R.string.add_block_list_title : R.string.add_block_caller_list_title);
		dialog.setContentView(R.layout.add_block_list);
		
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Width wraps the content instead of using the default dialog width.
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(params);
		
		final EditText nameText = (EditText) dialog.findViewById(R.id.blockName);
		final EditText numberText = (EditText) dialog.findViewById(R.id.blockNumber);
		
		if (entryID > 0) {
			nameText.setText(name);
			numberText.setText(phone);
			
			Button delete = (Button) dialog.findViewById(R.id.addBlockListDelete);
			delete.setVisibility(View.VISIBLE);
			
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BlockList.removeBlockLogEntry(CallBlockListActivity.this, entryID);
					refreshList();
					dialog.dismiss();
				}
			});
		}
		
		((Button) dialog.findViewById(R.id.addBlockListOK)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String number = numberText.getText().toString();
				
				// Digits-only copy of the raw text for the short-code fallback: "12-345" becomes
				// "12345".
				String shortCode = numberText.getText().toString().replaceAll("[^\\d]", "");
				
				// Tries the number as typed, then with a leading "+". For example, "15551234567"
				// is retried as "+15551234567". The plus form is stored only when that retry ran.
				boolean validPhone = PhoneNumbers.isValidPhoneNumber(CallBlockListActivity.this, number);
				
				if (!validPhone) {
					number = "+" + number;
					validPhone = PhoneNumbers.isValidPhoneNumber(CallBlockListActivity.this, number);
				}
				
				// A name that is blank after trimming is rejected first, whatever the number, and
				// the dialog stays open.
				if (nameText.getText().toString().trim().equals("")) {
					Toast.makeText(getApplicationContext(), R.string.block_list_add_empty_name, Toast.LENGTH_SHORT).show();
				}
				else if (validPhone) {
					// The name passed in, not entryID, picks the path. A non-empty name updates
					// entry entryID, and the empty add-mode name adds a new entry.
					if (!name.equals("")) {
						BlockList.addBlockLogEntry(CallBlockListActivity.this, entryID, nameText.getText().toString(), number);
						refreshList();
						dialog.dismiss();
					}
					else {
						BlockList.addBlockedNumber(CallBlockListActivity.this, nameText.getText().toString(), number);
						refreshList();
						dialog.dismiss();
					}
				}
				else if (isValidShortCode(shortCode)) {
					if (!name.equals("")) {
						BlockList.addBlockLogEntry(CallBlockListActivity.this, entryID, nameText.getText().toString(), shortCode);
						refreshList();
						dialog.dismiss();
					}
					else {
						BlockList.addBlockedNumber(CallBlockListActivity.this, nameText.getText().toString(), shortCode);
						refreshList();
						dialog.dismiss();
					}
				}
				else {
					// Neither form passed, so the dialog stays open for correction.
					Toast.makeText(CallBlockListActivity.this, R.string.block_list_add_invalid_phone, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		((Button) dialog.findViewById(R.id.addBlockListCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	/**
	 * Checks length only, 3 to 8 characters inclusive: "911" passes, while "12" and "123456789"
	 * fail. An empty string fails.
	 */
	private boolean isValidShortCode(String shortcode){
		return (shortcode.length() >= 3 && shortcode.length() <= 8);
	}
	
	private void setupBreadCrumbs() {
		CustomLayouts.BreadCrumbs topBand = (CustomLayouts.BreadCrumbs) findViewById(R.id.topBand);
		
		// Uses the block list title when SMS blocking is supported, otherwise the caller-only
		// title.
		if (PhoneNumbers.isSmsBlockingSupported()) {
			topBand.setNavigationFromResources(R.string.block_list_topbar_title, R.drawable.ic_menu_back, createFinishListener(), createOptionsMenuListener());
		}
		else {
			topBand.setNavigationFromResources(R.string.block_caller_list_topbar_title, R.drawable.ic_menu_back, createFinishListener(), createOptionsMenuListener());			
		}
	}
}
