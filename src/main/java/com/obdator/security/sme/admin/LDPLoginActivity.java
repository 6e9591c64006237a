/*
 * Runs the LoginGuardActivity credential screens without a title bar. The launching intent's
 * "CredentialsAction" extra picks the flow: "CredentialsSetup" starts credential creation, with
 * the "ForceReset" extra passed through, and "CredentialsLogin" requires a login. The activity is
 * its own failure policy: no lock, no wipe, no master password, and a reset interval of 30. When
 * an activity it started returns, it lets the base class handle the result, passes the result code
 * on to its own caller and finishes.
 */
package com.obdator.security.sme.admin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.obdator.security.authentication.LoginFailurePolicy;
import com.obdator.security.authentication.LoginGuardActivity;

public class LDPLoginActivity extends LoginGuardActivity implements LoginFailurePolicy 
{

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // requestWindowFeature only works before any content is set, so it comes ahead of
        // super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        
        Intent callingIntent = getIntent();
        String action = callingIntent.getStringExtra("CredentialsAction"); 
        
        // Any other action value leaves the activity open with neither flow started.
        if(action.equals("CredentialsSetup"))
        {
            startCredentialCreation(true,callingIntent.getBooleanExtra("ForceReset", false));
        }
        else if(action.equals("CredentialsLogin"))
        {
            requireLogin();
        }
    }
     
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) 
    {
        // The base class sees the result first. The same result code then goes back to whoever
        // started this activity, and the activity closes.
        this.handleActivityResult(requestCode, resultCode, data);
    
        //Return the result
        this.setResult(resultCode);
        
        //Finally, finish ourself
        finish();
    }

    @Override
    public boolean shouldLockDevice(Context context) 
    {
        return false;
    }

    @Override
    public boolean shouldUseMasterPassword(Context context) 
    {
        return false;
    }
    
    @Override
    public long getFailedLoginResetInterval(Context context) { return 30; }

    @Override
    protected boolean verifyMasterPassword(Context context, String password) 
    {
        return false;
    }

    @Override
    public boolean canWipeDevice(Context context)
    {
        return false;
    }

    @Override
    protected void onMasterPasswordAccepted() 
    {
        
    }

    @Override
    protected void onMasterPasswordRejected() 
    {
        
    }

    /**
     * Handing back this activity makes the overrides above the policy in force.
     */
    @Override
    public LoginFailurePolicy getLoginFailurePolicy() 
    {
        return this;
    }
    
}
