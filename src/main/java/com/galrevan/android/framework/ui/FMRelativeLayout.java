/*
 * Lays out children that are sized for a design canvas, scaled to the screen: the scale rate is
 * screen pixels divided by the design width and height read from the configuration, so a 720px
 * design on a 1080px-wide screen gives 1.5. onMeasure multiplies each child's fixed layout size by
 * that rate, scales TextView text once, and computes this layout's own size. onLayout then places
 * the children itself from scaled margins and the ALIGN_PARENT_BOTTOM, ALIGN_PARENT_RIGHT and
 * CENTER_VERTICAL rules, instead of using RelativeLayout's placement. The background is removed at
 * construction and put back by the first scaled measure.
 */
package com.galrevan.android.framework.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrevan.android.framework.Configure;

public class FMRelativeLayout extends RelativeLayout {
    /**
     * Design canvas size in pixels, from the ui.design.width and ui.design.height configuration
     * values.
     */
    public int designWidth  = 0;
    public int designHeight = 0;

    /**
     * Own size as given at construction: a pixel size, or a negative LayoutParams constant when
     * read from XML; only a positive value is scaled in onMeasure.
     */
    public int layoutWidth      = 0;

    public int layoutHeight     = 0;

    /**
     * Set after the first scaled measure so that TextView text sizes are multiplied only once;
     * text in views measured later keeps its size.
     */
    public boolean isAdjustment = false;

    /**
     * Background held aside while the view starts without one; onMeasure sets it back.
     */
    public Drawable background = null;

    public FMRelativeLayout(Context context) {
        super(context);

        initXMLAttributes();
    }

    public FMRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initXMLAttributes(attrs);
    }

    public FMRelativeLayout(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);

        initXMLAttributes(attrs);
    }

    /**
     * Used without XML attributes: the own size is the whole screen. stringToPixel throws
     * NumberFormatException unless each configuration value is a number with a known unit, such as
     * "720px" or "360dp", and a dp value becomes pixels at this screen's density.
     */
    private void initXMLAttributes() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int displayScreenWidth = metrics.widthPixels;
        int displayScreenHeight = metrics.heightPixels;

        // Screen sizes are already pixels.
        layoutWidth  = displayScreenWidth;
        layoutHeight = displayScreenHeight;

        designWidth  = FMTool.stringToPixel(Configure.instance().getString("ui.design.width"), metrics);
        designHeight = FMTool.stringToPixel(Configure.instance().getString("ui.design.height"), metrics);

        background = getBackground();

        this.setBackgroundDrawable(null);
    }

    private void initXMLAttributes(AttributeSet attrs) {
        int[] layoutAttrs = new int[] {
            android.R.attr.layout_width,
            android.R.attr.layout_height,
        };

        // getLayoutDimension returns a fixed size in pixels, or MATCH_PARENT or WRAP_CONTENT as
        // their negative constants; a missing attribute reads as MATCH_PARENT.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, layoutAttrs);

        layoutWidth  = typedArray.getLayoutDimension(0, LayoutParams.MATCH_PARENT);
        layoutHeight = typedArray.getLayoutDimension(1, LayoutParams.MATCH_PARENT);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        designWidth  = FMTool.stringToPixel(Configure.instance().getString("ui.design.width"), metrics);
        designHeight = FMTool.stringToPixel(Configure.instance().getString("ui.design.height"), metrics);

        typedArray.recycle();

        background = getBackground();

        this.setBackgroundDrawable(null);
    }


    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = this.getChildCount();

        // The rate is recomputed from the current screen size on each layout pass.
        FMScale scaleRate = FMTool.getScaleRate(getContext(), FMSize.instance(designWidth, designHeight));

        if (0 != scaleRate.width && 0 != scaleRate.height) {
            for (int i = 0; i < childCount; i++) {
                View mView = getChildAt(i);

                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) mView.getLayoutParams();

                // Margins are taken as design pixels and scaled; the raw margins still decide
                // which branch below applies.
                int marginTop    = (int) (relativeLayoutParams.topMargin * scaleRate.height);
                int marginLeft   = (int) (relativeLayoutParams.leftMargin * scaleRate.width);
                int marginRight  = (int) (relativeLayoutParams.rightMargin * scaleRate.width);
                int marginBottom = (int) (relativeLayoutParams.bottomMargin * scaleRate.height);

                int measuredViewHeight = mView.getMeasuredHeight();
                int measuredViewWidth  = mView.getMeasuredWidth();

                // A size above MeasureSpec.EXACTLY still carries a measure-spec mode, so the
                // parent's size is used instead.
                int parentWidth  = (getWidth() > MeasureSpec.EXACTLY) ? ((ViewGroup) getParent()).getWidth() : getWidth();
                int parentHeight = (getHeight() > MeasureSpec.EXACTLY) ? ((ViewGroup) getParent()).getHeight() : getHeight();

                // -1 marks a coordinate that is not yet resolved
                int left   = -1;
                int top    = -1;
                int right  = -1;
                int bottom = -1;

                int[] rules = relativeLayoutParams.getRules();

                // Bottom alignment uses the nearest ancestor height that has no measure-spec mode
                // bit, which is normally this layout's own height.
                if (RelativeLayout.TRUE == rules[RelativeLayout.ALIGN_PARENT_BOTTOM]) {
                    top    = FMTool.findParentViewHeight(mView) - measuredViewHeight;
                    bottom = top + measuredViewHeight;
                }

                if (RelativeLayout.TRUE == rules[RelativeLayout.ALIGN_PARENT_RIGHT]) {
                    left  = FMTool.findParentViewWidth(mView) - measuredViewWidth;
                    right = parentWidth;
                }

                // Margins set on any side switch to margin-based placement; without margins, only
                // the parent alignment above and the fallbacks below apply.
                if ((0 != relativeLayoutParams.leftMargin) || (0 != relativeLayoutParams.topMargin)
                    || (0 != relativeLayoutParams.rightMargin) || (0 != relativeLayoutParams.bottomMargin)) {

                    // Horizontal placement takes the first match: left margin, right margin, right
                    // alignment, else the left edge. With parentWidth 1080, a measured width of
                    // 200 and a right margin of 20 at rate 1.5, left is 1080 - 200 - 30 = 850 and
                    // right is 1050.
                    if (0 < relativeLayoutParams.leftMargin) {
                        left = marginLeft;
                        right = marginLeft + measuredViewWidth;
                    }
                    else if (0 < relativeLayoutParams.rightMargin) {
                        left = (parentWidth - measuredViewWidth) - marginRight;
                        right = parentWidth - marginRight;
                    }
                    else if (RelativeLayout.TRUE == rules[RelativeLayout.ALIGN_PARENT_RIGHT]) {
                        left = parentWidth - measuredViewWidth;
                        right = parentWidth;
                    }
                    else {
                        // left stays unresolved here and is set after this block.
                        right = measuredViewWidth;
                    }

                    // Centering happens before the top margin, so a top margin offsets the child
                    // from the centered position.
                    if (RelativeLayout.TRUE == rules[RelativeLayout.CENTER_VERTICAL]) {
                        top = (parentHeight - measuredViewHeight) / 2;
                    }

                    if (0 < relativeLayoutParams.topMargin) {
                        // Math.max keeps an unresolved -1 from being added to the margin.
                        top    = marginTop + Math.max(top, 0);
                    }

                    bottom = top + measuredViewHeight;

                    // A bottom margin moves only a bottom-aligned child, shifting it up by the
                    // scaled margin.
                    if (0 < relativeLayoutParams.bottomMargin && RelativeLayout.TRUE == rules[RelativeLayout.ALIGN_PARENT_BOTTOM]) {
                        top = top - marginBottom;
                        bottom = bottom - marginBottom;
                    }

                    // Start points at or past the screen edge are pulled back to 0.
                    if (left >= FMTool.getDisplayScreenSize(getContext()).width) {
                        left = 0;
                    }

                    if (top >= FMTool.getDisplayScreenSize(getContext()).height) {
                        top = 0;
                    }

                    // An end point carrying the MeasureSpec.EXACTLY bit is replaced by the
                    // ancestor's size.
                    if (right >= MeasureSpec.EXACTLY) {
                        right = FMTool.findParentViewWidth(mView);
                    }

                    if (bottom >= MeasureSpec.EXACTLY) {
                        bottom = ((ViewGroup) getParent()).getHeight();
                    }
                }

                // Unresolved starts fall back to 0 for MATCH_PARENT, and otherwise to the raw,
                // unscaled margin.
                if (top < 0) {
                    if (LayoutParams.MATCH_PARENT == relativeLayoutParams.height) {
                        top = 0;
                    }
                    else {
                        top = relativeLayoutParams.topMargin;
                    }
                }

                if (left < 0) {
                    if (LayoutParams.MATCH_PARENT == relativeLayoutParams.width) {
                        left = 0;
                    }
                    else {
                        left = relativeLayoutParams.leftMargin;
                    }
                }

                // An unresolved end becomes the measured size itself, not start plus size.
                right  = right < 0 ? mView.getMeasuredWidth() : right;
                bottom = bottom < 0 ? mView.getMeasuredHeight() : bottom;

                mView.layout(left, top, right, bottom);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Any mode other than EXACTLY, AT_MOST as well as UNSPECIFIED, counts as unspecified here.
        boolean widthUnspecified  = widthMode != MeasureSpec.EXACTLY;
        boolean heightUnspecified = heightMode != MeasureSpec.EXACTLY;

        FMScale scaleRate = FMTool.getScaleRate(getContext(), FMSize.instance(designWidth, designHeight));

        if (0 != scaleRate.width && 0 != scaleRate.height) {
            int widthMeasureSize = 0;
            int heightMeasureSize = 0;

            for (int i = 0; i < getChildCount(); i++) {
                View mView = getChildAt(i);

                if (View.GONE == mView.getVisibility()) {
                    continue;
                }

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mView.getLayoutParams();

                int width = layoutParams.width;
                int height = layoutParams.height;

                // Fixed sizes are scaled, and MATCH_PARENT and WRAP_CONTENT take the size offered
                // to this layout. A nested FMRelativeLayout keeps its raw values because its own
                // onMeasure scales its size.
                if (!(mView instanceof FMRelativeLayout)) {
                    width = width > 0 ? (int) (width * scaleRate.width) : widthSize;
                    height = layoutParams.height > 0 ? (int) (layoutParams.height * scaleRate.height) : heightSize;
                }

                if (!isAdjustment) {
                    // Text is scaled by the smaller rate to keep its shape: 20px with rates 1.5
                    // and 1.2 becomes 24px.
                    if (mView instanceof TextView) {
                        TextView textView = (TextView) mView;
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize()
                            * Math.min(scaleRate.width, scaleRate.height));
                    }
                }

                int heightSpec = MeasureSpec.EXACTLY;
                int widthSpec  = MeasureSpec.EXACTLY;

                // WRAP_CONTENT measures up to the offered size; every other value, MATCH_PARENT
                // included, is measured exactly.
                if (LayoutParams.WRAP_CONTENT == layoutParams.width) {
                    widthSpec = MeasureSpec.AT_MOST;
                }

                if (LayoutParams.WRAP_CONTENT == layoutParams.height) {
                    heightSpec = MeasureSpec.AT_MOST;
                }

                // With no positive limit, the spec becomes size 0 in mode 0, which is
                // MeasureSpec.UNSPECIFIED, so the child picks its own size.
                if (MeasureSpec.AT_MOST == heightSpec) {
                    if (0 >= height) {
                        heightSpec = height = 0;
                    }
                }

                if (MeasureSpec.AT_MOST == widthSpec) {
                    if (0 >= width) {
                        widthSpec = width = 0;
                    }
                }

                width = MeasureSpec.makeMeasureSpec(width, widthSpec);
                height = MeasureSpec.makeMeasureSpec(height, heightSpec);

                mView.measure(width, height);

                // Widths and heights with their scaled margins are collected for WRAP_CONTENT.
                int measuredViewWidth = (int) (layoutParams.leftMargin * scaleRate.width) + mView.getMeasuredWidth();
                measuredViewWidth += (int) (layoutParams.rightMargin * scaleRate.width);
                widthMeasureSize = Math.max(widthMeasureSize, measuredViewWidth);

                int measuredViewHeight = (int) (layoutParams.topMargin * scaleRate.height) + mView.getMeasuredHeight();
                measuredViewHeight += (int) (layoutParams.bottomMargin * scaleRate.height);

                heightMeasureSize = Math.max(heightMeasureSize, measuredViewHeight);
            }

            // The content size is used only when the offered height is not exact; resolveSize then
            // keeps it within an AT_MOST limit.
            if (heightUnspecified && (getLayoutParams().height == LayoutParams.WRAP_CONTENT)) {
                heightMeasureSize = Math.max(heightMeasureSize, getSuggestedMinimumHeight());
                heightSize = RelativeLayout.resolveSize(heightMeasureSize, heightMeasureSpec);
            }
            else {
                // A fixed own height is scaled like the children, so 300 at rate 1.5 gives 450.
                if (0 < layoutHeight) {
                    heightSize = (int) (layoutHeight * scaleRate.height);
                }
                else {
                    // Match-parent or unset fills the size the spec offers, or takes the content's
                    // size when the spec leaves it open.
                    heightSize = getDefaultSize(heightMeasureSize, heightMeasureSpec);
                }
            }

            // Width follows the same three cases as height.
            if (widthUnspecified && (getLayoutParams().width == LayoutParams.WRAP_CONTENT)) {
                widthMeasureSize = Math.max(widthMeasureSize, getSuggestedMinimumWidth());
                widthSize = RelativeLayout.resolveSize(widthMeasureSize, widthMeasureSpec);
            }
            else {
                if (0 < layoutWidth) {
                    widthSize = (int) (layoutWidth * scaleRate.width);
                }
                else {
                    widthSize = getDefaultSize(widthMeasureSize, widthMeasureSpec);
                }
            }

            isAdjustment = true;

            // A size above MeasureSpec.EXACTLY has that bit removed, so 1073741824 + 600 is set as
            // 600.
            setMeasuredDimension(widthSize > MeasureSpec.EXACTLY ? widthSize - MeasureSpec.EXACTLY : widthSize,
                heightSize > MeasureSpec.EXACTLY ?  heightSize - MeasureSpec.EXACTLY : heightSize);

            this.setBackgroundDrawable(background);
        }
        else {
            // With a zero rate, the plain RelativeLayout measure runs and the background is not
            // restored here.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
