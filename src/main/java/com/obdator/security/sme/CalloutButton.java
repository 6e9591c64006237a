/*
 * Button that reserves a strip above its body for an optional coloured badge with centred white
 * bold text. onMeasure adds half the bar height to the measured height. Drawing shifts the
 * background and the button's own content down by that amount, then paints the red or yellow badge
 * across the top when callout text is set.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

public class CalloutButton extends Button {

	public enum CalloutColor { Red, Yellow }

	private CalloutColor calloutColor;
	private String calloutText = "";
	private int calloutWidth;
	private int barHeight;
	private int totalHeight;
	
	private Drawable redDrawable;
	private Drawable yellowDrawable;
	
	@Override
	public void draw(Canvas canvas) {
		// View.draw paints the background before it calls onDraw, so shrinking the canvas to 1%
		// here makes that first background pass negligible; onDraw restores the scale and paints
		// the background itself at the shifted position.
		canvas.scale(0.01f, 0.01f);
		super.draw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int buttonTop = 0 + barHeight/2;
		// Undo the scaling applied in draw()
		canvas.scale(100f, 100f);

		Drawable background = this.getBackground();
		if(background != null) {
			background.setBounds(0, buttonTop, getWidth(), getHeight());
			background.draw(canvas);
		}

		// The measured height is reduced by the offset while super.onDraw runs, so the text is
		// laid out for the lower area, and it is restored right after.
		setMeasuredDimension(getMeasuredWidth(), totalHeight-barHeight/2+0);
		Bitmap clippedCanvas = Bitmap.createBitmap(getWidth(), getHeight()-buttonTop, Bitmap.Config.ARGB_8888);
		Canvas subCanvas = new Canvas(clippedCanvas);
		super.onDraw(subCanvas);
		setMeasuredDimension(getMeasuredWidth(), totalHeight);
		canvas.drawBitmap(clippedCanvas, 0.0f, buttonTop, null);

		if(calloutText.length() > 0) {
			// Centres the badge horizontally: a 300-pixel-wide button with a 100-pixel badge gives
			// calloutLeft 100.
			int calloutLeft = (this.getWidth()-calloutWidth)/2;
			// Any colour other than Red, including an unset null, uses the yellow badge.
			if(calloutColor == CalloutColor.Red) {
				redDrawable.setBounds(calloutLeft, 0, calloutLeft+calloutWidth, barHeight);
				redDrawable.draw(canvas);
			}
			else {
				yellowDrawable.setBounds(calloutLeft, 0, calloutLeft+calloutWidth, barHeight);
				yellowDrawable.draw(canvas);
			}

			TextPaint textPaint = new TextPaint();
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(barHeight/2);
			textPaint.setColor(android.graphics.Color.WHITE);
			canvas.drawText(this.calloutText, this.getWidth()/2, barHeight*3/4-2, textPaint);

		}		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The first measure adds half the bar height, e.g. measured 100 with barHeight 40 gives
		// 120. On later passes, if the measured height outgrows the total, the expression reduces
		// to totalHeight = measured height, e.g. a total of 120 and a measured height of 130 gives
		// 130.
		if(totalHeight==0) {
			totalHeight = getMeasuredHeight()+barHeight/2+0;
		}
		else {
			if(totalHeight<getMeasuredHeight()) {
				totalHeight += getMeasuredHeight()-(barHeight/2+0)-(totalHeight-(barHeight/2+0));
			}
		}
		setMeasuredDimension(getMeasuredWidth(), totalHeight);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setCalloutText(String text) {
		if(text == null) {
			calloutText = "";
		}
		else {
			calloutText = text;
		}
	}
	
	public void setCalloutColor(CalloutColor color) {
		this.calloutColor = color;
	}
	
	public CalloutButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		redDrawable = context.getResources().getDrawable(R.drawable.callout_badge);
		yellowDrawable = context.getResources().getDrawable(R.drawable.callout_badge_yellow);
	}
}
