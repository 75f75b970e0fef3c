/*
 * Holds an integer width and height in pixels, used for screen and design sizes; the Parcel
 * constructor reads width then height, and CREATOR builds instances from a Parcel through it.
 */
package com.galrevan.android.framework.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class FMSize {
    public int width = 0;
    public int height = 0;

    public FMSize(Parcel source) {
        width = source.readInt();
        height = source.readInt();
    }

    public FMSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static FMSize instance(int width, int height) {
        return new FMSize(width, height);
    }

    public static final Parcelable.Creator<FMSize> CREATOR = new Parcelable.Creator<FMSize>() {

        @Override
        public FMSize createFromParcel(Parcel source) {
            return new FMSize(source);
        }

        @Override
        public FMSize[] newArray(int size) {
            return new FMSize[size];
        }
    };

}
