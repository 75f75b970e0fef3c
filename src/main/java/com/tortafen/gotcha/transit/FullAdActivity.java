/*
 * Shows a full-screen web ad before returning to MainActivity. onCreate starts GetADUrlStringTask:
 * its pre-step shows a progress dialog that cannot be cancelled, and its result supplies a URL. An
 * http URL is loaded into the WebView and starts a 15-second timer, while any other string sends
 * the user straight on. The static flag bWebLoadFinished is shared between the page client, which
 * sets it when the page finishes, and the timer, which leaves for MainActivity if the flag is
 * still false. Closing, pressing back, a page error and the timeout all leave through
 * gotoMainActivity.
 */
package com.tortafen.gotcha.transit;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.tortafen.ad.AdUtility;
import com.tortafen.ad.IAd;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import org.json.JSONArray;

public class FullAdActivity extends BaseActivity implements IAd{

	private static final String TAG = FullAdActivity.class.getSimpleName();
	
	private static final int TICK_TIME = 100 ; 
	/**
	 * 15000 ms with 100 ms ticks gives 150 logged ticks before onFinish.
	 */
	private static final int OVER_TIME = 15000; 
	
	
	/**
	 * Static, so it outlives each instance; initView resets it to false for each new page.
	 */
	private static boolean bWebLoadFinished = false;
	private WebView webView;
	private GetADUrlStringTask mTaskGetAD;
	private ImageView closeBtn;
	private Dialog mProgessDialog;
	private CountDownTimer mTimeoutTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ad_dialog);
		
		initView();
		startLoadingAD();
	}
	
	private void initView(){
		webView = (WebView)findViewById(R.id.ad_view);
		webView.setClickable(false);
		
		closeBtn = (ImageView)findViewById(R.id.close_btn);
		closeBtn.setClickable(true);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoMainActivity();
			}
		});
		
		bWebLoadFinished = false;
	}
	
	private void gotoMainActivity(){
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity to the front and removes the activities above
		// it, and finish removes this page.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	private void startLoadingAD(){
		// use AsyncTask to get web server content
		mTaskGetAD = new GetADUrlStringTask(this);
	
		mTaskGetAD.execute();
	}
	
	private void timeoutCheck(){
		
		
		mTimeoutTimer = new CountDownTimer(OVER_TIME, TICK_TIME){

			@Override
			public void onTick(long millisUntilFinished) {
				DebugHelper.debugLog("TAG", "Loading web AD");
			}

			@Override
			public void onFinish() {
				if(!FullAdActivity.bWebLoadFinished){
					// gotomainActivity會結束掉這一頁，而progessDialog會沒人乘載，所以會出現
					// Dialog not attached to window exception. 
					// 目前解法為把progessDailog在視窗被結束時dismiss
					gotoMainActivity();
					DebugHelper.debugLog("TAG", "Loading web AD over time!");
				}else{
					DebugHelper.debugLog("TAG", "Loading AD finished");
				}
				
			}
			
		}.start();
		
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onDestroy() {
		// mProgessDialog is set in onPreExecute, which execute() runs from onCreate before
		// returning, so it exists here. Dismissing it fires its dismiss listener, which cancels a
		// fetch still in progress.
		mProgessDialog.dismiss();
		// A finished page must not leave for MainActivity again when the timer runs out.
		if (mTimeoutTimer != null) {
			mTimeoutTimer.cancel();
		}
		super.onDestroy();
	}
	
	private void showAD(final Context context, String strUrl){
		webView.clearCache(true);
		webView.setHorizontalScrollBarEnabled(false); //Set horizontal scrollbar hidden
		webView.setVerticalScrollBarEnabled(false); //Set vertical scrollbar hidden
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(strUrl);
		webView.setWebViewClient(new WebViewClient () {

			@Override
	    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    		super.onPageStarted(view, url, favicon);
	    	}
			
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	gotoMainActivity();
	        }
			
	        public void onPageFinished(WebView view, String url){
	        	// The flag is set before the dialog is dismissed, so a timer that finishes
	        	// afterwards sees the page as loaded.
	        	webView.stopLoading();
	        	FullAdActivity.bWebLoadFinished = true;
	        	
				webView.setVisibility(View.VISIBLE);
				closeBtn.setVisibility(View.VISIBLE);
				
				try{
					// The dismiss listener then cancels a task that has already finished, which
					// has no effect.
					mProgessDialog.dismiss();
				}catch(IllegalArgumentException e){
					e.printStackTrace();
				}
	        }
			
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back always leaves for MainActivity and reports the key as handled, so the default back
		// action does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gotoMainActivity();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	class GetADUrlStringTask extends AsyncTask<Object, Void, JSONArray>{
		private String uploadInfo = ""; 
		private Context context;
		
		public GetADUrlStringTask (Context context){
			this.context = context;
		}
		
		@Override
		protected void onPreExecute(){
			
			mProgessDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
			mProgessDialog.setCancelable(false);
			// Computed here on the UI thread and read later by doInBackground.
			uploadInfo = AdUtility.getFullAdUploadInfo(context);
			mProgessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					GetADUrlStringTask.this.cancel(true);
				}
			});
			mProgessDialog.show();

		}
		
		@Override
		protected JSONArray doInBackground(Object... params) {

			// Runs off the UI thread; a null result makes onPostExecute do nothing.
			return (JSONArray) new WebSearch(context).getAD(uploadInfo);
		}

		protected void onCancelled(){
			DebugHelper.debugLog("GetADUrlStringTask", "GetADUrlStringTask is cancelled by user.");
		}
		
		protected void onPostExecute(final JSONArray response) {
			
			if (response != null) {
				
				// optString returns an empty string when index 0 is missing, so that case takes
				// the else branch.
				String strUrl = response.optString(0);
				
				if(strUrl.startsWith("http")){
					showAD(context, strUrl);	
					
					// 確定有廣告之後再start timeout checker
					timeoutCheck();
				}else{
					FullAdActivity.bWebLoadFinished = true;
					gotoMainActivity();
				}
				
			}

		}

	}

}
