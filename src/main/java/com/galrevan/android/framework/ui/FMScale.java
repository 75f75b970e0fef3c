/*
 * Holds a pair of float scale rates, width and height, such as the screen-to-design ratio from
 * FMTool.getScaleRate; the Parcel constructor reads two ints in width-then-height order, and
 * CREATOR builds instances from a Parcel.
 */
package com.galrevan.android.framework.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class FMScale {
    public float width  = 0.0f;
    public float height = 0.0f;

    public FMScale(Parcel source) {
        width  = source.readInt();
        height = source.readInt();
    }

    public FMScale(float scaleWidth, float scaleHeight) {
        width  = scaleWidth;
        height = scaleHeight;
    }

    public static FMScale instance(float scaleWidth, float scaleHeight) {
        return new FMScale(scaleWidth, scaleHeight);
    }

    public static final Parcelable.Creator<FMScale> CREATOR = new Parcelable.Creator<FMScale>() {

        @Override
        public FMScale createFromParcel(Parcel source) {
            return new FMScale(source);
        }

        @Override
        public FMScale[] newArray(int size) {
            return new FMScale[size];
        }
    };
}
