/*
 * A compound button built from an ImageView icon followed by a TextView label, both created in
 * code. The XML constructor also reads custom attributes for background, icon, text, text
 * appearance and colour, and makes the layout clickable and focusable. The layout's orientation
 * decides the margins and gravity of both children.
 */
package com.tortafen.gotcha.transit.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortafen.gotcha.transit.R;

public class MainButton extends LinearLayout {

	private static final int ICON_MARGIN = 6;

	private ImageView mIcon;
	private TextView mText;
	
	public MainButton(Context context) {
		super(context);
		
		initMainButton(context);
	}
	
	public MainButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		initMainButton(context);
		
		this.setClickable(true);
		this.setFocusable(true);

		this.setGravity(Gravity.CENTER_VERTICAL);
		
		// Reads the MainButton styleable set, which must be recycled once all values are read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MainButton);

		// background drawable
	    Drawable drawable = a.getDrawable(R.styleable.MainButton_background);
	    if (drawable != null) {
	    	this.setBackgroundDrawable(drawable);
	    }

	    // icon drawable
	    drawable = a.getDrawable(R.styleable.MainButton_src);
	    if (drawable != null) {
	    	mIcon.setImageDrawable(drawable);
	    }
	    
	    // label text
	    String text = a.getString(R.styleable.MainButton_text);
	    if (text != null) {
	    	mText.setText(text);
	    }
	    
	    // -1 marks that no text appearance was given.
	    int resid = a.getResourceId(R.styleable.MainButton_textAppearance, -1);
	    if (resid != -1) {
	    	// Applied before the colour so an explicit textColor overrides the appearance's
	    	// colour.
	    	mText.setTextAppearance(context, resid);
	    }

	    ColorStateList textColor = a.getColorStateList(R.styleable.MainButton_textColor);
	    if (textColor != null) {
		    mText.setTextColor(textColor);
	    }
	    else if (resid == -1) {
		    // Black is the default when neither a text colour nor a text appearance is set.
		    mText.setTextColor(Color.BLACK);
	    }
	    
	    a.recycle();		
	}
	
	private final void initMainButton(Context context) {
		mIcon = new ImageView(context);
		
		LayoutParams layoutParamIcon = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Six density-independent pixels converted to pixels, e.g. 9 px at density 1.5.
		int margin = (int)(ICON_MARGIN * metrics.density);
		// Orientation is already set here because the LinearLayout constructor has read it from
		// the attributes.
		if (getOrientation() == HORIZONTAL)
		{
			layoutParamIcon.setMargins(margin, 0, margin, 0);
		}
		else
		{
			layoutParamIcon.gravity = Gravity.CENTER_HORIZONTAL;
		}
		
		addView(mIcon, layoutParamIcon);
										
		mText = new TextView(context);
		
		// Weight 1 lets the label take the space left after the icon.
		LinearLayout.LayoutParams layoutParamText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
		
		if (getOrientation() == VERTICAL)
		{
			layoutParamText.gravity = Gravity.CENTER_HORIZONTAL;
			layoutParamText.setMargins(0, 0, 0, margin);
		}
		
		addView(mText, layoutParamText);		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Copies the button's current pressed state to the icon and label before each touch event
		// is handled, so their state-based drawables follow the press.
		dispatchSetPressed(isPressed());
	    return super.dispatchTouchEvent(event);
	}

	public void setDrawable(Drawable drawable)
	{
		mIcon.setImageDrawable(drawable);
	}

	public Drawable getDrawable()
	{
		return mIcon.getDrawable();
	}

	public void setText(CharSequence text)
	{
		mText.setText(text);
	}

	public CharSequence getText()
	{
		return mText.getText();
	}
	
}
