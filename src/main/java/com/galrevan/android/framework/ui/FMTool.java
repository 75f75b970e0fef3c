/*
 * Static helpers for the scaling layout: converting between dp and pixels, getting the screen size
 * in pixels, computing screen-to-design scale rates, climbing the view tree for a size without a
 * measure-spec bit, and parsing dimension strings such as "12.5dp" into pixels. No helper keeps
 * state, and screen sizes come from the display metrics current at the call.
 */
package com.galrevan.android.framework.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FMTool {
    /**
     * The result is truncated: 10dp at density 2.75 is 27.5 and becomes 27.
     */
    public static int dp2px(Context mContext, int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                mContext.getResources().getDisplayMetrics());
    }
    /**
     * Divides by density and rounds up: 28 at density 2.75 gives 11.
     */
    public static int px2dp(Context mContext, int pxValue) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) Math.ceil((double) pxValue / scale);
    }

    public static FMSize getDisplayScreenSize(Context mContext) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        int displayScreenWidth = metrics.widthPixels;
        int displayScreenHeight = metrics.heightPixels;

        return FMSize.instance(displayScreenWidth, displayScreenHeight);
    }

    public static FMScale getScaleRate(Context mContext, FMSize designSize) {
        FMSize displaySize = getDisplayScreenSize(mContext);

        // Each rate is screen pixels over design pixels, for example 1080 / 720 = 1.5; a design
        // size of 0 or less gives 1, so that axis is left unscaled.
        float scaleWidth = designSize.width > 0 ? displaySize.width / (float) designSize.width : 1;
        float scaleHeight = designSize.height > 0 ? displaySize.height / (float) designSize.height : 1;

        return FMScale.instance(scaleWidth, scaleHeight);
    }

    /**
     * Climbs while the parent's width still carries the MeasureSpec.EXACTLY bit and returns the
     * first plain width; a view with no parent returns its own width. The parent is cast to
     * ViewGroup.
     */
    public static int findParentViewWidth(View mView) {
        ViewGroup parentLayout = (ViewGroup) mView.getParent();

        if (null == parentLayout) {
            return mView.getWidth();
        }

        if (parentLayout.getWidth() > View.MeasureSpec.EXACTLY) {
            return findParentViewWidth(parentLayout);
        }
        else {
            return parentLayout.getWidth();
        }
    }

    public static int findParentViewHeight(View mView) {
        ViewGroup parentLayout = (ViewGroup) mView.getParent();

        if (null == parentLayout) {
            return mView.getHeight();
        }

        if (parentLayout.getHeight() > View.MeasureSpec.EXACTLY) {
            return findParentViewHeight(parentLayout);
        }
        else {
            return parentLayout.getHeight();
        }
    }

    /**
     * Unit suffixes are matched after lowercasing, so "12DP" works; dp and dip are the same unit.
     */
    public static final Map<String, Integer> DimensionConstantLookup =  Collections.unmodifiableMap(new HashMap<String, Integer>() {

        private static final long serialVersionUID = 1L;

        {
            put("px", TypedValue.COMPLEX_UNIT_PX);
            put("dip", TypedValue.COMPLEX_UNIT_DIP);
            put("dp", TypedValue.COMPLEX_UNIT_DIP);
            put("sp", TypedValue.COMPLEX_UNIT_SP);
            put("pt", TypedValue.COMPLEX_UNIT_PT);
            put("in", TypedValue.COMPLEX_UNIT_IN);
            put("mm", TypedValue.COMPLEX_UNIT_MM);
        }

    });

    /**
     * Unsigned digits with optional dot-digit groups, then a letter unit, with spaces allowed
     * around each part.
     */
    public static final Pattern DimensionPattern = Pattern.compile("^\\s*(\\d+(\\.\\d+)*)\\s*([a-zA-Z]+)\\s*$");

    public static FMDimension stringToDimension(String dimension) {
        Matcher matcher;
        float value = 0.0f;
        int unit = TypedValue.COMPLEX_UNIT_DIP;

        // Input that does not match, or that names an unknown unit, throws NumberFormatException;
        // otherwise the initial DIP unit is always replaced by the looked-up one.
        if ((matcher = DimensionPattern.matcher(dimension)).matches()) {
            value = Float.valueOf(matcher.group(1));

            Integer lookupUnit;
            if ((lookupUnit = DimensionConstantLookup.get(matcher.group(3).toLowerCase())) != null) {
                unit = lookupUnit.intValue();
            } else {
                throw new NumberFormatException();
            }
        } else {
            throw new NumberFormatException();
        }

        return new FMDimension(value, unit);
    }

    public static int stringToPixel(String dimension, DisplayMetrics metrics) {
        FMDimension dim = stringToDimension(dimension);

        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10dp at
        // density 2.75 is 27.5 and gives 28.
        int ret = (int) (TypedValue.applyDimension(dim.unit, dim.value, metrics) + 0.5f);

        // A nonzero size that rounds to 0 becomes 1 pixel, so "0.1px" gives 1; only a zero value
        // gives 0.
        if (0 != ret) {
            return ret;
        }
        else {
            if (0.0f == dim.value) {
                return 0;
            }
            else if (0.0f < dim.value) {
                return 1;
            }
            else {
                return -1;
            }
        }
    }
}
