package com.galrevan.android.framework.ui;

import android.content.Context;
import android.widget.Button;

/**
 * A button of the FMFragmentBar.
 */
public class FMButton extends Button {
    public FMButton(Context context) {
        super(context);
    }
}
