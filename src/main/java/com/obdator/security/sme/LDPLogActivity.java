/*
 * Lists LdpLog entries newest first, rebuilding a MatrixCursor from LdpLog on each resume and
 * again after the clear menu action. Each entry becomes a row holding an icon, an action name, a
 * sender line, a date and a time, all bound to block_log_entry. A single SimpleCursorAdapter is
 * created once and reused across refreshes by swapping its cursor. An empty-state text is shown
 * while the log has no entries.
 */
package com.obdator.security.sme;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class LDPLogActivity extends SecureActivity {
    private ListView listView;
    private TextView emptyText;

    /**
     * Created on the first refresh and kept; later refreshes only swap its cursor.
     */
    private SimpleCursorAdapter adapter = null;
    private MatrixCursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.threat_listview_activity);

        emptyText = (TextView) this.findViewById(R.id.threatEmptyText);
        emptyText.setText(R.string.ldp_log_empty);

        listView = (ListView) this.findViewById(R.id.threatListView);
        setUpTopBar();
        registerForContextMenu(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshLog();
    }

    private void refreshLog() {
        // The replaced cursor is released from activity management before a new one is built.
        stopManagingCursor(cursor);
        // CursorAdapter requires the "_id" column, which is filled with each entry's log index.
        cursor = new MatrixCursor(new String[] { "_id", "image", "name", "phone", "date", "time" });

        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);

        // Walking from the last index down puts the newest entries first: 3 entries give rows 2, 1
        // and 0.
        for (int i = LdpLog.getEntryCount(this) - 1; i >= 0; i--) {
            String phone = null;
            // A "SIMCARDLOCK" sender, matched in any case, shows fixed text instead of "received
            // from".
            if ("SIMCARDLOCK".equalsIgnoreCase(LdpLog.getEntryPhone(this, i))) {
                phone = String.format(getString(R.string.ldp_log_sim_card_lock));
            } else {
                phone = String.format(getString(R.string.received_from), LdpLog.getEntryPhone(this, i));
            }

            int type = LdpLog.getEntryType(this, i);
            Date entryTime = new Date(LdpLog.getEntryTime(this, i));

            String date = df.format(entryTime);
            String time = tf.format(entryTime);
            String name;
            // entry types: 1 lock, 2 wipe, 3 scream, 4 locate, 6 find, 7 unlock
            switch (type) {
            case 1:
                name = getString(R.string.ldp_log_lock);
                cursor.addRow(new Object[] { String.valueOf(i), R.drawable.ic_lock, name, phone, date, time });
                break;
            case 2:
                name = getString(R.string.ldp_log_wipe);
                cursor.addRow(new Object[] { String.valueOf(i), R.drawable.ic_wipe, name, phone, date, time });
                break;
            case 3:
                name = getString(R.string.ldp_log_scream);
                cursor.addRow(new Object[] { String.valueOf(i), R.drawable.ic_scream, name, phone, date, time });
                break;
            case 4:
                name = getString(R.string.ldp_log_locate);
                cursor.addRow(new Object[] { String.valueOf(i), R.drawable.ic_locate, name, phone, date, time });
                break;
            case 6:
                name = getString(R.string.ldp_log_find);
                cursor.addRow(new Object[] { String.valueOf(i), R.drawable.ic_locate, name, phone, date, time });
                break;
            case 7:
                name = getString(R.string.ldp_log_unlock);
                cursor.addRow(new Object[] { String.valueOf(i), R.drawable.ic_unlock, name, phone, date, time });
                break;
            }
        }

        startManagingCursor(cursor);

        if (adapter != null) {
            // changeCursor swaps in the new rows and closes the previous cursor.
            adapter.changeCursor(cursor);
        } else {
            adapter = new SimpleCursorAdapter(this, R.layout.block_log_entry, cursor, new String[] { "image", "name",
                    "phone", "date", "time" }, new int[] { R.id.blockEntryIcon, R.id.blockEntryName,
                    R.id.blockEntryPhone, R.id.blockEntryDate, R.id.blockEntryTime });
        }

        listView.setAdapter(adapter);

        // The empty text follows the raw entry count in LdpLog.
        if (LdpLog.getEntryCount(this) == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the one onOptionsItemSelected matches.
        MenuItem clear = menu.add(0, 1, 0, R.string.ldp_log_clear);
        clear.setIcon(R.drawable.ic_menu_clear);
        clear.setShortcut('0', 'c');
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case 1:
            // The list is refreshed right after clearing so it empties at once.
            LdpLog.clearEntries(this);
            refreshLog();
            return true;
        }

        // Any other id returns false, leaving it unhandled here.
        return false;
    }

    private void setUpTopBar() {
        // add back button and title bar
        CustomLayouts.BreadCrumbs bc = (CustomLayouts.BreadCrumbs) this.findViewById(R.id.threatTopBand);

        // The top bar gets the title, a back icon that finishes the activity and a listener that
        // opens the options menu.
        bc.setNavigationFromResources(R.string.ldp_log_topbar_title, R.drawable.ic_menu_back,
                createFinishListener(), createOptionsMenuListener());
    }
}
