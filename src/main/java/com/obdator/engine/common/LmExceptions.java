/*
 * Defines the license manager's exceptions. The checked ones share a base that stores a
 * FailureType and appends it, with its numeric code, to every message. Each subclass fixes its own
 * type: license-check failures sit under their own parent, and not-connected sits under network
 * error. Two unchecked exceptions report an engine that is not activated or is disabled, and
 * FailureType.fromCode maps numeric codes back to constants.
 */
package com.obdator.engine.common;

public final class LmExceptions
{
    public static class WRLicenseManagerException extends Exception
    {
        /**
         * Private constructors mean only classes nested in LmExceptions can extend this base.
         */
        private WRLicenseManagerException(Throwable throwable, FailureType ft)
        {
            super(throwable);
            failureType = ft;
        }

        private WRLicenseManagerException(String message, FailureType ft)
        {
            super(message);
            failureType = ft;
        }

        /**
         * FailureType reached through the subclass name is the same nested enum.
         */
        public WRLicenseManagerLicenseCheckAuthFailure.FailureType getFailureType()
        {
            return failureType;
        }

        /**
         * Protected and non-final so WRLicenseManagerUnexpectedError can copy a wrapped
         * exception's type after super() runs.
         */
        protected WRLicenseManagerException.FailureType failureType;

        @Override
        public String getMessage()
        {
            // For example, Invalid keycode with InvalidKeycode reads Invalid keycode
            // [FailureType=InvalidKeycode(1)]; for wrapped causes the base text is the cause's
            // toString().
            return super.getMessage() + buildSuffix();
        }

        @Override
        public String getLocalizedMessage()
        {
            return super.getLocalizedMessage() + buildSuffix();
        }

        private String buildSuffix()
        {
            return String.format(" [FailureType=%s(%s)]", failureType, failureType.getCode());
        }

        public enum FailureType {
            /**
             * -1 marks types that fromCode never returns, apart from UnexpectedError, which every
             * code of 0 or below maps to.
             */
            Authentication(-1),
            LoginFailed(-1),
            NetworkError(-1),
            NetworkNotConnected(-1),
            InvalidParameters(-1),
            InvalidKeycode(1),
            DbNotAvailable(2),
            DisabledKeycode(3),
            ActivationFailedOem(5),
            ActivationFailed(6),
            ActivationFailedConsumer(7),
            ActivationFailedFraud(8),
            NoCapabilities(20),
            LicenseError(99), // placeholder for unhandled license errors
            WInvalidEmailAddress(151),
            WInvalidKeycode(152),
            WKeycodeExpired(153),
            WNotCompleteKeycode(154),
            WNoAccountExists(155),
            WAccountHasNotBeenConfirmed(156),
            WAccountHasBeenCancelled(157),
            WNeedToAssociateAccountToKeycode(158),
            WUserAcctNotAssociatedWThisKeycodeAccount(159),
            WUserDoesNotHaveMobileAccessSetup(160),
            WPasswordInvalid(161),
            WGenericError(199),
            UnexpectedError(-1);

            private final int code;

            private FailureType(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }

            public static FailureType fromCode(int code) {
                // Positive codes take the first constant with that code. Unlisted codes below 100
                // become LicenseError, those from 100 to 199 WGenericError, and higher ones
                // UnexpectedError. For example, 152 gives WInvalidKeycode, 42 LicenseError, 175
                // WGenericError and 250 UnexpectedError.
                if (code > 0) {
                    for (FailureType ft : FailureType.values()) {
                        if (code == ft.getCode())
                            return ft;
                    }
                    if (code < 100) return LicenseError;
                    if (code < 200) return WGenericError;
                }
                return UnexpectedError;
            }
        }
    }

    public static final class WRLicenseManagerUnexpectedError extends WRLicenseManagerException
    {
        public WRLicenseManagerUnexpectedError(String message)
        {
            super(message, FailureType.UnexpectedError);
        }

        public WRLicenseManagerUnexpectedError(Throwable throwable)
        {
            super(throwable, FailureType.UnexpectedError);
            // When wrapping another license exception, its failure type is kept in place of
            // UnexpectedError.
            if (throwable instanceof WRLicenseManagerException) {
                WRLicenseManagerException ljmEx = (WRLicenseManagerException)throwable;
                failureType = ljmEx.failureType;
            }
        }
    }

    public static class WRLicenseManagerNetworkError extends WRLicenseManagerException
    {
        public WRLicenseManagerNetworkError(String message)
        {
            super(message, FailureType.NetworkError);
        }

        public WRLicenseManagerNetworkError(Throwable throwable)
        {
            super(throwable, FailureType.NetworkError);
        }

        /**
         * Lets WRLicenseManagerNetworkNotConnected reuse this class with its own failure type.
         */
        private WRLicenseManagerNetworkError(Throwable throwable, FailureType ft)
        {
            super(throwable, ft);
        }
    }

    public static final class WRLicenseManagerLoginFailed extends WRLicenseManagerException
    {
        public WRLicenseManagerLoginFailed(String message)
        {
            super(message, FailureType.LoginFailed);
        }

        public WRLicenseManagerLoginFailed(Throwable throwable)
        {
            super(throwable, FailureType.LoginFailed);
        }
    }

    public static final class WRLicenseManagerNetworkNotConnected extends WRLicenseManagerNetworkError
    {
        public WRLicenseManagerNetworkNotConnected(Throwable throwable)
        {
            super(throwable, FailureType.NetworkNotConnected);
        }
    }


    public static final class WRLicenseManagerInvalidParameters extends WRLicenseManagerException
    {
        public WRLicenseManagerInvalidParameters(String message)
        {
            super(message, FailureType.InvalidParameters);
        }

    }


    /**
     * Parent of failures from the license check itself; its private constructors limit it to
     * nested subclasses.
     */
    public static class WRLicenseManagerLicenseCheckFailure extends WRLicenseManagerException
    {
        private WRLicenseManagerLicenseCheckFailure(Throwable throwable, FailureType ft)
        {
            super(throwable, ft);
        }

        private WRLicenseManagerLicenseCheckFailure(String message, FailureType ft)
        {
            super(message, ft);
        }
    }

    public static final class WRLicenseManagerLicenseCheckAuthFailure extends WRLicenseManagerLicenseCheckFailure
    {
        public WRLicenseManagerLicenseCheckAuthFailure(Throwable throwable)
        {
            super(throwable, FailureType.Authentication);
        }
    }

    public static final class WRLicenseManagerDisabledKeycode extends WRLicenseManagerLicenseCheckFailure
    {
        public WRLicenseManagerDisabledKeycode(String message)
        {
            super(message, FailureType.DisabledKeycode);
        }
    }

    public static final class WRLicenseManagerInvalidKeycode extends WRLicenseManagerLicenseCheckFailure
    {
        public WRLicenseManagerInvalidKeycode(Throwable throwable)
        {
            super(throwable, FailureType.InvalidKeycode);
        }

        public WRLicenseManagerInvalidKeycode(String message)
        {
            super(message, FailureType.InvalidKeycode);
        }
    }

    public static final class WRLicenseManagerLicenseCheckResultFailure extends WRLicenseManagerLicenseCheckFailure
    {
        /**
         * The caller supplies the failure type, so any FailureType can be carried.
         */
        public WRLicenseManagerLicenseCheckResultFailure(String message, WRLicenseManagerLicenseCheckAuthFailure.FailureType LMFailureType)
        {
            super(message, LMFailureType);
        }
    }


    /**
     * Unchecked so checkLicense can throw it without declaring it; the package-private constructor
     * limits creation to this package.
     */
    public static final class WRLicenseManagerEngineNotActivated extends RuntimeException
    {
        WRLicenseManagerEngineNotActivated(String message) { super(message); }
    }

    public static final class WRLicenseManagerKeycodeDisabled extends RuntimeException
    {
        WRLicenseManagerKeycodeDisabled(String message) { super(message); }
    }
}
