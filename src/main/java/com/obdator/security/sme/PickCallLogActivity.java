/*
 * Shows the device call log as a pick list and returns the tapped entry to the caller. onCreate
 * opens a progress dialog and starts CallLogLoader, which reads the call log into a MatrixCursor
 * of distinct numbers. Its onResult passes that cursor to setCursor, which binds the list, reports
 * an empty log and dismisses the progress dialog. A tap re-checks the number and, if it is a valid
 * phone number, finishes with RESULT_OK and "name" and "number" extras.
 */
package com.obdator.security.sme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.obdator.security.logging.Logger;

import java.util.ArrayList;

public class PickCallLogActivity extends ListActivity {
    /**
     * Rows of _id, name and number built by CallLogLoader; null until setCursor first runs.
     */
    MatrixCursor cursor;
    SimpleCursorAdapter adapter;
    ProgressDialog progressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading), true, false);
        new CallLogLoader().execute(new Void[0]);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // Column 1 is the name and column 2 the number, following the loader's column order _id,
        // name, number.
        cursor.moveToPosition(position);
        String number = this.cursor.getString(2);
        boolean isValidPhone = PhoneNumbers.isValidPhoneNumber(this, number);
        // A number that fails the check is retried with a leading "+", e.g. "4930123" as
        // "+4930123"; the extra still carries the number without the "+", and an entry failing
        // both checks is ignored so the list stays open.
        if (!isValidPhone)
            isValidPhone = PhoneNumbers.isValidPhoneNumber(this, "+" + number);
        
        if (isValidPhone) {
            Intent result = new Intent();
            result.putExtra("name", cursor.getString(1));
            result.putExtra("number", cursor.getString(2));
            setResult(RESULT_OK, result);
            finish();
        }
    }
    
    protected void setCursor(MatrixCursor cursor) {
        // The old cursor leaves the activity's management before the new one replaces it, so only
        // the current cursor follows the activity lifecycle.
        if (this.cursor != null)
            stopManagingCursor(this.cursor);
        
        this.cursor = cursor;
        startManagingCursor(this.cursor);
        
        // These keys match the loader's CallLog.Calls.CACHED_NAME and NUMBER columns, whose names
        // are "name" and "number".
        String[] from = new String[] { "name", "number" };
        adapter = new SimpleCursorAdapter(this, R.layout.pick_contact_item, this.cursor, from, new int[] { R.id.contactName, R.id.contactNumber });
        setListAdapter(adapter);
        
        // An empty log gets a dialog whose OK button and cancel both finish the activity.
        if (adapter.getCount() == 0) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(getString(R.string.pick_call_log_no_entries));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    PickCallLogActivity.this.finish();
                }
            });
            dialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PickCallLogActivity.this.finish();
                }
            });
            // A failure to show the dialog is swallowed and the empty list stays.
            try {
                dialog.show();
            } catch (Exception e) {}
        }
        
        try {
            // The progress dialog from onCreate is dismissed whether or not rows were found.
            progressDialog.cancel();
        } catch (Exception e) {}
    }
    
    private class CallLogLoader extends SafeAsyncTask<Void, Void, MatrixCursor> {
        @Override
        protected MatrixCursor doInBackground2(Void... params) {
            // Sorting by cached name orders the rows; the _id values added below follow this order
            // starting at 1.
            Cursor callCursor = PickCallLogActivity.this.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER }, null,
                    null, CallLog.Calls.CACHED_NAME);
            // A device without a call log provider gives no cursor, which lists no rows.
            if (callCursor == null) return new MatrixCursor(new String[] { "_id", CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER });
            // The call count is only the initial capacity; skipped and repeated calls leave fewer
            // rows.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER }, callCursor.getCount());

            try {
                // Numbers already added, so each appears once, under the name of its first call in
                // name order.
                ArrayList<String> numberArray = new ArrayList<String>();
                int nameIndex = callCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int numberIndex = callCursor.getColumnIndex(CallLog.Calls.NUMBER);
                int i = 1;
                while (callCursor.moveToNext()) {
                    String number = callCursor.getString(numberIndex);
                    try {
                        // A number below zero becomes an empty string; a null or non-numeric value
                        // such as "555-1234" makes Long.valueOf throw, and the outer catch logs
                        // and drops that call.
                        if (Long.valueOf(number) < 0) {
                            number = "";
                        }
                        // Numbers starting with "*", e.g. "*86", are not listed.
                        if (number.startsWith("*")) {
                            continue;
                        }
                        boolean isValidPhone = PhoneNumbers.isValidPhoneNumber(PickCallLogActivity.this, number);
                        if (!isValidPhone) {
                            String modifiedNumber = "+" + number;
                            isValidPhone = PhoneNumbers.isValidPhoneNumber(PickCallLogActivity.this, modifiedNumber);
                            if (isValidPhone) {
                                number = modifiedNumber;
                            }
                        }
                        
                        if (isValidPhone) {
                            // Only numbers that passed a check are formatted, so duplicates are
                            // compared in formatted form for those and raw form otherwise.
                            number = PhoneNumbers.formatNumber(PickCallLogActivity.this.getApplicationContext(), number);
                        }
                        String name;
                        try {
                            name = callCursor.getString(nameIndex);
                            // A missing or empty cached name is shown with the unknown-name label.
                            if (name == null || name.compareTo("") == 0)
                                name = getString(R.string.pick_call_log_unknown_name);
                        } catch (Exception e) {
                            Logger.warn("MobileShield", "Invalid number: " + number);
                            continue;
                        }
                        if (!numberArray.contains(number)) {
                            cursor.addRow(new String [] { String.valueOf(i++), name, number });
                            numberArray.add(number);
                        }
                    }
                    catch (Exception e) {
                        Logger.warn("MobileShield", "Invalid number: " + number);
                    }
                }
            } finally {
                callCursor.close();
            }
            return cursor;
        }

        @Override
        protected void onResult(MatrixCursor result) {
            super.onResult(result);
            setCursor(result);
        }
    }
}
