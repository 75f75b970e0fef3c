/*
 * Shows a list of ferry companies and, when one is tapped, fetches that company's routes and opens
 * FerryLineSelectActivity with them. Company data comes from the first of three sources that has
 * it: the object kept across a configuration change, a local cache entry, or a background web
 * request run under a progress dialog. Every source ends in parseFerryCompanyInfos, which fills
 * two parallel arrays, binds the list and rewrites the cache. The route lookup through
 * showFerryLines and FerryLinesTask is static and needs only a Context.
 */
package com.tortafen.gotcha.transit.timetable;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseListActivity;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FerryCompanySelectActivity extends BaseListActivity {
	
	/**
	 * Parallel to mCompanyNames: index i of both arrays is the company at list position i. Both
	 * are set only together, in parseFerryCompanyInfos.
	 */
	private Integer[] mCompanyIDs;
	private String[] mCompanyNames;
	
	/**
	 * Holds the raw company JSON so that a configuration change can rebuild the list without a new
	 * request. It is replaced at the start of each parse.
	 */
	private Conf mConf; //configuration result

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Non-null only when the previous instance returned a non-null mConf; the list is then
		// rebuilt from that JSON instead of being loaded again.
		Object data = getLastNonConfigurationInstance();
		if( data == null ){
			getFerryCompanyInfos();
		}else{
			mConf = (Conf)data;
			try{
				parseFerryCompanyInfos(mConf.jsonCompanyInfos);
			}catch(Exception e){
				e.printStackTrace();
                Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	private void setViews(){
		setListAdapter(new CommonListAdapter(this, mCompanyNames));
	}
	private void getFerryCompanyInfos(){
		// A JSONException from a broken cache falls through to the web request. Any other failure,
		// such as a readable cache with no usable company, shows an error and closes the activity.
		JSONArray jsonCache = LocalDataHelper.getCache(this, "ferry_cache");
		if( jsonCache != null ){
			try{
				parseFerryCompanyInfos(jsonCache.getJSONArray(0));
				return;
			}catch(JSONException e){
				// broken cache: fall through and load from the web service
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
                Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
		// The dismiss listener ties the dialog to the task. Dismissing the progress dialog before
		// the result arrives cancels the request, and onCancelled then closes this activity.
		AsyncTask<Double, Integer, JSONArray> task = new AsyncTask<Double, Integer, JSONArray>(){
			
            private Dialog mDialog;
            
			@Override
			protected void onPreExecute() {
				mDialog = Macro.createDialog(FerryCompanySelectActivity.this, Macro.DIALOG_PROGRESS);
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancel(true);
                    }
                });
				mDialog.show();
			}

			@Override
			protected JSONArray doInBackground(Double... params) {
				return new WebSearch(mDialog.getContext()).getCateCompany(WebSearch.CATEGORY_ID_FERRY);
			}
			
			@Override
			protected void onPostExecute(JSONArray jsonFerryCompany) {
                try{
                    // dismiss can throw IllegalArgumentException when the dialog's window is
                    // already gone. That is ignored so the result is still parsed.
                    mDialog.dismiss();
                }catch(IllegalArgumentException e){}
                
				try{						
					parseFerryCompanyInfos(jsonFerryCompany);
				}catch(Exception e){
					e.printStackTrace();
                    Toast.makeText(mDialog.getContext(), R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
					finish();
				}
			}
            
            @Override
            protected void onCancelled() {
                finish();
            }				
		};
		task.execute(new Double[]{});
	}
	/**
	 * Keeps only entries that have both an int CompanyID and a string CH. Any entry missing either
	 * is skipped whole, which keeps the two lists aligned. If nothing is left, for example three
	 * entries that all lack CompanyID, a plain Exception is thrown. On success it binds the list
	 * and rewrites the cache, even when the data came from the cache.
	 */
	void parseFerryCompanyInfos(JSONArray jsonFerryCompany) throws Exception{
		mConf = new Conf();
		mConf.jsonCompanyInfos = jsonFerryCompany;
		
		int length = jsonFerryCompany.length();
		ArrayList<Integer> companyIDs = new ArrayList<Integer>();
		ArrayList<String>  companyNames = new ArrayList<String>();
		
		for(int i = 0; i < length; i++){
			try{
				JSONObject jsonObj = jsonFerryCompany.getJSONObject(i); 
				int id = jsonObj.getInt("CompanyID");
				String name = jsonObj.getString("CH");
				
				companyIDs.add(id);
				companyNames.add(name);
			}catch(JSONException e){
				e.printStackTrace();
				continue;
			}
		}
		if( companyIDs.size() == 0 )
			throw new Exception(); // no data
		
		mCompanyIDs = new Integer[companyIDs.size()];
		mCompanyIDs = companyIDs.toArray(mCompanyIDs);
		mCompanyNames  = new String[companyNames.size()];
		mCompanyNames = companyNames.toArray(mCompanyNames);
		
		setViews();
		
		// Wraps the array as element 0 so that getFerryCompanyInfos can read it back with
		// getJSONArray(0).
		JSONArray jsonCache = new JSONArray();
		jsonCache.put(0, jsonFerryCompany);
		LocalDataHelper.saveCache(this, "ferry_cache", jsonCache.toString());
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mConf;
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		return Macro.createDialog(this, id);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position comes from the adapter built on mCompanyNames, so it indexes both parallel
		// arrays.
		int nCompanyID = mCompanyIDs[position];
		String strCompanyName = mCompanyNames[position];
		
		try{
			showFerryLines(v.getContext(), nCompanyID, strCompanyName);			
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	/** Loads the lines of a ferry company in the background and starts up FerryLineSelectActivity with them.
	 * 
	 * @throws Exception
	 */
	public static void showFerryLines(Context context, int nCompanyID, String strCompanyName) throws Exception{
		FerryLinesTask task = new FerryLinesTask(context, nCompanyID, strCompanyName);
        task.execute();
	}
	/**
	 * Fetches a company's ferry routes under a progress dialog. It keeps the caller's Context for
	 * the dialog, the toast and the activity start. Dismissing the dialog cancels the task, and
	 * cancelling only logs.
	 */
	static class FerryLinesTask extends AsyncTask<Void, Void, JSONArray>{
		
		private Context context;
		private int nCompanyID;
		private String strCompanyName;
		private Dialog mDialog;
		
		public FerryLinesTask(Context context, int nCompanyID, String strCompanyName){
			this.context = context;
			this.nCompanyID = nCompanyID;
			this.strCompanyName = strCompanyName;
		}
		@Override
		protected void onPreExecute(){
			mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					FerryLinesTask.this.cancel(true);
				}
			});
			mDialog.show();
		}
		@Override
		protected void onPostExecute(JSONArray result) {
			try{
				mDialog.dismiss();
			}catch(IllegalArgumentException e){}

			
			// An error reply is an array whose first object has an Error key, and its text is
			// shown as given. An empty array shows the no-result dialog. Anything else goes as a
			// JSON string to FerryLineSelectActivity, together with the company id and name.
			JSONObject jsonObj = result.optJSONObject(0);
			if( jsonObj != null && jsonObj.has("Error") ){
				String strError = jsonObj.optString("Error");
				Toast.makeText(context, strError, Toast.LENGTH_LONG).show();
			}else if( result.length() == 0 ){
				Macro.createDialog(context, Macro.DIALOG_NO_SEARCH_RESULT).show(); // no data
			}else{
		        Intent intent = new Intent(context, FerryLineSelectActivity.class);
		        intent.putExtra(FerryLineSelectActivity.KEY_COMPANY_ID, nCompanyID);
		        intent.putExtra(FerryLineSelectActivity.KEY_COMPANY_NAME, strCompanyName);
		        intent.putExtra(FerryLineSelectActivity.KEY_OTHER_INFO, result.toString());
		        context.startActivity(intent);
			}
		}
		@Override
		protected void onCancelled() {
			DebugHelper.debugLog("FerryLinesTask", "FerryLinesTask is cancelled by user.");
		}
		@Override
		protected JSONArray doInBackground(Void... params) {
			return new WebSearch(context).getRoutes(WebSearch.CATEGORY_ID_FERRY, nCompanyID, "");
		}
		
	}
	
	class Conf{
		JSONArray jsonCompanyInfos;
	}
}
