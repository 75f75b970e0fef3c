/*
 * A view controller, not an Activity, that inflates a layout resource into a parent group the
 * first time it is attached and then calls viewDidLoad, which subclasses override.
 * setLayoutResourceId must be called before attachToView, because the default id is 0.
 */
package com.galrevan.android.framework.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class FMViewActivity {
    public Activity activity = null;
    public int layoutResId = 0;
    public ViewGroup view = null;
    public Object datas = null;

    public FMViewActivity(Activity activity) {
        this.activity = activity;
    }

    public void attachToView(final ViewGroup parent) {
        // A second attach does nothing, because the view is already inflated.
        if (this.view != null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing false means the inflated root itself is returned, and it must be a ViewGroup; it
        // is added to the parent explicitly below.
        ViewGroup currentView = (ViewGroup)inflater.inflate(this.layoutResId, parent, false);

        this.view = currentView;
        // Using the child count as the index appends the view after the parent's existing
        // children.
        parent.addView(currentView, parent.getChildCount());


        // Called after the view is stored and added, so getView works inside the hook.
        this.viewDidLoad(currentView);
    }

    public Activity getActivity() {
        return this.activity;
    }

    public Context getContext() {
        return this.activity;
    }

    public FMViewActivity setLayoutResourceId(int resId) {
        this.layoutResId = resId;
        return this;
    }

    public ViewGroup getView() {
        return this.view;
    }

    /**
     * *****************初始化页面完成************
     */
    public void viewDidLoad(final ViewGroup view) {

    }

    /**
     * ***************页面显示完成****************
     */
    public void viewDidAppear(final ViewGroup view) {

    }

    /**
     * **************页面将要显示************
     */
    public void viewWillAppear(final ViewGroup view) {

    }
}
