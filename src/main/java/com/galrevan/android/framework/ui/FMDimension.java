package com.galrevan.android.framework.ui;

/**
 * A number with its unit, one of the TypedValue.COMPLEX_UNIT_* values.
 */
public class FMDimension {
    public float value = 0.0f;
    public int unit = 0;

    public FMDimension(float value, int unit) {
        this.value = value;
        this.unit = unit;
    }
}
