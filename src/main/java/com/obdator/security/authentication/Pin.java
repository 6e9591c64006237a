package com.obdator.security.authentication;

import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.security.AppResources;

public class Pin extends CredentialsActivity implements TextWatcher, TextView.OnEditorActionListener
{

    /**
     * The array index is the digit, so pressKey(d) sends KEYCODE_d; the entries must stay in order
     * 0 to 9.
     */
    private static final int[] pinKeyCodes =
            {
                    KeyEvent.KEYCODE_0,
                    KeyEvent.KEYCODE_1,
                    KeyEvent.KEYCODE_2,
                    KeyEvent.KEYCODE_3,
                    KeyEvent.KEYCODE_4,
                    KeyEvent.KEYCODE_5,
                    KeyEvent.KEYCODE_6,
                    KeyEvent.KEYCODE_7,
                    KeyEvent.KEYCODE_8,
                    KeyEvent.KEYCODE_9
            };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.initialize(savedInstanceState, AppResources.Id.pin_pad_continue, AppResources.Id.pin_pad_pin);

        setContentView(AppResources.Layout.activity_get_pin);

        strengthPolicy.resetCounts();


        // Flag the window so the soft keyboard is not shown; the on-screen keypad is used instead.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Called after the window flag is set, so the keypad is the only input for the field.
        setupInput();
    }


    /**
     * Override the default update display state in order to provide PIN length validation.
     *
     * @param password      The current password value
     * @param retryCount    The number of failed attempts so far.
     */
    @Override
    protected void updateInputState(String password, int retryCount)
    {
        Button continueButton = (Button) findViewById(AppResources.Id.pin_pad_continue);
        TextView instructions = (TextView) findViewById(AppResources.Id.pin_message);

        int passwordLength = password.length();

        if (isChoosingCredentials())
        {
            continueButton.setText(AppResources.String.auth_continue);

            PasswordStrength.PasswordCheck  result = strengthPolicy.checkPassword(password);

            // Only the length requirement decides the PIN message; other results of checkPassword
            // are ignored here.
            boolean validLength = result.isLengthOk();

            if (passwordLength == 0)
            {
                instructions.setText(AppResources.String.pin_choose);
            }
            else if (validLength)
            {
                instructions.setText(AppResources.String.pin_length_ok);
            }
            else
            {
                instructions.setText(String.format(getString(AppResources.String.pin_instructions), strengthPolicy.getPasswordMinimumLength()));
            }
        }
        else
        {
            continueButton.setText(AppResources.String.auth_confirm);

            if (retryCount == 0)
            {
                instructions.setText(AppResources.String.pin_confirm);
            }
            else
            {
                // Shows the attempt about to be made: with 1 failure and a maximum of 3 it reads
                // as attempt 2 of 3.
                String retryText = getString(AppResources.String.pin_confirm_after_failure, (retryCount + 1), strengthPolicy.getMaximumFailedAttempts());
                instructions.setText(retryText);
            }

            //
            // Enable continue only when we have something to confirm.
            //
            continueButton.setEnabled(passwordLength > 0);
        }
    }


    /**
     * The following pinPad* methods are click handlers for the keypad buttons.  They pass the
     * digit or the delete key on to the PIN entry field.
     *
     * @param view  The button that was pressed.
     */

    public void pinPad1(View view) { pressKey(1); }
    public void pinPad2(View view) { pressKey(2); }
    public void pinPad3(View view) { pressKey(3); }
    public void pinPad4(View view) { pressKey(4); }
    public void pinPad5(View view) { pressKey(5); }
    public void pinPad6(View view) { pressKey(6); }
    public void pinPad7(View view) { pressKey(7); }
    public void pinPad8(View view) { pressKey(8); }
    public void pinPad9(View view) { pressKey(9); }
    public void pinPad0(View view) { pressKey(0); }
    /**
     * Delete goes through the same path as the digits, straight to the PIN field.
     */
    public void pinPadDel(View view) { dispatchKey(new KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_DEL)); }




    /**
     * Synthesizes a digit key press event into the PIN entry field.  If the digit is out of range,
     * the method is a no-op.
     *
     * @param digit The value of a keypad digit, 0-9.
     */
    private void pressKey(int digit)
    {
        // Values outside 0 to 9 are ignored rather than indexing past the table.
        if (digit >= 0 && digit < pinKeyCodes.length)
        {
            dispatchKey(new KeyEvent(KeyEvent.ACTION_MULTIPLE, pinKeyCodes[digit]));
        }
    }


    private void dispatchKey(KeyEvent keyEvent)
    {
        // Events go to the PIN field itself, not to whatever view has focus, so keypad presses
        // always land in it.
        EditText pinPad = (EditText) findViewById(AppResources.Id.pin_pad_pin);
        pinPad.dispatchKeyEvent(keyEvent);

    }


    @Override
    protected void resetInput()
    {
        ((TextView) findViewById(AppResources.Id.pin_message)).setText(AppResources.String.pin_mismatch);
    }


    @Override
    protected void showRetryCount(int attemptedFailed, int maximumFailedAttempts)
    {
        // Uses attemptedFailed + 1, matching the numbering in the confirm prompt.
        String instructions = String.format(getString(AppResources.String.pin_not_correct), (attemptedFailed + 1), maximumFailedAttempts);
        ((TextView) findViewById(AppResources.Id.pin_message)).setText(instructions);
    }
}
