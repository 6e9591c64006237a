/*
 * Holds password requirements loaded from a PersistenceStore and checks candidate passwords
 * against them. checkPassword builds a PasswordCheck, an inner class that sorts each character of
 * the password into lower case, upper case, other letter, digit or symbol. It then compares those
 * counts with the outer object's minimums as they stand at that moment. isValid needs all seven
 * minimums met. The parsed quality and the failure settings are only reported through getters and
 * toString, and play no part in the check.
 */
package com.obdator.security.authentication;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.os.Build;

import com.obdator.security.account.PersistenceStore;

public class PasswordStrength {

    /**
     * An inner, not static, class, so it reads the enclosing minimums when built; a later
     * resetCounts call does not change a check already made.
     */
    public class PasswordCheck {

        private boolean lengthOk;
        private boolean lettersOk;
        private boolean lowerCaseOk;
        private boolean nonLetterOk;
        private boolean numericOk;
        private boolean symbolsOk;
        private boolean upperCaseOk;

        public PasswordCheck(String password) {

            // A null password leaves every flag false, so isValid is false even when all minimums
            // are 0.
            if (password != null) {

                //
                // analyze the password contents
                //

                int lowerCaseLength = 0;
                int upperCaseLength = 0;
                int lettersLength = 0;
                int integerLength = 0;
                int symbolsLength = 0;

                int length = password.length();

                char[] chars = password.toCharArray();
                // Works on UTF-16 chars. A character outside the Basic Multilingual Plane is two
                // surrogate chars, neither a letter nor a digit, so it adds 2 to the symbol count;
                // spaces also count as symbols.
                for (char ch : chars) {

                    // if this is a letter
                    if (Character.isLetter(ch)) {

                        // A letter without case, as in many non-Latin scripts, counts toward
                        // letters but toward neither case.
                        lettersLength++;

                        // if lower case
                        if (Character.isLowerCase(ch)) {
                            lowerCaseLength++;
                        }

                        // if upper case
                        if (Character.isUpperCase(ch)) {
                            upperCaseLength++;
                        }
                    }

                    // if this is NOT a letter
                    else {

                        // if this is an integer
                        if (Character.isDigit(ch)) {
                            integerLength++;
                        }

                        // if this is NOT an integer
                        else {
                            symbolsLength++;
                        }
                    }
                }

                //
                // generate the passing status for the password
                //

                lengthOk = (length >= passwordMinimumLength);
                lettersOk = (lettersLength >= passwordMinimumLetters);
                lowerCaseOk = (lowerCaseLength >= passwordMinimumLowerCase);
                // Non-letters are derived as length minus letters, so digits and symbols both
                // count. Example: "aB3!" has 4 chars and 2 letters, giving 2 non-letters, 1 digit,
                // 1 symbol, 1 lower and 1 upper.
                nonLetterOk = (length - lettersLength >= passwordMinimumNonLetter);
                numericOk = (integerLength >= passwordMinimumNumeric);
                symbolsOk = (symbolsLength >= passwordMinimumSymbols);
                upperCaseOk = (upperCaseLength >= passwordMinimumUpperCase);
            }
        }

        public boolean isLengthOk() {
            return lengthOk;
        }

        public boolean isLettersOk() {
            return lettersOk;
        }

        public boolean isLowerCaseOk() {
            return lowerCaseOk;
        }

        public boolean isNonLetterOk() {
            return nonLetterOk;
        }

        public boolean isNumericOk() {
            return numericOk;
        }

        public boolean isSymbolsOk() {
            return symbolsOk;
        }

        public boolean isUpperCaseOk() {
            return upperCaseOk;
        }

        /**
         * With the no-argument constructor every minimum is 0, so any non-null password passes,
         * even an empty one.
         */
        public boolean isValid() {
            return isLengthOk()
                    && isLettersOk()
                    && isLowerCaseOk()
                    && isNonLetterOk()
                    && isNumericOk()
                    && isSymbolsOk()
                    && isUpperCaseOk();
        }
    }

    /**
     * The names parseQuality accepts for a non-numeric quality string.
     */
    private final String qualityUnspecified = "PASSWORD_QUALITY_UNSPECIFIED";
    private final String qualitySomething = "PASSWORD_QUALITY_SOMETHING";
    private final String qualityBiometricWeak = "PASSWORD_QUALITY_BIOMETRIC_WEAK";
    private final String qualityNumeric = "PASSWORD_QUALITY_NUMERIC";
    private final String qualityAlphabetic = "PASSWORD_QUALITY_ALPHABETIC";
    private final String qualityAlphanumeric = "PASSWORD_QUALITY_ALPHANUMERIC";
    private final String qualityComplex = "PASSWORD_QUALITY_COMPLEX";

    /**
     * A value of 0 means no requirement; the no-argument constructor leaves every field at its
     * default.
     */
    private int maximumFailedAttempts = 0;
    private boolean wipeDeviceAfterTooManyFailedAttempts = false;
    private int passwordMinimumLength = 0;
    private int passwordQuality = 0;
    private boolean qualityIsExplicit = false;
    private int passwordMinimumLetters = 0;
    private int passwordMinimumLowerCase = 0;
    private int passwordMinimumNonLetter = 0;
    private int passwordMinimumNumeric = 0;
    private int passwordMinimumSymbols = 0;
    private int passwordMinimumUpperCase = 0;
    private boolean stealth;

    public PasswordStrength() {

    }

    public PasswordStrength(PersistenceStore state) {

        // Each minimum comes from the store getter shown, taken as the store names it. The wipe
        // flag is true only for a checksum above zero.
        maximumFailedAttempts = state.getRetryLimit();
        wipeDeviceAfterTooManyFailedAttempts = state.getChecksum() > 0;
        passwordMinimumLength = state.getStoredLength();
        passwordQuality = parseQuality(state.getCredentialHash());
        passwordMinimumLetters = state.getSessionFlags();
        passwordMinimumLowerCase = state.getVersion();
        passwordMinimumNonLetter = state.getRequiredQuality();
        passwordMinimumNumeric = state.getMaxAttempts();
        passwordMinimumSymbols = state.getSaltLength();
        passwordMinimumUpperCase = state.getPinLength();
        stealth = state.isStealthPasswordEntry();
    }

    @SuppressLint("InlinedApi")
    private int parseQuality(String quality) {
        // Null gives PASSWORD_QUALITY_NUMERIC. A number string is taken as it is and marked
        // explicit; a known name maps to its DevicePolicyManager constant, and any other string
        // maps to PASSWORD_QUALITY_UNSPECIFIED.
        int result = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
        if (quality == null) {
            result = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        } else {
            try {
                result = Integer.parseInt(quality);
                qualityIsExplicit = true;
            } catch (NumberFormatException e) {
                qualityIsExplicit = false;
                if (quality.equals(qualityUnspecified)) {
                    result = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
                } else if (quality.equals(qualitySomething)) {
                    // keep the default
                } else if (quality.equals(qualityBiometricWeak)) {
                    // Before Ice Cream Sandwich the biometric name keeps the
                    // PASSWORD_QUALITY_SOMETHING default.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        result = DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK;
                    }
                } else if (quality.equals(qualityNumeric)) {
                    result = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                } else if (quality.equals(qualityAlphabetic)) {
                    result = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                } else if (quality.equals(qualityAlphanumeric)) {
                    result = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                } else if (quality.equals(qualityComplex)) {
                    // complex requires DevicePolicyManager.PASSWORD_QUALITY_COMPLEX which was introduced in Android 3.0
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        result = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                    } else {
                        // Example: "PASSWORD_QUALITY_COMPLEX" on an API 10 device yields
                        // PASSWORD_QUALITY_ALPHANUMERIC.
                        result = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                    }
                } else {
                    result = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
                }
            }
        }
        return result;
    }

    public void resetCounts() {

        // Clears the letter, case, non-letter and symbol minimums; the length and numeric minimums
        // are kept.
        passwordMinimumLetters = 0;
        passwordMinimumLowerCase = 0;
        passwordMinimumNonLetter = 0;
        passwordMinimumSymbols = 0;
        passwordMinimumUpperCase = 0;
    }

    public PasswordCheck checkPassword(String password) {
        // Each call makes a new check using the minimums as they are now.
        return new PasswordCheck(password);
    }

    public int getMaximumFailedAttempts() {
        return maximumFailedAttempts;
    }

    public int getPasswordMinimumLength() {
        return passwordMinimumLength;
    }

    /**
     * Parsed from the store but not consulted by PasswordCheck.
     */
    public int getPasswordQuality() {
        return passwordQuality;
    }

    public int getPasswordMinimumLetters() {
        return passwordMinimumLetters;
    }

    public int getPasswordMinimumLowerCase() {
        return passwordMinimumLowerCase;
    }

    public int getPasswordMinimumNonLetter() {
        return passwordMinimumNonLetter;
    }

    public int getPasswordMinimumNumeric() {
        return passwordMinimumNumeric;
    }

    public int getPasswordMinimumSymbols() {
        return passwordMinimumSymbols;
    }

    public int getPasswordMinimumUpperCase() {
        return passwordMinimumUpperCase;
    }

    @Override
    public String toString() {
        // Lists every setting except the explicit-quality flag.
        return "PasswordStrength [maximumFailedPasswordAttempts=" + maximumFailedAttempts
                + ", wipeDeviceAfterTooManyFailedPasswordAttempts=" + wipeDeviceAfterTooManyFailedAttempts + ", passwordMinimumLength="
                + passwordMinimumLength + ", passwordQuality=" + passwordQuality + ", passwordMinimumLetters=" + passwordMinimumLetters
                + ", passwordMinimumLowerCase=" + passwordMinimumLowerCase + ", passwordMinimumNonLetter=" + passwordMinimumNonLetter
                + ", passwordMinimumNumeric=" + passwordMinimumNumeric + ", passwordMinimumSymbols=" + passwordMinimumSymbols
                + ", passwordMinimumUpperCase=" + passwordMinimumUpperCase + ", stealth=" + stealth + "]";
    }
}
