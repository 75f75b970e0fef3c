/*
 * A translucent black overlay with a centered spinning progress bar and a caption under it, built
 * in code by init() from every constructor. start() and stop() only toggle the view's visibility,
 * and setTitle() changes the caption text. Each constructor casts its Context to Activity, so the
 * view must be created with an Activity.
 */
package com.galrevan.android.framework.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class UISpinning extends RelativeLayout {
	public TextView textView;
	public ProgressBar progress;

	public OnClickListener listener = null;
	public Activity context = null;

	public UISpinning(Context con) {
		super(con);
		context = (Activity) con;
		init();
	}

	public UISpinning(Context con, AttributeSet attrs) {
		super(con, attrs);
		context = (Activity) con;
		init();
	}

	public UISpinning(Context con, AttributeSet attrs, int defStyle) {
		super(con, attrs, defStyle);
		context = (Activity) con;
		init();
	}

	private void init() {
		// Being clickable, the overlay consumes taps so they do not reach the views beneath it
		// while it is showing.
		this.setClickable(true);

		View layoutView = new View(context);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutView.setLayoutParams(params);
		layoutView.setBackgroundColor(Color.BLACK);
		// Alpha 100 out of 255 makes the black backing partly see-through.
		layoutView.getBackground().setAlpha(100);

		progress = new ProgressBar(context);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
		progress.setId(1193046);//arbitrary id, referenced by the text view's BELOW rule
		progress.setLayoutParams(progressParams);

		textView = new TextView(context);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.BELOW, progress.getId());
		textParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
		textView.setPadding(0, 5, 0, 0);
		textView.setTextColor(Color.WHITE);
		textView.setLayoutParams(textParams);

		// Children added later draw on top, so the backing view goes in first and stays behind the
		// spinner and the caption.
		addView(layoutView);

		this.addView(progress);
		this.addView(textView);
	}

	public void setTitle(String text) {
		textView.setText(text);
	}

	public void start(){
		setVisibility(View.VISIBLE);
	}
	public void stop(){
		// INVISIBLE hides the overlay but keeps its place in the parent's layout, unlike GONE.
		setVisibility(View.INVISIBLE);
	}
}
