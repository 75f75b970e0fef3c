/*
 * Presents a search form for long-distance routes, with a company spinner and a keyword box. The
 * spinner lists the companies from local data, with an all-companies entry first. Pressing search,
 * or opening with a loop-search intent, starts LongDstListTask. That task shows a progress dialog
 * and fetches routes from WebSearch off the main thread. It then shows an error toast or a
 * no-result dialog, or opens LongDstSearchListActivity with the JSON result passed as a string.
 * mCompanyIDs and mCompanyNames are parallel lists whose indices match the spinner positions, so
 * they must be built before the views are set up.
 */
package com.tortafen.gotcha.transit.timetable;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LongDstSearchActivity extends BaseActivity {
	/**
	 * Intent extra keys that let a caller open this form already filled in and run the search at
	 * once.
	 */
	public static final String KEY_IS_LOOP_SEARCH = "isLoopSearch";
	public static final String KEY_SEARCH_COMPANY = "strSearchCompany";
	public static final String KEY_SEARCH_KEYWORD = "strSearchKeyword";
	
	/**
	 * The all-companies entry sits at index 0 of both lists and carries ID 0.
	 */
	private static final int ALL_COMPANY_INDEX = 0;
	private static final int ALL_COMPANY_ID = 0;
	
	Spinner mSpinner;
	EditText mEditText;
	
	ArrayList<Integer> mCompanyIDs;
	ArrayList<String> mCompanyNames;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_search_form_1);
        
        // Must run before setViews, because the spinner adapter is built from mCompanyNames.
        getLongDstCompanyInfos();
        
        setViews();
        
        Intent callerIntent = getIntent();
        // A missing extra counts as false, so a plain launch only shows the empty form.
        boolean isLoopSearch = callerIntent.getBooleanExtra(KEY_IS_LOOP_SEARCH, false);
        if (isLoopSearch) {
        	try {
        		processLoopSearch(callerIntent);
				
			} catch (Exception e) {
				// Any failure in the prefilled search is only logged, and the form stays on
				// screen. This includes a company name that is not in the list, where indexOf
				// gives -1 and get(-1) throws.
				if (DebugHelper.checkOpen()) e.printStackTrace();
			}
        }
    }
	
	/**
	 * Builds the parallel ID and name lists, in the order the LinkedHashMap returns its keys. For
	 * example, the map {5:"A", 9:"B"} gives IDs [0,5,9] and names [all,"A","B"].
	 */
	private void getLongDstCompanyInfos() {
		LinkedHashMap<Integer, String> longDstCompanyData = LocalDataHelper.getLongDstCompany(this);
		ArrayList<Integer> companyIDs = new ArrayList<Integer>();
		ArrayList<String> companyNames = new ArrayList<String>();
		
		companyIDs.add(ALL_COMPANY_ID);
		companyNames.add(getString(R.string.long_dst_spinner_item_all_company));
		
		for (Integer id : longDstCompanyData.keySet()) {
			companyIDs.add(id);
			companyNames.add(longDstCompanyData.get(id));
		}
		
		mCompanyIDs = companyIDs; 
		mCompanyNames = companyNames;
	}
	
	private void setViews() {
		((TextView)findViewById(R.id.spinner_title)).setText(R.string.long_dst_search_spinner_title); 
		((TextView)findViewById(R.id.edittext_title)).setText(R.string.long_dst_search_edittext_title); 
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCompanyNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        mSpinner = (Spinner)findViewById(R.id.spinner);
        mSpinner.setAdapter(adapter);
        mSpinner.setPromptId(R.string.long_dst_search_spinner_prompt);
        
        mEditText = (EditText)findViewById(R.id.editext_entry);
        mEditText.setHint(R.string.long_dst_search_edittext_hint);
        
        Button mButton = (Button)findViewById(R.id.button_search);
        mButton.setOnClickListener(btnClickListener);
	}
	
	/**
	 * Puts the form back to the all-companies entry with an empty keyword.
	 */
	private void clearSettings() {
		
		mSpinner.setSelection(ALL_COMPANY_INDEX);
		mEditText.setText("");
	}
	
	private void processLoopSearch(Intent callerIntent) throws Exception {
		// Clears the flag on the activity's intent, so later reads of that same intent no longer
		// ask for a loop search.
		callerIntent.putExtra(KEY_IS_LOOP_SEARCH, false);
		
		String strSearchCompany = callerIntent.getStringExtra(KEY_SEARCH_COMPANY);
		String strSearchKeyword = callerIntent.getStringExtra(KEY_SEARCH_KEYWORD);
		
		// Matches the company by display name, so with duplicate names the first match wins. The
		// resulting index then selects both the ID and the spinner row.
		int index = mCompanyNames.indexOf(strSearchCompany);
		int nSearchCompanyID = mCompanyIDs.get(index);
		
		mSpinner.setSelection(index);
		mEditText.setText(strSearchKeyword);
		
		showLongDstList(this, nSearchCompanyID, strSearchCompany, strSearchKeyword);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Macro.MENU_CLEAR_SETTINGS, Menu.NONE,
				R.string.options_menu_clear_settings)
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		menu.add(Menu.NONE, Macro.MENU_BACK_TO_HOME, Menu.NONE,
				R.string.options_menu_back_to_home).setIcon(R.drawable.ic_menu_home);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled item IDs return false, so other handlers can still process them.
		boolean isMenuItemSelected = true;
		
		switch (item.getItemId()) {
		case Macro.MENU_CLEAR_SETTINGS:
			
			clearSettings();
			
			break;
			
		case Macro.MENU_BACK_TO_HOME:
			
			MainActivity.backToHome(LongDstSearchActivity.this);
			
			break;
	
		default:
			
			isMenuItemSelected = false;
			break;
		}
		
		return isMenuItemSelected;
	}
	
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The spinner position is also the index into both parallel lists.
			int position = mSpinner.getSelectedItemPosition();
			int nCompanyID = mCompanyIDs.get(position);
			String strCompanyName = mCompanyNames.get(position);
			String strSearchKeyword = mEditText.getText().toString();
			
			try {
				showLongDstList(v.getContext(), nCompanyID, strCompanyName, strSearchKeyword);
				
			} catch (Exception e) {
				if (DebugHelper.checkOpen()) e.printStackTrace();
			}
		}
	};
	
	/**
	 * Static, so a search can start from any Context without this form. A new task is made on each
	 * call, because an AsyncTask instance can only be executed once.
	 */
	public static void showLongDstList(Context context, int nCompanyID, String strCompanyName, String strSearchKeyword) throws Exception {
		LongDstListTask task = new LongDstListTask(context, nCompanyID, strCompanyName, strSearchKeyword);
		task.execute();
		
	}
	
	/**
	 * A static nested class, so it keeps only the Context it is given and no hidden reference to
	 * the enclosing activity.
	 */
	static class LongDstListTask extends AsyncTask<Void, Void, JSONArray> {
		private Context context;
		private Dialog mDialog;
		private int nCompanyID;
		private String strCompanyName, strSearchKeyword;
		
		public LongDstListTask(Context context, int nCompanyID, String strCompanyName, String strSearchKeyword){
			this.context = context;
			this.nCompanyID = nCompanyID;
			this.strCompanyName = strCompanyName;
			this.strSearchKeyword = strSearchKeyword;
		}
		
		@Override
		protected void onPreExecute() {
			mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
			// Dismissing the progress dialog cancels the search
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// After cancel, AsyncTask runs onCancelled and not onPostExecute.
					cancel(true);
				}
			});
			mDialog.show();
		}
		
		@Override
		protected JSONArray doInBackground(Void... params) {
			
			WebSearch mWebSearch = new WebSearch(context);
			// The same category is used by LongDstSearchListActivity for favourites
			// and route details.
			JSONArray result = mWebSearch.getRoutes(
					WebSearch.CATEGORY_ID_LONG_DST, nCompanyID, strSearchKeyword);
			
			return result;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			try {
				// dismiss can throw IllegalArgumentException when the dialog's window is already
				// gone; that case is ignored so the result is still handled.
				mDialog.dismiss();
				
			} catch (IllegalArgumentException e) {
			}
			
			// An error reply is taken to be an array whose first object has an "Error" key.
			// optJSONObject(0) returns null for an empty array, so an empty result reaches the
			// length check.
			JSONObject jsonObj = result.optJSONObject(0);
			if (jsonObj != null && jsonObj.has("Error")) {
				Toast.makeText(context, jsonObj.optString("Error"), Toast.LENGTH_LONG).show();
			
			} else if (result.length() == 0) {
				Macro.createDialog(context, Macro.DIALOG_NO_SEARCH_RESULT).show();
				
			} else {
				Intent intent = new Intent(context, LongDstSearchListActivity.class);
				intent.putExtra(LongDstSearchListActivity.KEY_COMPANY_ID, nCompanyID);
				intent.putExtra(LongDstSearchListActivity.KEY_COMPANY_NAME, strCompanyName);
				intent.putExtra(LongDstSearchListActivity.KEY_SEARCH_KEYWORD, strSearchKeyword);
				// The array travels as a string extra and is parsed again by the list activity.
				intent.putExtra(LongDstSearchListActivity.KEY_SEARCH_RESULT, result.toString());
				context.startActivity(intent);
			}
		}
		
		@Override
		protected void onCancelled() {
			DebugHelper.debugLog("LongDstListTask", "LongDstListTask is cancelled by user.");
		}
	}
}
