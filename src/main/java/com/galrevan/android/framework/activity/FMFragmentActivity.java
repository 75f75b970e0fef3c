/*
 * Runs a stack of FMFragment screens inside one full-screen container created in onCreate.
 * onCreate first turns the four animation names from Configure into resource ids. Setting the root
 * and pushing both go through addFragment, which replaces the container's content and records a
 * back-stack entry. Popping and the back press always keep the root entry. presentModalActivity
 * starts another activity using the enter animations.
 */
package com.galrevan.android.framework.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galrevan.android.framework.Configure;
import com.galrevan.android.framework.ui.FMButton;
import com.galrevan.android.framework.ui.FMFragment;
import com.galrevan.android.framework.ui.FMFragmentBar;

public abstract class FMFragmentActivity extends FragmentActivity {
    /**
     * These stay -1 until onCreate resolves them from the configuration.
     */
    public int enterInAnimationResId = -1;
    public int enterOutAnimationResId = -1;
    public int popInAnimationResId = -1;
    public int popOutAnimationResId = -1;

    /**
     * Fixed view ids; layoutId is given to the container in onCreate so fragments can be placed in
     * it and found again.
     */
    final public static int fragmentBarId = 70391143;
    final public static int layoutId = 54661684;
    final public static int identify = 312021556;

    /**
     * Registered with the fragment manager in onCreate and called on every back-stack change.
     */
    public FragmentManager.OnBackStackChangedListener listener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager manager = getSupportFragmentManager();
            boolean isFMFragment = manager.findFragmentById(identify) instanceof FMFragment;
        }
    };

    public FMFragmentBar getFragmentBar() {
        // findViewById returns null when no view in the hierarchy has fragmentBarId, so the button
        // and title helpers depend on such a bar having been added.
        return findViewById(fragmentBarId);
    }

    public FMButton getFragmentLeftButton() {
        FMFragmentBar bar = getFragmentBar();
        return bar.getLeftButton();
    }

    public FMButton getFragmentRightButton() {
        FMFragmentBar bar = getFragmentBar();
        return bar.getRightButton();
    }

    private void addFragment(FMFragment fragment, Boolean animated, Boolean hidesBackButton) {
        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();

        if (animated) {
            // The enter pair plays on this replace and the pop pair plays when this entry is
            // popped.
            transaction.setCustomAnimations(this.enterInAnimationResId, this.enterOutAnimationResId,
                    this.popInAnimationResId, this.popOutAnimationResId);
        }

        String tag = null;
        if (fragment.getTag() == null) {
            // Untagged fragments all share the tag "FMFragment", which is also used as the
            // back-stack entry name.
            tag = FMFragment.class.getSimpleName();
        } else {
            tag = fragment.getTag();
        }

        {
            if (manager.findFragmentByTag(tag) != null) {
                // Detaching is done only when a fragment with this tag exists and this fragment is
                // already added.
                if (fragment.isAdded()) {
                    transaction.detach(fragment);
                }
            }
        }

        // Set before the commit so the fragment can read the flag when it is shown.
        fragment.hidesBackButton = hidesBackButton;

        transaction.replace(layoutId, fragment, tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Every fragment, the root included, becomes a back-stack entry, so the root is entry 1.
        // This is why the pop methods stop at a count of 1.
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        {
            Configure configure = Configure.instance();
            String packageName = configure.getString("package.name");
            String enterInAnimationResourceId = configure.getString("fragment.anim.enter.in");
            String enterOutAnimationResourceId = configure.getString("fragment.anim.enter.out");
            String popInAnimationResourceId = configure.getString("fragment.anim.pop.in");
            String popOutAnimationResourceId = configure.getString("fragment.anim.pop.out");

            // getIdentifier returns 0 when a configured name is missing or not found.
            this.enterInAnimationResId = getResources().getIdentifier(enterInAnimationResourceId, "anim", packageName);
            this.enterOutAnimationResId = getResources().getIdentifier(enterOutAnimationResourceId, "anim", packageName);
            this.popInAnimationResId = getResources().getIdentifier(popInAnimationResourceId, "anim", packageName);
            this.popOutAnimationResId = getResources().getIdentifier(popOutAnimationResourceId, "anim", packageName);
        }

        {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        container.setId(layoutId);

        setContentView(container);
        }


        FragmentManager fragmentManager = getSupportFragmentManager();
        // Uses the listener field defined above.
        fragmentManager.addOnBackStackChangedListener(listener);
    }

    public void setFragmentBarBackground(int resId) {
        View bar = findViewById(fragmentBarId);
        bar.setBackgroundResource(resId);
    }

    public void setFragmentTitle(String title) {
        FMFragmentBar bar = getFragmentBar();
        bar.getTitleTextView().setText(title);
    }


    /**
     * Returns this so the call can be chained; the root is added without animation and hides its
     * back button.
     */
    public FMFragmentActivity initWithRootFragment(FMFragment fragment) {
        addFragment(fragment, false, true);
        return this;
    }

    public void setRootFragment(FMFragment fragment) {
        addFragment(fragment, false, true);
    }


    public void pushFragment(FMFragment fragment, Boolean animated) {
        addFragment(fragment, animated, false);
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        // With only the root left, the activity finishes instead of popping the root and leaving
        // an empty container.
        if (manager.getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            this.finish();
        }
    }

    public void popFragment() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 1) {
            manager.popBackStack();
        }
    }

    public void popFragmentToRoot() {
        FragmentManager manager = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count stays the same inside this loop: 4 entries
        // give 3 pops, leaving the root.
        for (int index = 0;index < manager.getBackStackEntryCount() - 1;index++) {
            manager.popBackStack();
        }
    }

    /**
     * The index is counted from 0 at the root. With 4 entries and index 1, the loop pops at i=0
     * and i=1, then breaks at i=2, leaving entries 0 and 1. An index of 3 or more pops nothing,
     * and an index of 0 or below pops down to the root.
     */
    public void popFragmentToIndex(int index) {
        FragmentManager manager = getSupportFragmentManager();
        int stackCount = manager.getBackStackEntryCount();
        for (int i = 0;i < stackCount - 1;i++) {
            if (index == stackCount - 1 - i) {
                break;
            }
            manager.popBackStack();
        }
    }

    public void presentModalActivity(Class<?> cls, Bundle bundle, boolean animated) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);

        if (animated) {
            Activity context = this;

            // When this activity is hosted inside a parent activity, the transition is set on the
            // parent.
            if (this.getParent() != null) {
                context = this.getParent();
            }
            context.overridePendingTransition(enterInAnimationResId, enterOutAnimationResId);
        }
    }

    public void reloadCurrentFragment() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment current = manager.findFragmentById(layoutId);

        FragmentTransaction ft = manager.beginTransaction();
        // Detaching and attaching in one transaction tears down and rebuilds the fragment's view.
        ft.detach(current);
        ft.attach(current);
        ft.commit();
    }
}
