package com.galrevan.android.framework.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrevan.android.framework.activity.FMFragmentActivity;

/**
 * Title bar of an FMFragmentActivity: left button, title, right button. It carries the id
 * FMFragmentActivity.fragmentBarId, so the activity finds it once added to its view tree.
 */
public class FMFragmentBar extends LinearLayout {
    public FMButton leftButton;
    public TextView titleTextView;
    public FMButton rightButton;

    public FMFragmentBar(Context context) {
        super(context);
        setId(FMFragmentActivity.fragmentBarId);
        leftButton = new FMButton(context);
        titleTextView = new TextView(context);
        rightButton = new FMButton(context);
        addView(leftButton);
        addView(titleTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(rightButton);
    }

    public FMButton getLeftButton() {
        return leftButton;
    }

    public FMButton getRightButton() {
        return rightButton;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }
}
