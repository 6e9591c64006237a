/*
 * Shows one sub-screen of a preference hierarchy loaded from XML, picked by the integer "page"
 * extra on the launching intent. onCreate looks up the screens, attaches change and click
 * listeners, and removes shield preferences that don't apply to the running SDK. It then fills the
 * scan-frequency summary and calls showPage(true); onResume and onActivityResult call
 * showPage(false) to redisplay. For the LDP page, only the first showPage prompts for a password,
 * and onResult either prompts again or records acceptance and shows the screen. When
 * SecurityStatusChecker.isHostMatched is true, shield preferences and the scan frequency are
 * disabled and given the admin-variant summaries.
 */
package com.obdator.security.sme;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obdator.engine.ActiveProtectionIntentService;
import com.obdator.security.logging.Logger;

/**
 * Receives the LDP password check result through onResult, because this activity passes itself as
 * the callback to PasswordVerifyTask.promptForPassword.
 */
public class PreferencesActivity extends PreferenceActivity implements PasswordVerifyTask.PasswordCallback {

    private PreferenceScreen shieldsScreen;
    private PreferenceScreen schedulingScreen;
    private PreferenceScreen generalScreen;
    private PreferenceScreen callBlockingScreen;
    private PreferenceScreen ldpScreen;
    private PreferenceScreen supportScreen;
    private ListPreference scheduledScanFrequency;
    private Preference supportPreference;
    private CheckBoxPreference executionShieldPreference;

    /**
     * Values 0 to 5 are matched in showPage. Any other value finishes the activity. With no extra
     * at all, the root screen loaded from R.xml.preferences stays on display.
     */
    public static final String PAGE_EXTRA = "page";
    public static final int PAGE_SHIELDS = 0;
    public static final int PAGE_SCHEDULING = 1;
    public static final int PAGE_GENERAL = 2;
    public static final int PAGE_CALL_BLOCKING = 3;
    public static final int PAGE_LDP = 4;
    public static final int PAGE_SUPPORT = 5;

    private ProgressDialog progressDialog;
    private Handler handler = new Handler();
    /**
     * Set only by a successful onResult. It lets the showPage(false) calls from onResume redisplay
     * the LDP screen without asking for the password again. It is an instance field, so a
     * recreated activity starts at false and prompts again from onCreate.
     */
    private boolean ldpPasswordAccepted;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        SecureActivity.setupActivity( this );
        super.onCreate( savedInstanceState );

        setContentView( R.layout.list_layout );
        // Every findPreference lookup below searches the hierarchy inflated here by key. A key
        // missing from the XML yields null, and the cast or listener call on it would then throw.
        addPreferencesFromResource( R.xml.preferences );

        shieldsScreen = ( PreferenceScreen )findPreference( "PREF_SCREEN_ANTIVIRUS_SHIELD_SETTINGS_EXTENDED" );
        schedulingScreen = ( PreferenceScreen )findPreference( "PREF_SCREEN_ANTIVIRUS_SCHEDULING_SETTINGS" );
        generalScreen = ( PreferenceScreen ) findPreference( "PREF_SCREEN_GENERAL" );
        callBlockingScreen = ( PreferenceScreen ) findPreference( "PREF_SCREEN_CALL_BLOCKING_SETTINGS" );
        ldpScreen = ( PreferenceScreen ) findPreference( "PREF_SCREEN_LDP_SETTINGS" );
        supportScreen = ( PreferenceScreen )findPreference( "PREF_SCREEN_SUPPORT_OPTIONS" );

        scheduledScanFrequency = ( ListPreference ) findPreference( "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY" );
        // During onPreferenceChange, getValue still returns the old value, so the new value is
        // passed to updateSummary explicitly. Returning true lets the list store it.
        scheduledScanFrequency.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange( Preference preference, Object newValue ) {
                updateSummary(newValue.toString());
                return true;
            }

        } );

        CheckBoxPreference preference = ( CheckBoxPreference )findPreference("PREF_SHIELDS_FILE_SYSTEM");

        // Switching the file system shield on starts ScanService with an explicit package.
        // Switching it off starts nothing here, and the new value is still accepted.
        preference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Intent scanServiceIntent = new Intent( PreferencesActivity.this, ScanService.class );
                scanServiceIntent.setPackage( PreferencesActivity.this.getPackageName() );

                if((Boolean)newValue ) {
                    startService( scanServiceIntent );
                }

                return true;
            }

        } );
        // Below API 26 (Oreo), enabling the unknown-sources audit clears SecurityStatusChecker's
        // ignored mark for it. On 26 and up, the preference is removed, so setPreferencesEnabled
        // never sees it there.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ((CheckBoxPreference) findPreference("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((Boolean) newValue) {
                        SecurityStatusChecker.clearUnknownSourcesIgnored(getApplicationContext());
                    }
                    return true;
                }
            });
        } else {
            // the Unknown sources shield preference is removed on SDK 26 and up
            shieldsScreen.removePreference(findPreference("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED"));
        }
        ((CheckBoxPreference)findPreference("PREF_SETTINGS_AUDIT_USBDBG_ENABLED")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only the transition to checked clears the ignored mark; unchecking just stores
                // false.
                if((Boolean)newValue) {
                    SecurityStatusChecker.clearUsbDebugIgnored(getApplicationContext());
                }
                return true;
            }
        });

        // Looked up on shieldsScreen rather than on the root, because it is removed from that
        // screen on API 24 and up.
        executionShieldPreference = ( CheckBoxPreference )shieldsScreen.findPreference( "PREF_SHIELDS_EXECUTION" );

        if( Build.VERSION.SDK_INT < 24 ) {
            executionShieldPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick( Preference preference ) {
                    // A checkbox toggles its own state before the click listener runs, so
                    // isChecked already holds the new value being pushed to the service.
                    ActiveProtectionIntentService.setExecutionShield( PreferencesActivity.this, executionShieldPreference.isChecked() );
                    return true;
                }
            } );
        }
        else
        {
            shieldsScreen.removePreference( executionShieldPreference );
        }

        supportPreference= findPreference("PREF_SUPPORT_OPTIONS");
        // Opens a second instance of this activity on the support page, so the breadcrumb back
        // action, which calls finish, returns to this instance instead of closing it.
        supportPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                Intent intent = new Intent( getApplicationContext(), PreferencesActivity.class );
                intent.putExtra( PreferencesActivity.PAGE_EXTRA, PreferencesActivity.PAGE_SUPPORT );
                startActivity( intent );
                return true;
            }
        } );

        // The value passed to updateSummary must be one of the list's entry values, otherwise
        // findIndexOfValue gives -1 and no label can be found.
        updateSummary( scheduledScanFrequency.getValue() );

        // true marks the first display; only this call may start the LDP password prompt.
        showPage( true );
    }


    @Override
    protected void onResume()
    {
        // Runs on every resume, including the one right after onCreate. Shield enabled states and
        // summaries are therefore recomputed each time the activity returns to the foreground.
        showPage( false );

        super.onResume();

        // On large tablets, BodyFrame is narrowed to SecureActivity's dialog width instead of
        // filling the screen.
        if( SecureActivity.isLargeTablet( this ) )
        {
            ViewGroup.LayoutParams  layoutParms = findViewById( R.id.BodyFrame ).getLayoutParams();

            layoutParms.width = SecureActivity.getDialogWidth( this );

            findViewById( R.id.BodyFrame ).setLayoutParams( layoutParms );
        }
    }


    @Override
    protected void onPause()
    {
        if( progressDialog != null ) {}

        super.onPause();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Redisplays the selected page after a launched activity returns, again without prompting
        // for the LDP password.
        showPage( false );

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Maps the stored value to its display entry, lowercases it, and inserts it into a format
     * string. For example, with entries {"Daily","Weekly"} and values {"1","7"}, the value "7"
     * gives index 1 and the text "weekly".
     */
    protected void updateSummary(String value) {
        CharSequence[] entries = scheduledScanFrequency.getEntries();
        int index = scheduledScanFrequency.findIndexOfValue( value );


        String scanFrequency = entries[ index ].toString().toLowerCase();

       // The admin-variant text is used when the host matches, the same condition that disables
       // the list in updateFrequencyEnabled.
       int id = SecurityStatusChecker.isHostMatched(this) ? R.string.preferences_scan_frequency_description_admin : R.string.preferences_scan_frequency_description;

       scheduledScanFrequency.setSummary(String.format(getResources().getString(id), scanFrequency));
    }

    /**
     * setupCrumbBand only affects the LDP case. Every other page is rebuilt identically on each
     * call.
     */
    private void showPage( boolean setupCrumbBand )
    {
        if( getIntent() != null )
        {
            if( getIntent().hasExtra( PreferencesActivity.PAGE_EXTRA ) )
            {
                switch( getIntent().getExtras().getInt( PreferencesActivity.PAGE_EXTRA ) )
                {
                    case PreferencesActivity.PAGE_SHIELDS:
                        // Enabled states and summaries are set before the screen is shown, so the
                        // first drawing already reflects the admin condition.
                        setPreferencesEnabled(shieldsScreen);
                        setPreferenceScreen( shieldsScreen );
                        setTitle( R.string.app_name );
                        setupBreadCrumbs(R.string.preferences_shields_title);
                        break;

                    case PreferencesActivity.PAGE_SCHEDULING:
                        // Only the frequency list is locked here; other preferences on the
                        // scheduling screen keep their state.
                        updateFrequencyEnabled();
                        setPreferenceScreen( schedulingScreen );
                        setTitle( R.string.app_name );
                        setupBreadCrumbs(R.string.preferences_scheduling_title );
                        break;

                    case PreferencesActivity.PAGE_LDP:
                        // First display asks for the password and onResult shows the screen; later
                        // calls show it directly once the password has been accepted.
                        if (setupCrumbBand) {
                            PasswordVerifyTask.promptForPassword(this, this, this, true, true);
                        } else if (ldpPasswordAccepted) {
                            showLdpScreen();
                        }
                        break;

                    case PreferencesActivity.PAGE_GENERAL:
                        setPreferenceScreen( generalScreen );
                        setTitle( R.string.app_name );
                        setupBreadCrumbs(R.string.preferences_screen_general);
                        break;

                    case PreferencesActivity.PAGE_CALL_BLOCKING:
                        setPreferenceScreen( callBlockingScreen );
                        setTitle( R.string.app_name );
                        setupBreadCrumbs(R.string.preferences_screen_title_call_blocking );
                        break;

                    case PreferencesActivity.PAGE_SUPPORT:
                        setPreferenceScreen( supportScreen );
                        setTitle( R.string.app_name );
                        setupBreadCrumbs( R.string.preferences_screen_title_support_options );
                        break;

                    default:
                        finish();
                        break;
                }
            }
        }
        else
            finish();
    }

    /**
     * Shown either directly from onResult or from a later showPage(false) once ldpPasswordAccepted
     * is true.
     */
    private void showLdpScreen(){
        setPreferenceScreen(ldpScreen);
        setTitle(R.string.app_name);
        setupBreadCrumbs(R.string.preferences_screen_title_ldp);
    }

    @Override
    public void onResult(boolean result){
        if(!result){
            Toast.makeText(this, getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
            PasswordVerifyTask.promptForPassword(this, this, this, true, true);
        } else {
            ldpPasswordAccepted = true;
            showLdpScreen();
        }
    }

    /**
     * The back icon finishes the whole activity rather than stepping up the hierarchy, because
     * each page is installed as the root screen.
     */
    private void setupBreadCrumbs( int resourceId )
    {
        ( ( CustomLayouts.BreadCrumbs )findViewById( R.id.topBand ) ).setNavigationFromResources(
                resourceId,
                R.drawable.ic_menu_back,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view ) {
                        finish();
                    }
                } );
    }

    /**
     * Only direct children of the screen are visited; preferences nested in categories or
     * sub-screens keep their enabled state. A null screen is skipped.
     */
    private void setPreferencesEnabled(PreferenceScreen preferenceScreen){
        if (preferenceScreen!=null){
            boolean enabled =!SecurityStatusChecker.isHostMatched(this);
            int count = preferenceScreen.getPreferenceCount();
            for (int i=0 ;i<count; i++){
                Preference preference =preferenceScreen.getPreference(i);
                if (preference!=null){
                    preference.setEnabled(enabled);
                    updateKeySummary(preference, enabled);
                }
            }
        }
    }

    /**
     * Uses the same isHostMatched test as the shield screen, so both pages lock together.
     */
    private void updateFrequencyEnabled() {
        boolean enabled = !SecurityStatusChecker.isHostMatched(this);
        scheduledScanFrequency.setEnabled(enabled);
    }

    /**
     * Five shield keys have paired summaries; any other key on the screen is logged, keeps its
     * summary, and still gets the enabled state from the caller. A preference without a key is
     * skipped silently.
     */
    private void updateKeySummary(Preference pref, boolean enabled){
        String key = pref.getKey();
        if (key != null){
            if (key.equals("PREF_SHIELDS_INSTALL")){
                setSummaryForState(pref, enabled,R.string.preferences_install_shield_description, R.string.preferences_install_shield_description_admin);
            } else if (key.equals("PREF_SHIELDS_FILE_SYSTEM")){
                setSummaryForState(pref, enabled,R.string.preferences_file_system_shield_description, R.string.preferences_file_system_shield_description_admin);
            } else if (key.equals("PREF_SHIELDS_EXECUTION")){
                setSummaryForState(pref, enabled,R.string.preferences_execution_shield_description, R.string.preferences_execution_shield_description_admin);
            } else if (key.equals("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED")){
                setSummaryForState(pref, enabled, R.string.preferences_unknown_sources_shield_summary, R.string.preferences_unknown_sources_shield_summary_admin);
            }else if (key.equals("PREF_SETTINGS_AUDIT_USBDBG_ENABLED")){
                setSummaryForState(pref, enabled, R.string.preferences_usb_debug_shield_summary, R.string.preferences_usb_debug_shield_summary_admin);
            } else {
                Logger.error("PreferencesActivity setSummary received an unidentified preferece with key="+key);
            }
        }
    }

    /**
     * trueResId is the normal text shown while enabled; falseResId is the admin text shown while
     * disabled.
     */
    private void setSummaryForState(Preference pref, boolean enabled, int trueResId, int falseResId){
        pref.setSummary(enabled ? trueResId : falseResId);
    }

}
