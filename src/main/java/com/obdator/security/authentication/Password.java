/*
 * Password screen built on CredentialsActivity, used both to choose a new password and to confirm
 * the stored one. updateInputState refreshes the instructions and the continue button. In choose
 * mode it checks the text against the PasswordStrength policy, shows the first unmet rule, and
 * enables continue only for a valid password. In confirm mode it allows any non-empty text.
 * resetInput and showRetryCount replace the instructions with the mismatch message or a numbered
 * not-correct message. onBeforeFinish hides the soft keyboard that onCreate forced open when the
 * hardware keyboard is hidden.
 */
package com.obdator.security.authentication;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.security.AppResources;

public class Password extends CredentialsActivity implements TextWatcher, TextView.OnEditorActionListener
{
    private boolean         softKeyboardShown;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // initialize gets the continue button and field ids first. setupInput runs only after
        // setContentView, once the layout holding those ids is in place.
        super.initialize(savedInstanceState, AppResources.Id.password_continue, AppResources.Id.edit_password);

        setContentView(AppResources.Layout.activity_get_password);
        setupInput();


        EditText passwordField = (EditText) findViewById(AppResources.Id.edit_password);
        passwordField.requestFocus();

        // The soft keyboard is forced open only when the hardware keyboard is hidden. The flag is
        // kept so onBeforeFinish closes only a keyboard opened here.
        softKeyboardShown = (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES);
        if (softKeyboardShown)
        {
            InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }


    /**
     * Returns null for a count of 0, so a rule with no minimum shows no text. Counts of 1 or less
     * use the singular resource and larger counts the plural one, each formatted with the count,
     * for example 8 goes into the plural pattern.
     */
    private String formatCountMessage(int singularPattern, int pluralPattern, int count)
    {
        String messageFormat;
        String message = null;

        if (count != 0)
        {
            messageFormat = getString( (count <= 1) ? singularPattern : pluralPattern );
            message = String.format(messageFormat, count);
        }

        return message;
    }


    /**
     * Override the default update display state in order to provide password format validation.
     *
     * @param password      The current password value
     * @param retryCount    The number of failed attempts so far.
     */
    @Override
    protected void updateInputState(String password, int retryCount)
    {
        // Starts false so the continue button stays disabled unless a branch below accepts the
        // text.
        boolean validPassword = false;
        Button continueButton = (Button) findViewById(AppResources.Id.password_continue);
        TextView instructions = (TextView) findViewById(AppResources.Id.password_instructions);

        int passwordLength = password.length();

        // For empty text the button stays disabled and only the prompt changes. After failures the
        // prompt numbers the next try: 2 failures with limit 5 show 3 and 5.
        if (passwordLength == 0)
        {
            if (isChoosingCredentials())
            {
                instructions.setText(AppResources.String.password_choose);
            }
            else
            {
                if (retryCount == 0)
                {
                    instructions.setText(AppResources.String.password_confirm);
                }
                else
                {
                    int maximumFailedAttempts = strengthPolicy.getMaximumFailedAttempts();
                    String message = getString(AppResources.String.password_confirm_after_failure, (retryCount + 1), maximumFailedAttempts);

                    instructions.setText(message);
                }
            }
        }
        else
        {
            if (isChoosingCredentials())
            {
                // Rules are tested in a fixed order (length, letters, lower case, upper case,
                // numeric, non-letter, symbols), and only the first failing rule is reported.
                PasswordStrength.PasswordCheck  result = strengthPolicy.checkPassword(password);

                String errorMessage = null;
                boolean formatError = true;
                if (!result.isLengthOk())
                {
                    errorMessage = formatCountMessage(AppResources.String.singularPasswordMinimumLength,
                                                      AppResources.String.pluralPasswordMinimumLength,
                                                      strengthPolicy.getPasswordMinimumLength());
                }
                else if (!result.isLettersOk())
                {
                    errorMessage = formatCountMessage(AppResources.String.singularPasswordMinimumLetters,
                                                      AppResources.String.pluralPasswordMinimumLetters,
                                                      strengthPolicy.getPasswordMinimumLetters());
                }
                else if (!result.isLowerCaseOk())
                {
                    errorMessage = formatCountMessage(AppResources.String.singularPasswordMinimumLowerCase,
                                                      AppResources.String.pluralPasswordMinimumLowerCase,
                                                      strengthPolicy.getPasswordMinimumLowerCase());
                }
                else if (!result.isUpperCaseOk())
                {
                    errorMessage = formatCountMessage(AppResources.String.singularPasswordMinimumUpperCase,
                                                      AppResources.String.pluralPasswordMinimumUpperCase,
                                                      strengthPolicy.getPasswordMinimumUpperCase());
                }
                else if (!result.isNumericOk())
                {
                    errorMessage = formatCountMessage(AppResources.String.singularPasswordMinimumNumeric,
                                                      AppResources.String.pluralPasswordMinimumNumeric,
                                                      strengthPolicy.getPasswordMinimumNumeric());
                }
                else if (!result.isNonLetterOk())
                {
                    errorMessage = formatCountMessage(AppResources.String.singularPasswordMinimumNonLetter,
                                                      AppResources.String.pluralPasswordMinimumNonLetter,
                                                      strengthPolicy.getPasswordMinimumNonLetter());
                }
                else if (!result.isSymbolsOk())
                {
                    errorMessage = formatCountMessage(AppResources.String.singularPasswordMinimumSymbols,
                                                      AppResources.String.pluralPasswordMinimumSymbols,
                                                      strengthPolicy.getPasswordMinimumSymbols());
                }
                else
                {
                    formatError = false;
                }


                // A formatting error prevents continuing; otherwise the overall check decides.
                if (!formatError)
                {
                    // Even when every listed rule passes, isValid still decides, so a requirement
                    // not covered above can block continuing.
                    validPassword = result.isValid();
                }

                if (formatError)
                {
                    instructions.setText(errorMessage);
                }
                else if (validPassword)
                {
                    instructions.setText(AppResources.String.password_strength_ok);
                }
                else
                {
                    // A requirement failed that has no specific message.
                    instructions.setText(AppResources.String.unknownPasswordRequirement);
                }
            }
            else
            {
                // When confirming, any non-empty entry may be submitted; it is checked on submit
                instructions.setText(AppResources.String.password_confirm);
                validPassword = true;
            }
        }

        // The button is enabled only when validPassword was set true: a valid chosen password, or
        // any non-empty text while confirming.
        continueButton.setEnabled(validPassword);

        // The label depends only on the mode and is set on every update, whatever the text.
        int buttonTextId = isChoosingCredentials() ? AppResources.String.auth_continue : AppResources.String.auth_confirm;
        continueButton.setText(buttonTextId);
    }



    @Override
    protected void resetInput()
    {
        ((TextView) findViewById(AppResources.Id.password_instructions)).setText(AppResources.String.password_mismatch);
    }


    @Override
    protected void showRetryCount(int attemptedFailed, int maximumFailedAttempts)
    {
        // attemptedFailed + 1 is the number of the next try: 1 failure with limit 5 gives 2 and 5.
        String instructions = String.format(getString(AppResources.String.password_not_correct), (attemptedFailed + 1), maximumFailedAttempts);
        ((TextView) findViewById(AppResources.Id.password_instructions)).setText(instructions);
    }


    @Override
    protected void onBeforeFinish()
    {
        if (softKeyboardShown)
        {
            // Dismiss the soft keyboard that was shown in onCreate.
            //
            EditText passwordField = (EditText) findViewById(AppResources.Id.edit_password);
            InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the password field's window token to hide the keyboard opened in onCreate
            // before the screen finishes.
            mgr.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        }
    }
}
