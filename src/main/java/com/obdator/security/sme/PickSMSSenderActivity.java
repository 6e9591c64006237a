/*
 * Lists distinct sender addresses from the SMS inbox, with a contact name where one can be
 * resolved, and returns the tapped sender. onCreate shows a progress dialog and starts
 * SmsSenderLoader. Its onResult passes the built MatrixCursor to setCursor, which binds the list,
 * reports an empty inbox and dismisses the progress dialog. A tap accepts phone numbers, short
 * codes and short numeric senders, and shows a toast for anything else.
 */
package com.obdator.security.sme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.util.ArrayList;

public class PickSMSSenderActivity extends ListActivity {
    MatrixCursor cursor;
    SimpleCursorAdapter adapter;
    ProgressDialog progressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading), true, false);
        new SmsSenderLoader().execute(new Void[0]);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        cursor.moveToPosition(position);
        String number = this.cursor.getString(2);
        // digits keeps only 0-9, so "72-345" gives "72345"; its length is the fallback test below.
        String digits = this.cursor.getString(2).replaceAll("[^\\d]", "");
        boolean isValidPhone = PhoneNumbers.isValidPhoneNumber(this, number);
        boolean isShortCode = PhoneNumbers.isShortCode(number);
        // The "+" retry happens only when neither check passes, and the "+" stays even if the
        // entry is then accepted by digit count alone: "12345" failing both checks is returned as
        // "+12345".
        if (!isValidPhone && !isShortCode) {
            number = "+" + number;
            isValidPhone = PhoneNumbers.isValidPhoneNumber(this, number);
        }
        
        // Between 3 and 8 digits is accepted without a phone check, e.g. "72345"; "42", with 2
        // digits, needs one of the other checks.
        if (isValidPhone || (digits.length() >= 3 && digits.length() <= 8) || isShortCode) {
            Intent result = new Intent();
            result.putExtra("name", cursor.getString(1));
            result.putExtra("number", number);
            setResult(RESULT_OK, result);
            finish();
        }
        else {
            Toast.makeText(this, R.string.block_list_add_invalid_phone, Toast.LENGTH_SHORT).show();
        }
    }
    
    protected void setCursor(MatrixCursor cursor) {
        // The old cursor stops being managed before the new one takes its place.
        if (this.cursor != null)
            stopManagingCursor(this.cursor);
        
        this.cursor = cursor;
        startManagingCursor(this.cursor);
        
        String[] from = new String[] { "name", "number" };
        adapter = new SimpleCursorAdapter(this, R.layout.pick_contact_item, this.cursor, from, new int[] { R.id.contactName, R.id.contactNumber });
        setListAdapter(adapter);
        
        // An empty inbox shows a dialog whose OK and cancel both finish the activity.
        if (adapter.getCount() == 0) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(getString(R.string.pick_sms_log_no_entries));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    PickSMSSenderActivity.this.finish();
                }
            });
            dialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PickSMSSenderActivity.this.finish();
                }
            });
            try {
                dialog.show();
            } catch (Exception e) {}
        }
        
        try {
            progressDialog.cancel();
        } catch (Exception e) {}
    }
    
    private class SmsSenderLoader extends SafeAsyncTask<Void, Void, MatrixCursor> {
        @Override
        protected MatrixCursor doInBackground2(Void... params) {
            // No sort order is passed, so rows come in the provider's default order, and for a
            // repeated number the first row read supplies the name.
            Cursor smsCursor = PickSMSSenderActivity.this.getContentResolver().query(
                    Uri.parse("content://sms/inbox"), new String[] {
                            "person",
                            "address"
                    },
                    null,
                    null,
                    null);
            // A device without an SMS provider gives no cursor, which lists no rows.
            if (smsCursor == null) return new MatrixCursor(new String[] { "_id", "name", "number" });
            // The message count is only the initial capacity; the list holds one row per distinct
            // number.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name", "number" }, smsCursor.getCount());
            try {
                ArrayList<String> numberArray = new ArrayList<String>();
                int personIndex = smsCursor.getColumnIndex("person");
                int addressIndex = smsCursor.getColumnIndex("address");
                int i = 1;

                while (smsCursor.moveToNext()) {
                    String number = smsCursor.getString(addressIndex);
                    boolean isValidPhone = PhoneNumbers.isValidPhoneNumber(PickSMSSenderActivity.this, number);
                    // A valid address is replaced by the formatted form of the raw address; others
                    // stay as stored.
                    if (isValidPhone) {
                        number = PhoneNumbers.formatNumber(
                                PickSMSSenderActivity.this, smsCursor.getString(addressIndex));
                    }
                    
                    // The person value is looked up as a raw contact id, and that raw contact's
                    // CONTACT_ID is then used as a contact id to reach a display name.
                    String personId = smsCursor.getString(personIndex);
                    String person = personId;
                    
                    if (personId != null) {
                        Cursor rawContactCursor = PickSMSSenderActivity.this.getContentResolver().query(
                                ContactsContract.RawContacts.CONTENT_URI, 
                                new String[] {ContactsContract.RawContacts.CONTACT_ID},
                                ContactsContract.RawContacts._ID + "=?", 
                                new String[] {personId}, null);
                        
                        try {
                            // If no raw contact matches, person keeps the original id, and that
                            // value is used as the contact id in the next query.
                            if (rawContactCursor.moveToFirst()) {
                                person = rawContactCursor.getString(0);
                            }
                        }
                        finally {
                            rawContactCursor.close();
                        }
                        
                        if (person != null) {
                            Cursor contactCursor = PickSMSSenderActivity.this.getContentResolver().query(
                                    ContactsContract.Contacts.CONTENT_URI, 
                                    new String[] {ContactsContract.Contacts.DISPLAY_NAME},
                                    ContactsContract.Contacts._ID + "=?", 
                                    new String[] {person}, null);
                            try {
                                // A contact id with no Contacts row makes person null, which falls
                                // through to the unknown-name label.
                                if (contactCursor.moveToFirst()) {
                                    person = contactCursor.getString(0);
                                }
                                else {
                                    person = null;
                                }
                            }
                            finally {
                                contactCursor.close();
                            }
                        }
                    }
                    
                    // A missing or empty name uses the same unknown-name string as the call log
                    // picker.
                    if (person == null || person.compareTo("") == 0)
                    {
                        person = getString(R.string.pick_call_log_unknown_name);
                    }
                    
                    // numberArray keeps each number once, comparing the possibly formatted value.
                    if (!numberArray.contains(number)) {
                        cursor.addRow(new String[] { String.valueOf(i++), person, number });
                        numberArray.add(number);
                    }
                }
            } finally {
                // The inbox cursor is closed in finally; the nested lookup cursors close in their
                // own finally blocks.
                smsCursor.close();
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
