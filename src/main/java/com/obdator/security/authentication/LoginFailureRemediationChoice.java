/*
 * Shows a list of recovery choices after a login failure, built from the extras of the launching
 * intent, and returns the one the user picks. populateChoices adds up to three options in a fixed
 * order: waiting until a given time, using the master password, and locking the device. Each
 * option pairs a localized label with a LoginFailurePolicy.RemediationAction. The list shows each
 * option through its toString label. Back does nothing, so the screen normally closes when an item
 * is tapped, and onListItemClick then returns RESULT_OK with the action under "ChosenAction".
 */
package com.obdator.security.authentication;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdator.security.AppResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LoginFailureRemediationChoice extends ListActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_login_remediation_choice);

        populateChoices();
    }

    private void populateChoices()
    {
        Intent me = this.getIntent();

        // A missing extra gives 0, which leaves out the wait option. The value is a millisecond
        // time, and DateFormat.format turns it into a local date and time for the label.
        long nextTime = me.getLongExtra("NextLoginTime", 0);
        boolean useMasterPassword = me.getBooleanExtra("AuthenticateWithMasterPassword", false);
        boolean lockDevice = me.getBooleanExtra("LockDevice", false);
        // The order of the adds below is the order shown on screen. If none of the three extras
        // enables an option, the list stays empty.
        List<RemediationOption> options = new ArrayList<RemediationOption>();

        if (nextTime > 0)
        {
            String dateTime = SimpleDateFormat.getDateTimeInstance().format(nextTime);
            options.add(new RemediationOption(getString(AppResources.String.login_failure_remediation_wait, dateTime),
                    LoginFailurePolicy.RemediationAction.AllowRetryAfterTime));
        }

        if (useMasterPassword)
        {
            options.add(new RemediationOption(getString(AppResources.String.login_failure_remediation_master_password),
                    LoginFailurePolicy.RemediationAction.UseMasterPassword));
        }

        if (lockDevice)
        {
            options.add(new RemediationOption(getString(AppResources.String.login_failure_remediation_lock_device),
                    LoginFailurePolicy.RemediationAction.LockDevice));
        }

        ListView list = (ListView) findViewById(android.R.id.list);
        // ArrayAdapter with simple_list_item_1 shows each item's toString, which is the option's
        // label.
        ArrayAdapter<RemediationOption> adapter = new ArrayAdapter<RemediationOption>(this, android.R.layout.simple_list_item_1, options);

        list.setAdapter(adapter);
    }

    @Override
    public void onBackPressed()
    {
        // Intentionally empty; back is disabled so one of the options must be chosen.
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The adapter holds RemediationOption objects, so the item at the tapped position can be
        // cast back to read its action.
        RemediationOption selectedOption = (RemediationOption)l.getItemAtPosition(position);

        // Pass back the enum name of the chosen action.
        Intent result = new Intent();
        result.putExtra("ChosenAction", selectedOption.getAction().toString());
        setResult(RESULT_OK, result);
        finish();
    }


    /**
     * Keeps what a row shows apart from what a tap returns: label is the row text through
     * toString, and action is what onListItemClick sends back.
     */
    private class RemediationOption
    {
        private String label;
        private LoginFailurePolicy.RemediationAction action;

        public RemediationOption(String label, LoginFailurePolicy.RemediationAction action)
        {
            this.label = label;
            this.action = action;
        }

        @Override
        public String toString()
        {
            return label;
        }

        public LoginFailurePolicy.RemediationAction getAction()
        {
            return action;
        }
    }
}
