/*
 * Shows the block log as a list built from BlockLog into an in-memory cursor. The cursor is
 * rebuilt on every resume and after the log is cleared. Tapping a row copies that row's columns
 * into extras and opens BlockLogDetailActivity. The options menu offers clearing the log.
 */
package com.obdator.security.sme;

import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class BlockLogActivity extends SecureActivity {
	private TextView emptyText;
	private ListView listView;
	/**
	 * Replaced on each refreshList, and the adapter is switched to the new instance. The click
	 * handler therefore reads rows from whatever this field holds at click time.
	 */
	private MatrixCursor cursor;
	private SimpleCursorAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.threat_listview_activity);
		setupBreadCrumbs();
		
		emptyText = (TextView) findViewById(R.id.threatEmptyText);
		
		if (PhoneNumbers.isSmsBlockingSupported()) {
			emptyText.setText(R.string.block_log_empty);
		}
		else emptyText.setText(R.string.block_caller_log_empty);
		
		listView = (ListView) findViewById(R.id.threatListView);

		// Runs before the adapter exists, so the adapter starts with a filled cursor. The adapter
		// is still null here, so refreshList skips changeCursor.
		refreshList();

		// The "image" column holds a drawable resource ID, which the adapter binds into the icon
		// view.
		adapter = new SimpleCursorAdapter(this, R.layout.block_log_entry, cursor,
			new String[] {"image", "name", "phone", "date", "time"},
			new int[] {R.id.blockEntryIcon, R.id.blockEntryName, R.id.blockEntryPhone, R.id.blockEntryDate, R.id.blockEntryTime});
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Intent intent = new Intent(BlockLogActivity.this, BlockLogDetailActivity.class);
				// Cursor indices follow the column order set in refreshList. Index 8
				// ("original_name") is passed as "name", so the detail screen gets the raw,
				// possibly empty name rather than the "unknown" substitute.
				cursor.moveToPosition(position);
				intent.putExtra("image", cursor.getInt(1));
				intent.putExtra("type", cursor.getInt(7));
				intent.putExtra("name", cursor.getString(8));
				intent.putExtra("number", cursor.getString(3));
				intent.putExtra("date", cursor.getString(4));
				intent.putExtra("time", cursor.getString(5));
				intent.putExtra("body", cursor.getString(6));
				startActivityForResult(intent, 1);
			}
		});
		
		registerForContextMenu(listView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the rows so entries logged while this screen was hidden appear. On first start
		// the list is built both here and in onCreate.
		refreshList();
	}
	
	private void refreshList() {
		// Takes the previous cursor out of activity management before the field points to a new
		// one.
		stopManagingCursor(cursor);

		cursor = new MatrixCursor(new String[] {
			"_id", "image", "name", "phone", "date", "time", "body", "type", "original_name"
		});
		
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
		
		// Walks from the last index down to 0, so the last stored entry is the top row. The _id
		// column is the log index as text.
		for (int i=BlockLog.getEntryCount(this)-1; i >= 0; i--) {
			String entryName = BlockLog.getEntryName(this, i);
			
			// Null or empty names, and a "restricted" number in any case, are shown as the unknown
			// label. The raw name still goes into original_name.
			if (entryName == null || entryName.equals("")) entryName = getString(R.string.unknown);
			
			String entryPhone = BlockLog.getEntryPhone(this, i);
			
			if (entryPhone != null && entryPhone.equalsIgnoreCase("restricted")) entryPhone = getString(R.string.unknown);
			
			int blockType = BlockLog.getEntryType(this, i);
			
			Date date = new Date(BlockLog.getEntryTime(this, i));
			
			String sDate = dateFormat.format(date);
			String sTime = timeFormat.format(date);
			
			String body = BlockLog.getEntrySmsBody(this, i);
			
			// type 2 is a blocked call
			if (blockType == 2) {
				// Both branches build the same row and differ only in the icon: the phone icon for
				// type 2 and the message icon for every other type.
				cursor.addRow(new Object[] {
					String.valueOf(i), R.drawable.phone,
					entryName, entryPhone, sDate, sTime, body, blockType, BlockLog.getEntryName(this, i)
				});
			}
			else {
				cursor.addRow(new Object[] {
					String.valueOf(i), R.drawable.message,
					entryName, entryPhone, sDate, sTime, body, blockType, BlockLog.getEntryName(this, i)
				});
			}
		}
		
		startManagingCursor(cursor);

		// Null only on the call made from onCreate.
		if (adapter != null) adapter.changeCursor(cursor);
		
		// The empty hint follows the stored entry count, not the cursor.
		if (BlockLog.getEntryCount(this) == 0) {
			emptyText.setVisibility(View.VISIBLE);
		}
		else {
			emptyText.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Item ID 1 matches the clear case in onOptionsItemSelected.
		MenuItem clear = menu.add(0, 1, 0, R.string.block_log_clear);
		clear.setIcon(R.drawable.ic_menu_clear);
		clear.setShortcut('0', 'c');
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		switch(item.getItemId()) {
			case 1:
				// Clears every entry, then rebuilds at once so the list and the empty hint update.
				// Any other item ID returns false.
				BlockLog.clearEntries(this);
				refreshList();
				return true;
		}
		
		return false;
	}
	
	private void setupBreadCrumbs() {
		CustomLayouts.BreadCrumbs topBand = (CustomLayouts.BreadCrumbs) findViewById(R.id.threatTopBand);
		
		// Uses the block log title when SMS blocking is supported, otherwise the caller-only
		// title.
		if (PhoneNumbers.isSmsBlockingSupported()) {
			topBand.setNavigationFromResources(R.string.block_log_topbar_title, R.drawable.ic_menu_back, createFinishListener(), createOptionsMenuListener());
		}
		else {
			topBand.setNavigationFromResources(R.string.block_caller_log_topbar_title, R.drawable.ic_menu_back, createFinishListener(), createOptionsMenuListener());
		}
	}
}
