/*
 * Robolectric tests that drive the framework's UI classes through their public calls and check the
 * resulting views, back stack and sizes. Two helpers are shared: text builds a TextView for list
 * rows and headers, and idle drains the main looper. Fragment transactions commit later, so idle
 * must run before an assertion reads the back stack. Each test builds its own activities.
 * scalingLayoutAndTool switches the qualifiers to xhdpi before building its activity, since every
 * size it expects depends on density and screen size.
 */
package com.galrevan.android.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.galrevan.android.framework.activity.*;
import com.galrevan.android.framework.ui.*;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fragment stack, FMActivity, FMViewActivity, FMListView, FMRelativeLayout with FMTool, UISpinning. */
@RunWith(RobolectricTestRunner.class)
public class LibraryUiTest {
    /** An app's fragment activity, with the title bar as the container's first child. */
    public static class Stack extends FMFragmentActivity {
        /**
         * Runs the base setup first, then adds an FMFragmentBar to the container found under
         * layoutId; the fragment test later reads the title back through getFragmentBar.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ((ViewGroup) findViewById(layoutId)).addView(new FMFragmentBar(this));
        }
    }

    /**
     * The list test uses these views as section views, item views and a header, and reads the text
     * back to tell which row the adapter built.
     */
    static TextView text(Activity activity, String s) {
        TextView text = new TextView(activity);
        text.setText(s);
        return text;
    }

    /**
     * Robolectric keeps the main looper paused, so posted work, fragment commits included, waits
     * until this runs it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fragmentStackAndDismiss() {
        Stack stack = Robolectric.buildActivity(Stack.class).setup().get();
        FragmentManager manager = stack.getSupportFragmentManager();
        FMFragment root = new FMFragment(), second = new FMFragment(), third = new FMFragment();
        // The root counts as a back-stack entry of its own: after the root and one push the count
        // is 2, not 1. The test expects hidesBackButton on the root only.
        stack.initWithRootFragment(root).pushFragment(second, true);
        idle();
        assertEquals(2, manager.getBackStackEntryCount());
        assertSame(second, manager.findFragmentById(FMFragmentActivity.layoutId));
        assertTrue(root.hidesBackButton);
        assertFalse(second.hidesBackButton);
        stack.popFragment();
        idle();
        assertSame(root, manager.findFragmentById(FMFragmentActivity.layoutId));
        // Two more pushes make 3 entries, and popFragmentToRoot drops back to the single root
        // entry in one call.
        stack.pushFragment(new FMFragment(), false);
        stack.pushFragment(third, false);
        idle();
        assertEquals(3, manager.getBackStackEntryCount());
        stack.popFragmentToRoot();
        idle();
        assertEquals(1, manager.getBackStackEntryCount());
        assertSame(root, manager.findFragmentById(FMFragmentActivity.layoutId));
        stack.setFragmentTitle("Stops");
        assertEquals("Stops", stack.getFragmentBar().getTitleTextView().getText().toString());
        // With only the root left, Back finishes the activity instead of popping.
        stack.onBackPressed();
        assertTrue(stack.isFinishing());

        // FMActivity's Back leaves with the pop pair of anims named in FMConfig.ini.
        FMActivity modal = Robolectric.buildActivity(FMActivity.class).setup().get();
        modal.onBackPressed();
        assertTrue(modal.isFinishing());
        assertEquals(android.R.anim.slide_in_left, shadowOf(modal).getPendingTransitionEnterAnimationResourceId());
        assertEquals(android.R.anim.slide_out_right, shadowOf(modal).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void viewActivityAndSpinning() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(activity);
        final List<ViewGroup> loaded = new ArrayList<ViewGroup>();
        // The anonymous subclass records each view handed to viewDidLoad, so the test can count
        // load calls.
        FMViewActivity controller = new FMViewActivity(activity) {
            @Override
            public void viewDidLoad(ViewGroup view) {
                loaded.add(view);
            }
        };
        controller.setLayoutResourceId(android.R.layout.activity_list_item).attachToView(parent);
        // A second attach to the same parent adds no second child and does not call viewDidLoad
        // again: one child, and one recorded view that is the controller's own.
        controller.attachToView(parent);
        assertEquals(1, parent.getChildCount());
        assertEquals(Arrays.asList(controller.getView()), loaded);

        UISpinning spinning = new UISpinning(activity);
        spinning.setTitle("Loading");
        spinning.start();
        assertEquals(View.VISIBLE, spinning.getVisibility());
        spinning.stop();
        // stop leaves the view INVISIBLE rather than GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, spinning.getVisibility());
    }

    @Test
    public void sectionedList() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two sections, with 2 rows and 1 row. Each section's view comes before its rows: position
        // 0 is section 0, positions 1 and 2 are rows 0.0 and 0.1, 3 is section 1 and 4 is row 1.0.
        // That makes getCount 2 + 3 = 5.
        final int[] rows = {2, 1};
        FMListView list = new FMListView(activity);
        list.setDataSource(new FMListView.DataSource() {
            public int numberOfSectionsInListView(FMListView.FMBaseAdapter a) { return rows.length; }
            public int numberOfRowsInSection(FMListView.FMBaseAdapter a, int section) { return rows[section]; }
            public View getSectionView(FMListView l, View v, int section) { return text(activity, "Section " + section); }
            public View getItemView(FMListView l, View v, FMIndexPath p) { return text(activity, p.section + "." + p.row); }
        });
        final List<String> clicks = new ArrayList<String>();
        list.delegate = (view, indexPath) -> clicks.add(indexPath.section + ":" + indexPath.row);
        assertEquals(5, list.adapter.getCount());
        assertEquals("Section 1", ((TextView) list.adapter.getView(3, null, list)).getText().toString());
        assertEquals("1.0", ((TextView) list.adapter.getView(4, null, list)).getText().toString());
        list.performItemClick(null, 2, 2);
        // Position 2 is row 0.1 and gives 0:1; position 3 is section 1's own view, which is
        // reported with row -1.
        list.performItemClick(null, 3, 3);
        assertEquals(Arrays.asList("0:1", "1:-1"), clicks);
        // a list header view shifts the list's positions, not the sections'
        list.addHeaderView(text(activity, "Header"));
        // With one header added, the list's position 3 is the adapter's position 2, so the click
        // is row 0.1 again.
        list.performItemClick(null, 3, 3);
        assertEquals("0:1", clicks.get(2));
    }

    @Test
    public void scalingLayoutAndTool() {
        // The qualifiers must be set before the activity is built, so its metrics carry density 2:
        // 10 dp gives 20 px, and 30 px gives 15 dp.
        RuntimeEnvironment.setQualifiers("+xhdpi");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(20, FMTool.dp2px(activity, 10));
        assertEquals(15, FMTool.px2dp(activity, 30));
        assertEquals(20, FMTool.stringToPixel("10dp", metrics));
        // A fractional pixel string still comes out as 1 pixel, not 0.
        assertEquals(1, FMTool.stringToPixel("0.2px", metrics));

        // Design size 720x1280 px (FMConfig.ini) scaled to the screen.
        float scaleWidth = metrics.widthPixels / 720f, scaleHeight = metrics.heightPixels / 1280f;
        // Each child's width and left margin are scaled by scaleWidth, its height and top margin
        // by scaleHeight, each truncated to int. Text size is scaled by the smaller factor. For
        // example, on a 1440-wide screen scaleWidth is 2, so the 40 px margin becomes 80.
        FMRelativeLayout layout = new FMRelativeLayout(activity);
        View box = new View(activity);
        RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(200, 100);
        boxParams.leftMargin = 40;
        boxParams.topMargin = 60;
        layout.addView(box, boxParams);
        TextView label = new TextView(activity);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        // -2 is WRAP_CONTENT. Because the label is aligned to the parent's right edge, its right
        // side must equal the screen width after layout.
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(-2, -2);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(label, labelParams);
        layout.measure(MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.EXACTLY));
        layout.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        assertEquals((int) (40 * scaleWidth), box.getLeft());
        assertEquals((int) (60 * scaleHeight), box.getTop());
        assertEquals((int) (200 * scaleWidth), box.getWidth());
        assertEquals((int) (100 * scaleHeight), box.getHeight());
        assertEquals(40 * Math.min(scaleWidth, scaleHeight), label.getTextSize(), 0.01f);
        assertEquals(metrics.widthPixels, label.getRight());
        // For the box, findParentViewWidth gives the width of the layout it sits in. For the
        // layout, which has no parent, the expected height is the screen's.
        assertEquals(metrics.widthPixels, FMTool.findParentViewWidth(box));
        assertEquals(metrics.heightPixels, FMTool.findParentViewHeight(layout));
        // made in code, it is sized from the screen's pixels, not their density multiple
        assertTrue(layout.getMeasuredWidth() <= metrics.widthPixels);

        // match_parent fills what an at-most spec offers; wrap_content takes its children's width
        FMRelativeLayout fill = new FMRelativeLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "match_parent").build());
        fill.setLayoutParams(new ViewGroup.LayoutParams(-2, -1));
        fill.addView(new View(activity), boxParams);
        fill.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        // The width is the scaled margin plus the scaled width, each truncated on its own, so it
        // can be 1 px below truncating their sum. The height takes all 300 that the at-most spec
        // allows.
        assertEquals((int) (40 * scaleWidth) + (int) (200 * scaleWidth), fill.getMeasuredWidth());
        assertEquals(300, fill.getMeasuredHeight());
    }
}
