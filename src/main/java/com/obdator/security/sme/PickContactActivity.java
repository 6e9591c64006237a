/*
 * Lists the device's contacts with their phone numbers and returns the tapped one. onCreate shows
 * a progress dialog and starts ContactLoader, which reads contacts by display name and then each
 * contact's phone rows into a MatrixCursor. Its onResult hands the cursor to setCursor, which
 * binds the list, reports an empty result and dismisses the progress dialog. The "mobileOnly"
 * extra limits the loader to mobile and work mobile numbers and changes the empty message. The
 * "blockList" extra is required for a tap to return anything.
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
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.obdator.security.logging.Logger;

public class PickContactActivity extends ListActivity {
    MatrixCursor cursor;
    SimpleCursorAdapter adapter;
    ProgressDialog progressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading), true, false);
        new ContactLoader().execute(new Void[0]);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // Column 1 holds the display name and column 2 the number.
        cursor.moveToPosition(position);
        String number = this.cursor.getString(2);
        boolean isValidPhone = PhoneNumbers.isValidPhoneNumber(this, number);
        if (!isValidPhone) {
            // The "+" is kept even when the retried number is still invalid, so "12" continues as
            // "+12".
            number = "+" + number;
            isValidPhone = PhoneNumbers.isValidPhoneNumber(this, number);
        }
        
        if (isValidPhone) {
            // Only a number that passed a check is formatted, and the returned extra is this value
            // rather than the stored row.
            number = PhoneNumbers.formatNumber(
                    this.getApplicationContext(), number);
        }
        
        // The number is only accepted when called from the block list activity
        // and the selected number is actually valid
        boolean validateNumber = false;
        // Without the "blockList" extra a tap does nothing; with it, a number that
        // BlockList.matchesPhoneNumber rejects shows a toast and the list stays open.
        if (getIntent().hasExtra("blockList")) {
            if (BlockList.matchesPhoneNumber(getApplicationContext(), number)) {
                validateNumber = true;
            } else {
                Toast.makeText(this, R.string.block_list_add_invalid_phone,Toast.LENGTH_SHORT).show();
            }
        }
        
        if (validateNumber) {
            Intent result = new Intent();
            result.putExtra("name", cursor.getString(1));
            result.putExtra("number", number);
            setResult(RESULT_OK, result);
            finish();
        }
    }
    
    protected void setCursor(MatrixCursor cursor) {
        // The previous cursor is released from management before the new one is adopted.
        if (this.cursor != null)
            stopManagingCursor(this.cursor);
        
        this.cursor = cursor;
        startManagingCursor(this.cursor);
        
        String[] from = new String[] { "name", "number" };
        // SimpleCursorAdapter needs the "_id" column, which holds the contact id, so a contact
        // with several numbers repeats the same id.
        adapter = new SimpleCursorAdapter(this, R.layout.pick_contact_item, this.cursor, from, 
                new int[] { R.id.contactName, R.id.contactNumber });
        setListAdapter(adapter);
        
        if (adapter.getCount() == 0) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            // The empty message tells apart no contacts at all from no contacts with a mobile
            // number.
            if (getIntent().hasExtra("mobileOnly")) {
                dialog.setMessage(getString(R.string.pick_contact_no_contacts_mobile_only));
            }
            else {
                dialog.setMessage(getString(R.string.pick_contact_no_contacts));
            }
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    PickContactActivity.this.finish();
                }
            });
            dialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PickContactActivity.this.finish();
                }
            });
            // A failure to show the dialog is swallowed.
            try {
                dialog.show();
            } catch (Exception e) {}
        }
        
        try {
            progressDialog.cancel();
        } catch (Exception e) {}
    }
    
    private class ContactLoader extends SafeAsyncTask<Void, Void, MatrixCursor> {         
        @Override
        protected MatrixCursor doInBackground2(Void... params) {
            // Only id and display name are read here; numbers come from a query per contact below,
            // so there is one extra provider query for each contact.
            Cursor cursor = PickContactActivity.this.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, new String[] { 
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME
                    },
                    null,
                    null,
                    ContactsContract.Contacts.DISPLAY_NAME);
            // A device without a contacts provider gives no cursor, which lists no rows.
            if (cursor == null) return new MatrixCursor(new String[] { "_id", "name", "number" });
            // The contact count only sets the initial capacity; contacts without a matching number
            // add no rows and others add several.
            MatrixCursor result = new MatrixCursor(new String[] { "_id", "name", "number" }, cursor.getCount());
            
            while (cursor.moveToNext()) {
                Cursor numberCursor = null;
                
                // With "mobileOnly", phone rows of type TYPE_MOBILE or TYPE_WORK_MOBILE are
                // selected; otherwise every phone row whose number is not null.
                if (PickContactActivity.this.getIntent() != null && PickContactActivity.this.getIntent().hasExtra("mobileOnly")) {
                    numberCursor = PickContactActivity.this.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? and (" +
                                    ContactsContract.CommonDataKinds.Phone.TYPE + " = ? or " +
                                    ContactsContract.CommonDataKinds.Phone.TYPE + " = ?)",
                            new String[] { 
                                    cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)),
                                    String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE),
                                    String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
                            },
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                }
                else {
                    numberCursor = PickContactActivity.this.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? and " +
                                    ContactsContract.CommonDataKinds.Phone.NUMBER + " is not null",
                            new String[] {
                                    cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                            },
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                    // Logs how many phone rows this contact has.
                    Logger.debug("MobileShield", "Number: " + numberCursor.getCount());
                }
                
                // loops counts rows added for this contact, while prevNumber keeps only the first
                // number read, so only later repeats of that first number are skipped, ignoring
                // case: "555", "666", "555" gives two rows.
                int loops = 0;
                String prevNumber = null;
                while (numberCursor.moveToNext()) {
                    String number = numberCursor.getString(
                            numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    
                    if (loops != 0) {
                        if (prevNumber.equalsIgnoreCase(number)) {
                            continue;
                        }
                    }
                    else {
                        prevNumber = number;
                    }
                    
                    // Each row repeats the contact's id and display name beside one number.
                    result.addRow(new String[] {
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)),
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)),
                            number
                    });
                    ++loops;
                }
                // Each per-contact cursor is closed before the next contact is read.
                numberCursor.close();
            }
            cursor.close();
            return result;
        }

        @Override
        protected void onResult(MatrixCursor result) {
            super.onResult(result);
            setCursor(result);
        }
    }
}
