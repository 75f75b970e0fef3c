/*
 * Lays out minute and second NumberPickers, each followed by its unit label, in one horizontal
 * row. Both pickers share one change callback that reports the current values of both, so a
 * listener always receives a whole minute-second pair.
 */
package com.tortafen.gotcha.transit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Picks a time span in minutes (0-59) and seconds (0-59), each with its unit label.
 */
public class MinSecPicker extends LinearLayout
{
	public interface OnTimeChangedListener {
		void onTimeChanged(MinSecPicker view, int minute, int second);
	}

	private final NumberPicker mMinute, mSecond;
	private final TextView mMinuteText, mSecondText;
	private OnTimeChangedListener mListener;

	public MinSecPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mMinute = addPicker(context);
		mMinuteText = new TextView(context);
		addView(mMinuteText);
		mSecond = addPicker(context);
		mSecondText = new TextView(context);
		addView(mSecondText);
	}

	private NumberPicker addPicker(Context context)
	{
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		// The same 0 to 59 range serves both minutes and seconds.
		picker.setMaxValue(59);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker p, int oldVal, int newVal) {
				// The callback reads mMinute and mSecond, which are assigned only after both
				// addPicker calls; it runs on user changes after construction, when both are set.
				if (mListener != null)
					mListener.onTimeChanged(MinSecPicker.this, mMinute.getValue(), mSecond.getValue());
			}
		});
		addView(picker);
		return picker;
	}

	public void setCurrentMinute(int minute)
	{
		// NumberPicker.setValue does not call the change listener, so setting values from code
		// reports nothing to mListener.
		mMinute.setValue(minute);
	}

	public void setCurrentSecond(int second)
	{
		mSecond.setValue(second);
	}

	public void setMinuteText(CharSequence text)
	{
		mMinuteText.setText(text);
	}

	public void setSecondText(CharSequence text)
	{
		mSecondText.setText(text);
	}

	public void setOnTimeChangedListener(OnTimeChangedListener listener)
	{
		mListener = listener;
	}
}
