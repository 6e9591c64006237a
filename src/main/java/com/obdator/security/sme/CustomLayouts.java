/*
 * Groups reusable Android view bands, each a custom layout that inflates its own XML into itself
 * and then offers setters that fill in text, images, visibility and click listeners on the
 * inflated children. Most setters look children up by id on every call; ThreatListItem instead
 * finds its children once in its constructor and keeps them in fields. Several bands have a
 * resource-id variant that resolves strings through the stored Context and delegates to the string
 * variant. AntivirusBand and ButtonBar drive CalloutBadge instances, passing a CalloutButton color
 * that picks the badge image. In several setters a null string leaves the current text in place,
 * while in others a null listener hides or disables the matching control.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.DefinitionMetadata;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemFile;

public class CustomLayouts {
	public static class BodyBackgroundBand extends RelativeLayout {
		/**
		 * The (Context, AttributeSet) constructor is the one LayoutInflater calls when the view
		 * appears in XML; inflating with attachToRoot true makes the layout's children part of
		 * this view, so findViewById on this finds them.
		 */
		public BodyBackgroundBand(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_body_background, this, true);
		}
	}

	/**
	 * Main label with a safe text, an unsafe text, a callout badge and a fix button; the setLabels
	 * methods fill the texts and setUnsafeState switches which of them shows.
	 */
	public static class AntivirusBand  extends LinearLayout {
		/**
		 * Kept so that string resource ids can be resolved after construction.
		 */
		private Context context = null;
		
		public AntivirusBand(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_antivirus, this, true);
		}
		
		public void setLabelsFromResources(int mainLabelId, int safeLabelId, int unsafeLabelId, OnClickListener buttonCallback) {
			// Each id must be a valid string resource, since getString throws for an unknown id.
			setLabelsAndFix(context.getString(mainLabelId), context.getString(safeLabelId), context.getString(unsafeLabelId), buttonCallback);
		}

		public void setLabels(String mainLabel, String safeLabel) {
			// Passes an empty unsafe text and a null callback, so the fix button ends up with no
			// listener and not clickable.
			setLabelsAndFix(mainLabel, safeLabel, "", null);
		}
		
		public void setLabelsAndFix(String mainLabel, String safeLabel, String unsafeLabel, OnClickListener fixButtonCallback) {
			((TextView)findViewById(R.id.mainLabel)).setText(mainLabel);
			((TextView)findViewById(R.id.safeText)).setText(safeLabel);
			((TextView)findViewById(R.id.unsafeText)).setText(unsafeLabel);

			Button fixButton = (Button) findViewById(R.id.fixButton);
			fixButton.setOnClickListener(fixButtonCallback);
			// A null callback both clears the listener and marks the button non-clickable, so taps
			// do nothing.
			fixButton.setClickable(fixButtonCallback != null);
		}
		
		/**
		 * The color is applied to the badge only in the unsafe branch, so a hidden badge keeps
		 * whatever color it had last.
		 */
		public void setUnsafeState(boolean unsafe, CalloutButton.CalloutColor color) {
			Button fixButton = (Button) findViewById(R.id.fixButton);
			ViewGroup.LayoutParams layoutParams = fixButton.getLayoutParams();
			
			if (unsafe) {
				findViewById(R.id.safeText).setVisibility(View.GONE);
				findViewById(R.id.unsafeText).setVisibility(View.VISIBLE);
				findViewById(R.id.unsafeCallout).setVisibility(View.VISIBLE);
				((CalloutBadge)findViewById(R.id.unsafeCallout)).setColor(color);

				// LayoutParams widths are in pixels, so this is a fixed 50px slot whatever the
				// screen density.
				layoutParams.width = 50;
				fixButton.setLayoutParams(layoutParams);
				fixButton.setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.safeText).setVisibility(View.VISIBLE);
				findViewById(R.id.unsafeText).setVisibility(View.GONE);
				findViewById(R.id.unsafeCallout).setVisibility(View.GONE);
				
				// INVISIBLE still occupies its layout slot, so the width is cut to 1px to give
				// nearly all of that space back.
				layoutParams.width = 1;
				fixButton.setLayoutParams(layoutParams);
				fixButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Small badge with a text and a colored background image, used on the antivirus band and on
	 * each button bar slot.
	 */
	public static class CalloutBadge  extends RelativeLayout {
		private Context context = null;

		public CalloutBadge(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_callout_badge, this, true);
		}
		
		public void setText(int resource) {
			setText(context.getString(resource));
		}
		
		public void setText(String text) {
			((TextView)findViewById(R.id.cbadgeText)).setText(text);
		}
		
		public void setColor(CalloutButton.CalloutColor color) {
			// Switching on a null color throws NullPointerException; a value other than Yellow or
			// Red leaves the current image.
			switch (color) {
			case Yellow:
				((ImageView)findViewById(R.id.cbadgeImage)).setImageResource(R.drawable.callout_badge_yellow);
				break;
			case Red:
				((ImageView)findViewById(R.id.cbadgeImage)).setImageResource(R.drawable.callout_badge);
				break;
			}
		}
	}
	
	/**
	 * Up to four buttons numbered 1 to 4, each in its own weighted container with its own callout
	 * badge; every method here ignores numbers outside 1..4.
	 */
	public static class ButtonBar  extends LinearLayout {
		private Context context = null;

		public ButtonBar(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_button_bar, this, true);
		}

		public void setButtonEnabled(int button, boolean enabled) {
			int buttonId;
			switch (button) {
			case 1:
				buttonId = R.id.buttonBarButton1;
				break;
			case 2:
				buttonId = R.id.buttonBarButton2;
				break;
			case 3:
				buttonId = R.id.buttonBarButton3;
				break;
			case 4:
				buttonId = R.id.buttonBarButton4;
				break;
			default:
				return;
			}
		
			Button buttonBarButton = (Button) findViewById(buttonId);
			buttonBarButton.setEnabled(enabled);
			// Enabled buttons get black text; disabled ones get gray text and an emptied badge,
			// which setCallout hides because its text is empty.
			if (enabled) {
				buttonBarButton.setTextColor(Color.BLACK);
			} else {
				// Remove the callout text
				setCallout(button, "", CalloutButton.CalloutColor.Yellow);
				buttonBarButton.setTextColor(Color.GRAY);
			}
		}

		public Button setButton(int button, int resource, OnClickListener buttonCallback) {
			// Resource 0 maps to an empty name, which makes configureButton hide this slot.
			String buttonName = (resource == 0 ? "" : context.getString(resource));
			return configureButton(button, buttonName, buttonCallback);
		}
		
		/**
		 * Returns the slot's Button even when the slot was hidden, or null for a number outside
		 * 1..4.
		 */
		public Button configureButton(int buttonNumber, String buttonName, OnClickListener buttonCallback) {
			int buttonId;
			int buttonContainerId;
			switch (buttonNumber) {
			case 1:
				buttonId = R.id.buttonBarButton1;
				buttonContainerId = R.id.buttonBarContainer1;
				break;
			case 2:
				buttonId = R.id.buttonBarButton2;
				buttonContainerId = R.id.buttonBarContainer2;
				break;
			case 3:
				buttonId = R.id.buttonBarButton3;
				buttonContainerId = R.id.buttonBarContainer3;
				break;
			case 4:
				buttonId = R.id.buttonBarButton4;
				buttonContainerId = R.id.buttonBarContainer4;
				break;
			default:
				return null;
			}
			
			Button button = (Button) findViewById(buttonId);
			View buttonContainer = findViewById(buttonContainerId);
			
			// A null or empty name hides the slot; otherwise text and listener are set and the
			// container is shown with a layout weight.
			if (buttonName != null && !buttonName.equals("")) {
				// Set the button with the correct attributes
				button.setText(buttonName);
				button.setOnClickListener(buttonCallback);
				button.setClickable(buttonCallback != null);
				
				// Grow the container to fill at least part of the band
				buttonContainer.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams layoutParams
					= (LinearLayout.LayoutParams) buttonContainer.getLayoutParams();
				
				// The fourth button gets a smaller share of the band
				if (buttonId == R.id.buttonBarButton4) {
					// Weights split the bar's spare width: with all four slots shown the total is
					// 3.75, so slots 1 to 3 each get 1/3.75 (about 27%) and slot 4 gets 0.75/3.75
					// (20%).
					layoutParams.weight = 3f / 4f;
				} else {
					layoutParams.weight = 1;
				}
				buttonContainer.setLayoutParams(layoutParams);
			} else {
				// Shrink the container down so no button spacing is used
				buttonContainer.setVisibility(View.GONE);
				LinearLayout.LayoutParams layoutParams 
					= (LinearLayout.LayoutParams) buttonContainer.getLayoutParams();
				// Weight 0 together with GONE keeps the slot from taking any share, so the visible
				// slots split the bar among themselves.
				layoutParams.weight = 0;
				buttonContainer.setLayoutParams(layoutParams);
			}
			
			return button;
		}
		
		/**
		 * text must not be null, since it is compared with equals; empty text hides the badge, any
		 * other text shows it in the given color.
		 */
		public void setCallout(int button, String text, CalloutButton.CalloutColor color) {
			int calloutId;
			switch (button) {
			case 1:
				calloutId = R.id.buttonBarCallout1;
				break;
			case 2:
				calloutId = R.id.buttonBarCallout2;
				break;
			case 3:
				calloutId = R.id.buttonBarCallout3;
				break;
			case 4:
				calloutId = R.id.buttonBarCallout4;
				break;
			default:
				return;
			}
			
			CalloutBadge callout = (CalloutBadge) findViewById(calloutId);
			callout.setText(text);
			callout.setColor(color);

			if (text.equals("")) {
				callout.setVisibility(View.GONE);
			} else {
				callout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Title, detail and a toggle button whose click listener the caller supplies.
	 */
	public static class ToggleBox extends LinearLayout {
		private Context context = null;

		public ToggleBox(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_toggle_box, this, true);
		}

		/**
		 * A null title or detail keeps the current text; the listener is always replaced, so null
		 * removes the earlier one.
		 */
		public void setContent(String title, String detail, OnClickListener buttonCallback) {
			if (title != null) {
				((TextView)findViewById(R.id.tbTitle)).setText(title);
			}
			
			if (detail != null) {
				((TextView)findViewById(R.id.tbDetail)).setText(detail);
			}
			
			findViewById(R.id.tbToggleButton).setOnClickListener(buttonCallback);
		}
		
		public void setContentFromResources(int titleId, int detailId, OnClickListener buttonCallback) {
			setContent(context.getString(titleId), context.getString(detailId), buttonCallback);
		}
	}
	
	public static class RemediationBox extends LinearLayout {
		private Context context = null;

		public RemediationBox(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_remediation_box, this, true);
		}
		
		/**
		 * icon is a drawable resource id; the action button always takes actionCallback, while the
		 * ignore button is hidden when ignoreCallback is null and shown otherwise.
		 */
		public void setContent(int icon, String title, String detail, OnClickListener actionCallback, OnClickListener ignoreCallback) {
			((ImageView)findViewById(R.id.rbStatusIcon)).setImageResource(icon);
			((TextView)findViewById(R.id.rbTitle)).setText(title);
			((TextView)findViewById(R.id.rbDetail)).setText(detail);

			findViewById(R.id.rbActionButton).setOnClickListener(actionCallback);
			findViewById(R.id.rbIgnoreButton).setOnClickListener(ignoreCallback);
			findViewById(R.id.rbIgnoreButton).setVisibility(ignoreCallback == null ? View.GONE : View.VISIBLE);
		}
		
		public void setContentFromResources(int icon, int titleId, int detailId, OnClickListener actionCallback, OnClickListener ignoreCallback) {
			setContent(icon, context.getString(titleId), context.getString(detailId), actionCallback, ignoreCallback);
		}
	}
	
	/**
	 * Detail card with app name, threat name, category and description lines;
	 * ExecutionShieldAlertActivity fills it through setDetails.
	 */
	public static class ThreatDetailsBox extends LinearLayout {
		public ThreatDetailsBox(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_expandable_box, this, true);
		}
		
		/**
		 * Each null argument leaves that line as it was; the callback goes on the whole container
		 * rather than on one control.
		 */
		public void setDetails(String appName, String threatName, String threatCategory, String threatDetail, View.OnClickListener callback) {
			if (appName != null) {
				((TextView)findViewById(R.id.exAppName)).setText(appName);
			}
			if (threatName != null) {
				((TextView)findViewById(R.id.exThreatName)).setText(threatName);
			}
			if (threatCategory != null) {
				((TextView)findViewById(R.id.exCategory)).setText(threatCategory);
			}
			if (threatDetail != null) {
				((TextView)findViewById(R.id.exDetails)).setText(threatDetail);
			}
			
			findViewById(R.id.exContainer).setOnClickListener(callback);
		}
	}
	
	public static class ArrowBox extends LinearLayout {
		private Context context = null;
		
		public ArrowBox(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_arrow_box, this, true);
		}
		
		public void setContent(String title, String detail, OnClickListener callback) {
			if (title != null) {
				((TextView)findViewById(R.id.abTitle)).setText(title);
			}
			if (detail != null) {
				((TextView)findViewById(R.id.abDetail)).setText(detail);
			}
			
			// The same listener goes on the arrow and on the surrounding container, so a tap on
			// either runs it.
			findViewById(R.id.abArrow).setOnClickListener(callback);
			findViewById(R.id.abContainer).setOnClickListener(callback);
		}
		
		public void setContentFromResources(int titleId, int detailId, OnClickListener callback) {
			setContent(context.getString(titleId), context.getString(detailId), callback);
		}
	}
	
	public static class StatusBand  extends LinearLayout {
		private Context context = null;
		
		public StatusBand(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_status, this, true);
		}
		
		/**
		 * title and buttonText are string resource ids and text is a plain string; a title of 0 or
		 * a null text hides that view, and a null callback hides the button, leaving buttonText
		 * unused.
		 */
		public void setStatus(int icon, int title, String text, int buttonText, OnClickListener callback) {
			((ImageView)findViewById(R.id.sbStatusIcon)).setImageResource(icon);
			
			if (title != 0) {
				((TextView)findViewById(R.id.sbStatusTitle)).setText(title);
			} else {
				((TextView)findViewById(R.id.sbStatusTitle)).setVisibility(View.GONE);
			}
			
			if (text != null) {
				((TextView)findViewById(R.id.sbStatusText)).setText(text);
			} else {
				((TextView)findViewById(R.id.sbStatusText)).setVisibility(View.GONE);
			}
			
			if (callback != null) {
				Button statusButton = (Button) findViewById(R.id.sbStatusButton);
				
				statusButton.setVisibility(View.VISIBLE);
				statusButton.setText(buttonText);
				statusButton.setOnClickListener(callback);
			} else {
				Button statusButton = (Button) findViewById(R.id.sbStatusButton);
				
				statusButton.setVisibility(View.GONE);
			}
		}
		
		public void setStatusFromResource(int icon, int title, int textResource) {
			// Passes no callback, so the button is hidden and the 0 button text is never read.
			setStatus(icon, title, context.getString(textResource), 0, null);
		}
		
		public void setStatusText(int icon, int title, String text) {
			setStatus(icon, title, text, 0, null);
		}
		
		public void setStatusFromResources(int icon, int title, int textResource, int buttonResource, OnClickListener callback) {
			setStatus(icon, title, context.getString(textResource), buttonResource, callback);
		}
	}
	
	public static class BreadCrumbs  extends LinearLayout {
		private Context context = null;
		
		public BreadCrumbs(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_bread_crumbs, this, true);
		}
		
		/**
		 * buttonArrow is a drawable resource id drawn at the left of the finish button, 0 for
		 * none; the null check covers a layout with no view of id more, and a null moreAction
		 * hides it.
		 */
		private void setNavigation(String text, int buttonArrow, OnClickListener button, View.OnClickListener moreAction) {
			Button finishButton = (Button) findViewById(R.id.bcFinishButton);
			finishButton.setCompoundDrawablesWithIntrinsicBounds(buttonArrow, 0, 0, 0);
			finishButton.setOnClickListener(button);
			
			if (text != null) {
				((Button)findViewById(R.id.bcTitle)).setText(text);
			}
			
			View moreButton = findViewById(R.id.more);
			if (moreButton != null) {
				if (moreAction == null) {
					moreButton.setVisibility(View.GONE);
				} else {
					moreButton.setOnClickListener(moreAction);
					moreButton.setVisibility(View.VISIBLE);
				}
			}
		}
		
		public void setNavigationFromResources(int titleResource, int buttonArrow, OnClickListener button) {
			// Passes no more action, which hides the more button.
			setNavigation(context.getString(titleResource), buttonArrow, button, null);
		}
		
		public void setNavigationFromResources(int titleResource, int buttonArrow, OnClickListener button, OnClickListener moreAction) {
			setNavigation(context.getString(titleResource), buttonArrow, button, moreAction);
		}
	}
	
	/**
	 * Row for a list of detections, built in code from a Context alone; the children it needs are
	 * found once and kept in fields.
	 */
	public static class ThreatListItem extends TableLayout {
		private TableLayout itemLayout;
		private ImageView rowImage;
		private TextView topLabel, bottomLabel;
		private Button arrowButton;
		private ImageView rowImageOverlay;
		
		public ThreatListItem(Context context) {
			super(context);
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.threat_listview_item, this, true);
			
			itemLayout = (TableLayout) findViewById(R.id.threatItemLayout);
			rowImage = (ImageView) findViewById(R.id.threatRowImage);
			topLabel = (TextView) findViewById(R.id.threatTopLabel);
			bottomLabel = (TextView) findViewById(R.id.threatBottomLabel);
			arrowButton = (Button) findViewById(R.id.threatArrowButton);
			rowImageOverlay = (ImageView) findViewById(R.id.threatRowImageOverlay);
			
			// The inner row layout starts non-clickable until setClickable(Boolean) changes it.
			itemLayout.setClickable(false);
		}
		
		/**
		 * Applies to the inner item layout, not this view; only a Boolean reference argument picks
		 * this overload, because a primitive boolean resolves to View.setClickable(boolean).
		 */
		public void setClickable(Boolean value) {
			if (itemLayout != null) {
				itemLayout.setClickable(value);
			}
		}
		
		public void setItem(Drawable icon, String topText, String bottomText, Object obj) {
			// obj must be a non-null MalwareFoundItem, as it is cast and asked for metadata
			// without a check; it is also stored as the arrow button's tag, where a click handler
			// can read it with getTag.
			arrowButton.setTag(obj);
			
			// Determine the threat category of the incoming item
			DefinitionMetadata metadata = ((MalwareFoundItem)obj).getDefMetadata(getContext());
			DefinitionCategoryEnum category = DefinitionCategoryEnum.Unclassified;
			// Missing metadata counts as Unclassified, which takes the red images below.
			if (metadata != null) category = metadata.getCategory();
			
			// A supplied icon gets a small status overlay; with no icon a MalwareFoundItemFile
			// gets a colored file image and anything else the plain file image. PUA and PUAAdSDK
			// give yellow, every other category red; for example no icon, a file item and PUA give
			// statusyellow_file.
			if (icon != null) {
				rowImage.setImageDrawable(icon);
				rowImage.setVisibility(View.VISIBLE);
				rowImageOverlay.setVisibility(View.VISIBLE);
				
				if (category == DefinitionCategoryEnum.PUA || category == DefinitionCategoryEnum.PUAAdSDK) {
					rowImageOverlay.setImageResource(R.drawable.statusyellow_sm);
				} else {
					rowImageOverlay.setImageResource(R.drawable.statusred_sm);
				}
			} else if (obj instanceof MalwareFoundItemFile) {
				// Override the normal file image with the red or yellow variant (depending on category)
				if (category == DefinitionCategoryEnum.PUA || 
					category == DefinitionCategoryEnum.PUAAdSDK) {
					rowImage.setImageResource(R.drawable.statusyellow_file);
				} else {
					rowImage.setImageResource(R.drawable.statusred_file);
				}
			} else {
				rowImage.setImageResource(R.drawable.file);
			}
			
			topLabel.setText(topText);
			// A null bottom text hides the second line and sets the top line to 14dp in the
			// default typeface.
			if (bottomText != null) {
				bottomLabel.setText(bottomText);
			} else {
				bottomLabel.setVisibility(View.GONE);
				topLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				topLabel.setTypeface(Typeface.DEFAULT);
			}
		}
	}
}
