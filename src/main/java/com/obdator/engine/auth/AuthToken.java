/*
 * Plain holder for the auth token, its license type and two expiry values.
 */
package com.obdator.engine.auth;

import java.util.Date;

class AuthToken
{
    protected String token;
    String licenseType;
    long expiryTime;
    Date expiryDate;

    AuthToken()
    {
        expiryDate = new Date(System.currentTimeMillis());
    }
}
