/*
 * Builds the top-level settings list from three string resources and routes each tapped row to its
 * action. A tap either opens a forum page through an app URI with a web URL fallback, shows the
 * about dialog built by Macro.createDialog through the activity's managed-dialog calls, or opens a
 * notice page in a browser. onCreate must call findViews before setViews, because setViews uses
 * the ListView that findViews looks up. An ad is attached each time the activity starts.
 */
package com.tortafen.gotcha.transit.settings;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.util.Macro;

public class SettingsMainListActivity extends BaseActivity {
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_layout);
		
		findViews();
		
		String strAppName = getString(R.string.app_name);		
		// Row order must match ITEM_ID_FORUM (0), ITEM_ID_ABOUT (1) and
		// ITEM_ID_TAIPEI_CITY_GOVERNMENT_NOTICE (2); strAppName fills the format placeholders in
		// these resources.
		mSettingsItems = new String[] { 
				getString(R.string.forum_gotcha_transit),
				getString(R.string.about_gotcha_transit, strAppName),
				getString(R.string.about_taipei_city_government_notice)
				};
		mSettingsItemDescs = new String[] { 
				getString(R.string.forum_gotcha_transit_desc, strAppName),
				getString(R.string.about_gotcha_transit_desc)
				};
		
		setViews();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		attachAd(this);		
	}
	
	@Override
	protected Dialog onCreateDialog (int id)
	{
		// Reached through showDialog, as in the about row below; the dialog id is passed on
		// unchanged to Macro.createDialog.
		return Macro.createDialog(this, id);
	}
	
	private void findViews() {
		
		lv = (ListView) findViewById(R.id.list);		
		
	}	
	
	private void setViews() {		
		
		lv.setAdapter(new CommonListAdapter(this, mSettingsItems, mSettingsItemDescs));
		lv.setOnItemClickListener(listClickListener);		
		
	}
	
	/**
	 * Compares the tapped position against the item constants in turn; a position matching none of
	 * them does nothing.
	 */
	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (position == ITEM_ID_ROUTING_INSTRUTION) 
			{			
				RoutingSettingsListActivity.getRoutingVehicleDialog(SettingsMainListActivity.this).show();
			} 
			else if (position == ITEM_ID_FORUM) 
			{
				// If no installed app handles the page URI, startActivity throws
				// ActivityNotFoundException and the catch opens the web address from resources
				// instead.
				try 
				{
					// 用FB模式
					String uri = "fb://page/" + TRANSIT_FANS_FB_PAGE_ID;					
					Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(uri) );
					startActivity( intent );					
				} 
				catch (ActivityNotFoundException e) 
				{
					// 用網頁模式
					String url = getString(R.string.facebook_forum_url);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}				
			}
			else if (position == ITEM_ID_ABOUT)
			{
				// showDialog makes the activity call onCreateDialog with this id the first time,
				// so Macro builds the about dialog.
				SettingsMainListActivity.this.showDialog(Macro.DIALOG_APP_ABOUT);
			}
			else if (position == ITEM_ID_TAIPEI_CITY_GOVERNMENT_NOTICE)
			{
				// Any failure to launch the browser is caught here, so a missing handler does not
				// end the activity.
				try
				{
					String url = TAIPEI_CITY_GOVERNMENT_NOTICE_URL;
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);				
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
		}
		
	};
	
	private ListView lv;
	
	private String[] mSettingsItems;
	private String[] mSettingsItemDescs;
	
	private static final int ITEM_ID_ROUTING_INSTRUTION = -1;
	private static int ITEM_ID_FORUM = 0;
	private static int ITEM_ID_ABOUT = 1;	
	private static int ITEM_ID_TAIPEI_CITY_GOVERNMENT_NOTICE = 2;
	
	private static final String TRANSIT_FANS_FB_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID";
	private static final String TAIPEI_CITY_GOVERNMENT_NOTICE_URL = "http://www.transit-app.example/member/tpgovinfo.html";
}
