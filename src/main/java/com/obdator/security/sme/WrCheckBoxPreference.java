/*
 * A check-box preference that, each time its row is bound, sets a 19 dip text size on the first
 * TextView reached by descending through first children.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WrCheckBoxPreference extends CheckBoxPreference {

	public WrCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		applyTextSize(view);
	}
	
	/**
	 * Follows only child 0 at each level, so a TextView that is not a first child keeps its size.
	 * An empty group or a leaf that is not a TextView ends the search with no change.
	 */
	protected void applyTextSize(View view) {
	    
		if (view instanceof ViewGroup) {
			
			ViewGroup viewGroup = (ViewGroup) view;
	        
			if (viewGroup.getChildCount() > 0){  
	            
				applyTextSize(viewGroup.getChildAt(0));  
	        
			}
	    
		} else if (view instanceof TextView) {
			
			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
	    
		}
	
	}
}
