package com.obdator.security.sme;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.obdator.security.logging.Logger;

import java.util.ArrayList;

public class NewAboutActivity extends SecureActivity
{
		private GestureOverlayView gestureView;
		private GestureLibrary gestureLibrary = null;
		protected Boolean flag = null;
    

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.new_about);
    	
    	
    	
    	TextView version = (TextView) findViewById(R.id.aboutVersionText);
    	try
    	{
    		version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
    	}
    	catch (PackageManager.NameNotFoundException e)
    	{
    		// Fallback shown if the package manager cannot find this app's own package.
    		version.setText("2.0.0.0");
    	}
    	
    	setLinkText((TextView) findViewById(R.id.openSourceLicenses), R.string.about_open_source_licenses, R.string.about_open_source_target);
    	

		//initializing the gesture library
    	
    	gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        // finish() does not return, so if the library fails to load, the rest of onCreate still
        // runs before the activity closes.
        if (!gestureLibrary.load())
        {
            finish();
        }
        
        // getting handle to the gesture overlay view
        gestureView = (GestureOverlayView) findViewById(R.id.gestureView);
        //adding gesturelistener
        gestureView.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener()
        {
			public void onGesturePerformed(
					GestureOverlayView overlay, final Gesture gesture) {
            	// recognize returns predictions ordered by descending score, so index 0 is the
            	// best match.
            	ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
            	// We want at least one prediction
            	if (predictions.size() > 0)
            	{
                	Prediction prediction = predictions.get(0);
                	Logger.debug("WebrootSecurity", "score: "+prediction.score);

                	// We want at least some confidence in the result
                	if (prediction.score > 1.5)
                	{
						startActivity(new Intent(NewAboutActivity.this, SupportActivity.class));
                	}
            	}
            
				
			}
        	
        });

    	refreshAboutInfo();
	}
	


	
	
	/**
	 * Underlines the whole caption, colours it like a link, and opens the URL from the targetUrl
	 * string resource when tapped.
	 */
	private void setLinkText(TextView output, int text, int targetUrl)
    {
		SpannableString styled = new SpannableString(getString(text));
    	styled.setSpan(new UnderlineSpan(), 0, styled.length(), 0);
    	output.setText(styled);
    	output.setTextColor(output.getLinkTextColors());

    	output.setOnClickListener(createUrlListener(getString(targetUrl)));
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();

    	refreshAboutInfo();
	}
    
    
    /**
     * Runs on both create and resume, so the texts and hidden boxes are set again each time the
     * screen returns.
     */
    private void refreshAboutInfo()
    {
    	TextView output = (TextView) findViewById(R.id.aboutDefinitionSetText);
    	output.setText(R.string.about_definition_version);
    	   
    	findViewById(R.id.aboutMoreFeaturesBox).setVisibility(View.GONE);
    	findViewById(R.id.aboutBuyNowBox).setVisibility(View.GONE);
    	

    	output = (TextView) findViewById(R.id.aboutProductText);
    	output.setText(R.string.webroot_mobile_security);

    	// Bottom padding on the copyright text
    	output = (TextView) findViewById(R.id.aboutCopyrightText);
    	int bottomPadding = 0;
    	bottomPadding += 12;

    	 output.setPadding(0, 0, 0, bottomPadding);
    }
    
}
