/*
 * Shows a startup logo and decides whether the app may go on. While Macro.IS_PASS_VAILD is false,
 * onCreate picks a platform type from the platform version. By type, it then accepts a stored pass
 * code, hands over to a license-check activity, or accepts the run outright, setting the shared ad
 * banner flag along the way. onResume then either shows the logo and runs rOpening after one
 * second, or finishes when the pass is still not valid. rOpening opens MainActivity directly or
 * first shows a terms-of-use dialog, whose checkbox stores in preferences whether that dialog
 * appears next time.
 */
package com.tortafen.gotcha.transit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortafen.CheckLicense;
import com.tortafen.CheckLicenseFET;
import com.tortafen.MarketLicenseCheck;
import com.tortafen.SamsungCheckLicense;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import com.tortafen.gotcha.transit.util.Macro;

public class OpeningActivity extends Activity {
	
	private static final String TAG = "OpeningActivity";
	
	/**
	 * Multiplied by 1000 in onResume, so the logo stays for 1000 ms before rOpening runs.
	 */
	private static final int DEFAULT_OP_DISPLAY_TIME = 1; // seconds
	
	private ImageView logo;
	
	/**
	 * Static, so the type found here keeps its value for the rest of the process.
	 */
	public static int PLARFORM_TYPE = 0; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		logo = new ImageView(this);
		
		// Once the pass is valid it stays valid for the process, so later launches skip straight
		// to the logo in onResume.
		if(Macro.IS_PASS_VAILD == false){

			PLARFORM_TYPE = Macro.getVersionType(Macro.getPlatformVersion(this));
			
			// Ads start off; only some branches below turn them back on.
			BaseActivity.setAdBannerEnabled(false);
			Intent iIntent = new Intent();
			
			switch (PLARFORM_TYPE) {
				// When the pass code check passes, the run is marked valid with ads off. Otherwise
				// a license-check activity starts, and because the flag is still false, onResume
				// finishes this screen.
				case 1:
										
					if(Macro.checkPassCode(this)){
						BaseActivity.setAdBannerEnabled(false);
						Macro.IS_PASS_VAILD = true;
					}else{
						iIntent.setClass(this, MarketLicenseCheck.class);
						iIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(iIntent);
					}
					
					break;
					
				// Case 5 has no break, so it turns ads off and then runs case 6's steps too,
				// ending with ads on. Neither case marks the pass valid, so onResume finishes this
				// screen after the license check starts.
				case 5:
					BaseActivity.setAdBannerEnabled(false);
				case 6:
					iIntent.setClass(this, CheckLicenseFET.class);
					iIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(iIntent);
					
					BaseActivity.setAdBannerEnabled(true);
					
					break;
					
				// Cases 3 and 9 follow the same pattern as case 1, each with its own license-check
				// activity.
				case 3:					
					if(Macro.checkPassCode(this)){
						BaseActivity.setAdBannerEnabled(false);
						Macro.IS_PASS_VAILD = true;
					}else{
						iIntent.setClass(this, CheckLicense.class);
						iIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(iIntent);
					}
							
					break;
					
				case 9:					
					if(Macro.checkPassCode(this)){

						BaseActivity.setAdBannerEnabled(false);
						Macro.IS_PASS_VAILD = true;
					}else{
						iIntent.setClass(this, SamsungCheckLicense.class);
						iIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(iIntent);
					}
							
					break;	
					
				// These types need no check: ads go on and the run is marked valid. A type that
				// matches no case leaves the flag false and ads off, so onResume finishes this
				// screen.
				case 2:
				case 4:
				case 7:
				case 8:
				case 10:
					BaseActivity.setAdBannerEnabled(true);
					Macro.IS_PASS_VAILD = true;
					break;
			}
		
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Runs after onCreate and on every return to this screen. Without a valid pass it
		// finishes, leaving behind any license-check activity it started.
		if(Macro.IS_PASS_VAILD){
			if (logo != null) {
				
				logo.setImageResource(R.drawable.startup);
				logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				params.gravity = Gravity.CENTER;
				setContentView(logo, params);
			}
			// postDelayed runs rOpening on the UI thread once the delay ends.
			logo.postDelayed(rOpening, DEFAULT_OP_DISPLAY_TIME * 1000);	
		}else{
			finish();
		}
				
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending callback keeps rOpening from starting MainActivity or showing a
		// dialog after this activity is destroyed.
		if (logo != null) {
			logo.removeCallbacks(rOpening);
		}
	}
	
	private Runnable rOpening = new Runnable() {
		@Override
		public void run() {
			// MainActivity opens directly when the network is up and ads are enabled, or when the
			// user has checked "never show again". Every other case shows the terms dialog.
			if ((Macro.isNetworkEnabled(OpeningActivity.this) && BaseActivity.isAdBannerEnabled())
					|| !isTermsOfUseEnabled(OpeningActivity.this)) gotoMainActivity();
			else {
				// The logo is hidden so only the dialog shows.
				logo.setVisibility(View.INVISIBLE);
				
				showDialog(DIALOG_TERMS_OF_USE);
			}
		}
	};
	
	private void gotoMainActivity() {		
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// finish() keeps this splash out of the back stack, so Back from MainActivity does not
		// return to it.
		finish();
	}
	
	private static final int DIALOG_TERMS_OF_USE = 255;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_TERMS_OF_USE) {
			final String kGotcha = getString(R.string.app_name);
			TextView textView = new TextView(this);
			// The app name fills all three placeholders in the terms text.
			textView.setText(getString(R.string.dialog_terms_of_use, kGotcha, kGotcha, kGotcha));
			textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			textView.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
			textView.setPadding(6, 0, 6, 0);
			
			ScrollView scrollView = new ScrollView(this);
			scrollView.setScrollContainer(true);
			scrollView.setFillViewport(true);
			scrollView.addView(textView);
			
			CheckBox neverShowAgain = new CheckBox(this);
			neverShowAgain.setText(R.string.never_show_again);
			neverShowAgain.setChecked(false);
			// Each toggle is written at once: checking stores false so the dialog stops appearing,
			// and unchecking stores true again.
			neverShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					isChecked = !isChecked;		// Terms of Use stays enabled unless "Never show again" is checked
					setTermsOfUseEnabled(buttonView.getContext(), isChecked);
				}
			});
			
			LinearLayout rootLayout = new LinearLayout(this);
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			// Weight 1 lets the scroll view take the leftover height, which keeps the checkbox
			// visible below long text.
			scrollViewParams.weight = 1;
			scrollViewParams.leftMargin = 13;
			scrollViewParams.rightMargin = 10;
			scrollViewParams.bottomMargin = 3;
			rootLayout.addView(scrollView, scrollViewParams);
			
			LinearLayout.LayoutParams neverShowAgainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			neverShowAgainParams.gravity = Gravity.CENTER_HORIZONTAL;
			rootLayout.addView(neverShowAgain, neverShowAgainParams);
			
			// The dialog is not cancelable, so Back cannot dismiss it; its only exit is the button
			// that opens MainActivity.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				.setTitle(R.string.dialog_terms_of_use_title)
				.setCancelable(false)
				.setView(rootLayout)
				.setPositiveButton(
						R.string.I_have_read_it,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								gotoMainActivity();
							}
						});
			
			dialog = builder.create();
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	private static final String PREF_COMMON_SETTINGS = "common_settings";
	private static final String PREF_KEY_IS_TERMS_OF_USE_ENABLED = "isTermsOfUseEnabled";
	/**
	 * Defaults to true, so the dialog can appear until the user has checked the box once.
	 */
	private static boolean isTermsOfUseEnabled(Context context) {
		SharedPreferences mPref = context.getSharedPreferences(PREF_COMMON_SETTINGS, Context.MODE_PRIVATE);
		return mPref.getBoolean(PREF_KEY_IS_TERMS_OF_USE_ENABLED, true);
	}
	private static boolean setTermsOfUseEnabled(Context context, boolean enabled) {
		SharedPreferences mPref = context.getSharedPreferences(PREF_COMMON_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(PREF_KEY_IS_TERMS_OF_USE_ENABLED, enabled);
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}
}
