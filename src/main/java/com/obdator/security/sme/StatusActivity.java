/*
 * Base status screen that loads a layout from getLayoutId and binds up to six status lines, four
 * buttons and one checkbox. It shows only as many of each as the subclass count hooks return.
 * arrowClickListener lets a details box be expanded and collapsed.
 */
package com.obdator.security.sme;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StatusActivity
    extends SecureActivity
{

    protected ImageView statusImage;
    protected TextView statusText;
    
    protected TextView[] statusLines = new TextView[6];
    protected Button[] buttons = new Button[4];
    protected CheckBox[] checkboxes = new CheckBox[1];
    
    /**
     * Looks up both views on every click, so the current layout must contain exArrow and
     * exDetailsBox wherever this listener is attached.
     */
    public View.OnClickListener arrowClickListener = new View.OnClickListener() { 
    
    	@Override
        public void onClick(View v) {
    		ImageView arrow = (ImageView)findViewById(R.id.exArrow);
    		LinearLayout details = (LinearLayout)findViewById(R.id.exDetailsBox);
    		
    		// Any state other than GONE, including INVISIBLE, counts as expanded, so that click
    		// collapses the box.
    		if (details.getVisibility() == View.GONE){
    			details.setVisibility(View.VISIBLE);
        		arrow.setImageResource(R.drawable.arrow_up);
			}else{
				details.setVisibility(View.GONE);
				arrow.setImageResource(R.drawable.arrow_down);
			}

        }

    };



    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(
            getResources().getDrawable(R.drawable.bggradient_gray));
        // The layout is set before any findViewById call. An overriding layout must provide every
        // ID bound below, or the setVisibility loops will fail on null views.
        setContentView(getLayoutId());
        statusImage = (ImageView)findViewById(R.id.StatusImage);
        statusImage.setImageResource(R.drawable.statusprogress);
        statusText = (TextView)findViewById(R.id.StatusText);
        
        statusLines[0] = (TextView)findViewById(R.id.StatusLine1Text);
        statusLines[1] = (TextView)findViewById(R.id.StatusLine2Text);
        statusLines[2] = (TextView)findViewById(R.id.StatusLine3Text);
        statusLines[3] = (TextView)findViewById(R.id.StatusLine4Text);
        statusLines[4] = (TextView)findViewById(R.id.StatusLine5Text);
        statusLines[5] = (TextView)findViewById(R.id.StatusLine6Text);
        
        buttons[0] = (Button)findViewById(R.id.Button1);
        buttons[1] = (Button)findViewById(R.id.Button2);
        buttons[2] = (Button)findViewById(R.id.Button3);
        buttons[3] = (Button)findViewById(R.id.Button4);

        checkboxes[0] = (CheckBox)findViewById(R.id.Checkbox1);
        
        // With the default count of 5, lines one to five are shown and the sixth is hidden. Counts
        // of 6 or more show all six.
        for (int i = 0; i < statusLines.length; i++) {
        	if (i < getStatusLineCount())
        		statusLines[i].setVisibility(View.VISIBLE);
        	else
        		statusLines[i].setVisibility(View.GONE);
        }
        
        for (int i = 0; i < buttons.length; i++) {
        	// The value of getButtonCount() is used as the number of buttons shown. The
        	// default 0 hides all four, and values of 4 or more show all.
        	if (i < getButtonCount())
        		buttons[i].setVisibility(View.VISIBLE);
        	else
        		buttons[i].setVisibility(View.GONE);
        }
        
        for (int i = 0; i < checkboxes.length; i++) {
        	if (i < getCheckboxCount())
        		checkboxes[i].setVisibility(View.VISIBLE);
        	else
        		checkboxes[i].setVisibility(View.GONE);
        }
    }

    /**
     * The count hooks are read only once, in onCreate, so later changes to what they return do not
     * re-show or hide views.
     */
    protected int getStatusLineCount() {
        return 5;
    }

    protected int getButtonCount() {
        return 0;
    }

    protected int getCheckboxCount() {
        return 0;
    }

    /**
     * Subclasses override this together with the count hooks to supply their own screen.
     */
    protected int getLayoutId() {
        return R.layout.shared;
    }
}
