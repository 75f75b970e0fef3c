/*
 * Runs the station search screen, which has two tabs. The keyword tab is built by createTabContent
 * and holds a keyword field, a city row, a category row and a search button. The nearby tab hosts
 * StationSearchResultActivity directly, passing it the nearest city. City choices live in two
 * parallel lists. Category choices live in a boolean array whose index i stands for bit 1<<i of
 * the search bitmask. A search runs StationSearchTask, which queries WebSearch with the device
 * location off the UI thread and opens the result activity with the JSON result as a string. When
 * the launching intent has the loop-search flag set, the keyword tab is filled from its extras and
 * the search starts at once.
 */
package com.tortafen.gotcha.transit.timetable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.LocationService;
import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import com.tortafen.gotcha.transit.ui.framework.BaseTabActivity;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StationSearchActivity extends BaseTabActivity implements
		TabHost.TabContentFactory {

	/**
	 * Placed at index 0 of mCityIDs, paired with the "all city" label at index 0 of mCityNames.
	 */
	private static final int ALL_CITY_ID = 0;

	private static final String TAG = "StationSearchActivity";
	private static final String TAG_KEYWORD_SEARCH = "station_keyword_search";
	private static final String TAG_NEARBY_SEARCH = "station_nearby_search";

	/**
	 * Stored as view tags on the two selectable rows and read back by rowClickListener to pick
	 * which dialog to build.
	 */
	static final int TAG_SELECT_CITY = 0;
	static final int TAG_SELECT_CATEGORY = 1;

	/**
	 * Extras read by processLoopSearch; StationSearchTask also uses KEY_SEARCH_CATEGORY to pass
	 * the final bitmask to the result activity.
	 */
	public static final String KEY_SEARCH_CATEGORY = "nCategoryBitmask";
	public static final String KEY_SEARCH_CITY = "strSearchCity";
	public static final String KEY_SEARCH_KEYWORD = "strSearchKeyword";
	public static final String KEY_IS_LOOP_SEARCH = "isLoopSearch";

	EditText fieldKeyword;
	TextView textSelectCity;
	TextView textSelectTransCategory;

	/**
	 * Parallel to mCityNames: the ID at index i belongs to the name at index i. Every lookup goes
	 * name, then indexOf, then ID, so an unknown name gives index -1 and get throws.
	 */
	ArrayList<Integer> mCityIDs;
	ArrayList<CharSequence> mCityNames;
	/**
	 * One flag per entry of the timetable_category array; flag i maps to bit value 1<<i.
	 */
	boolean[] checkedTransCategoryItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		mLocationServiceEnabled = true;

		// Set ad-banner visibility by users' version type.
		int nVersionType = Macro.getVersionType(Macro
				.getPlatformVersion(StationSearchActivity.this));
		// Only version types 2, 4, 6 and 8 turn the banner on; any other value leaves it off.
		boolean isShowAd = false;
		switch (nVersionType) {
		case 2:
		case 4:
		case 6:
		case 8:
			isShowAd = true;
			break;
		default:
			break;
		}
		// Applied before super.onCreate, as is the location flag above.
		BaseActivity.setAdBannerEnabled(isShowAd);

		super.onCreate(savedInstanceState);

		// Must run before setTabHost. setTabHost looks up the nearest city in the city lists, and
		// building the keyword tab calls clearSettings, which reads the lists and the category
		// flags.
		getSelectionInfo();
		setTabHost();

		// Process loop search (if necessary).
		Intent callerIntent = getIntent();
		// Handled only after the tabs exist, because processLoopSearch switches to the keyword tab
		// and writes into its views. Any exception is printed and swallowed, so the screen stays
		// open.
		boolean isLoopSearch = callerIntent.getBooleanExtra(
				KEY_IS_LOOP_SEARCH, false);
		if (isLoopSearch) {
			try {
				processLoopSearch(callerIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// These item ids must match the cases in onOptionsItemSelected.
		menu.add(0, Macro.MENU_CLEAR_SETTINGS, 0,
				R.string.options_menu_clear_settings).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, Macro.MENU_BACK_TO_HOME, 0,
				R.string.options_menu_back_to_home).setIcon(
				R.drawable.ic_menu_home);
		// Returning true makes the menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case Macro.MENU_CLEAR_SETTINGS:
			clearSettings();
			break;
		case Macro.MENU_BACK_TO_HOME:
			MainActivity.backToHome(StationSearchActivity.this);
			break;
		// Unknown ids return false, leaving them to the framework's default handling.
		default:
			result = false;
		}

		return result;
	}

	/**
	 * Builds the city lists: "all city" first, then each entry of cityData in the HashMap's
	 * iteration order. That order has no guarantee and is the order the city dialog shows. The
	 * category flags are sized here and stay all false until clearSettings fills them.
	 */
	private void getSelectionInfo() {

		HashMap<Integer, String> cityData = LocalDataHelper
				.getCityData(StationSearchActivity.this);
		ArrayList<Integer> cityIDs = new ArrayList<Integer>();
		ArrayList<CharSequence> cityNames = new ArrayList<CharSequence>();

		// Set adapter with city info.
		cityIDs.add(Integer.valueOf(ALL_CITY_ID));
		cityNames
				.add(getText(R.string.keyword_search_item_all_city));
		for (Integer id : cityData.keySet()) {
			cityIDs.add(id);
			cityNames.add(cityData.get(id));
		}
		mCityIDs = cityIDs;
		mCityNames = cityNames;

		int length = getResources().getTextArray(R.array.timetable_category).length;
		checkedTransCategoryItems = new boolean[length];

	}

	/**
	 * Rebuilds the keyword tab from the intent extras. A missing category extra defaults to
	 * CATEGORY_MASK_BUS. The city name goes through getNewCityName before it is looked up.
	 */
	private void processLoopSearch(Intent callerIntent) throws Exception {

		// Retrieve extras from intent.
		String strSearchKeyword = callerIntent
				.getStringExtra(KEY_SEARCH_KEYWORD);
		String strSearchCity = callerIntent.getStringExtra(KEY_SEARCH_CITY);
		strSearchCity = LocalDataHelper.getNewCityName(strSearchCity);
		int nCategoryBitmask = callerIntent.getIntExtra(KEY_SEARCH_CATEGORY,
				WebSearch.CATEGORY_MASK_BUS);

		// Set checked transportation category.
		for (int i = 0, nVal = 1; i < checkedTransCategoryItems.length; i++, nVal <<= 1)
			checkedTransCategoryItems[i] = ((nCategoryBitmask & nVal) > 0) ? true
					: false;

		// Set selection to keyword search tab.
		TabHost tabHost = getTabHost();
		// Selecting the keyword tab makes its views the shown content. Each view write below is
		// null-checked, so a field that was never created is skipped.
		tabHost.setCurrentTabByTag(TAG_KEYWORD_SEARCH);

		// Apply UI settings from caller activity.
		if (fieldKeyword != null)
			fieldKeyword.setText(strSearchKeyword);
		if (textSelectCity != null)
			textSelectCity.setText(strSearchCity);
		if (textSelectTransCategory != null)
			textSelectTransCategory.setText(getTransCategoryString());

		// Reset extra flag and redirect to search result activity.
		callerIntent.putExtra(KEY_IS_LOOP_SEARCH, false);

		// If the city name is not in mCityNames, indexOf gives -1 and get throws; the exception
		// reaches the catch in onCreate.
		int nCityID = mCityIDs.get(mCityNames.indexOf(strSearchCity));
		showStationSearchResult(this, nCategoryBitmask, nCityID, strSearchCity,
				strSearchKeyword);

	}

	/**
	 * The keyword tab gets its content from this class as the TabContentFactory. The nearby tab
	 * gets an intent, so the result activity runs inside that tab with the nearest city, an empty
	 * keyword and toShowNearbyStations set.
	 */
	private void setTabHost() {

		// Initiate the TabHost.
		TabHost mTabHost = getTabHost();
		Resources res = getResources();

		// Setup tabs.
		mTabHost.addTab(mTabHost.newTabSpec(TAG_KEYWORD_SEARCH)
				.setIndicator(getString(R.string.keyword_search_title),
						res.getDrawable(R.drawable.icon_keyword))
				.setContent(this));

		String strCityName;
		int nCityID = LocationService.getNearestCityID(this);
		// The nearest city ID is turned into its display name through the ID list's index.
		strCityName = mCityNames.get(mCityIDs.indexOf(nCityID)).toString();

		// Pass info to StationSearchResultActivity.
		Intent intent = new Intent(this, StationSearchResultActivity.class);
		intent.putExtra("nCityID", nCityID);
		intent.putExtra("strCityName",
				strCityName);
		intent.putExtra("strSearchKeyword", "");
		intent.putExtra("toShowNearbyStations", true);
		mTabHost.addTab(mTabHost
				.newTabSpec(TAG_NEARBY_SEARCH)
				.setIndicator(getString(R.string.nearby_search_title),
						res.getDrawable(R.drawable.icon_stops))
				.setContent(intent));

	}

	/**
	 * Only the keyword tag builds a view; any other tag returns null. The nearby tab is backed by
	 * an intent, not by this factory.
	 */
	public View createTabContent(String tag) {

		View vContent = null;

		if (tag.equals(TAG_KEYWORD_SEARCH)) {

			vContent = View.inflate(StationSearchActivity.this,
					R.layout.station_search_tab, null);

			View v = vContent
					.findViewById(R.id.station_search_edittext_part);
			TextView text;

			// The shared layout's spinner, spinner title and inner search button are hidden;
			// station_search_btn below starts the search instead.
			v.findViewById(R.id.spinner_title).setVisibility(View.GONE);
			v.findViewById(R.id.spinner).setVisibility(View.GONE);
			v.findViewById(R.id.button_search).setVisibility(View.GONE);

			text = (TextView) v.findViewById(R.id.edittext_title);
			text.setText(R.string.keyword_edittext_title);
			text.setTextAppearance(this,
					android.R.style.TextAppearance_Medium);

			fieldKeyword = (EditText) v.findViewById(R.id.editext_entry);
			fieldKeyword.setHint(R.string.keyword_edittext_hint);
			fieldKeyword
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						public void onFocusChange(View v, boolean hasFocus) {
							// Hides the soft keyboard once the entry field loses focus.
							if (!hasFocus) {
								// Hide soft keyboard.
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(),
										0);
							}
						}
					});

			// Set select city row.
			v = vContent.findViewById(R.id.station_search_select_city);
			v.setBackgroundResource(android.R.drawable.list_selector_background);
			v.setFocusable(true);
			// The Integer tag picks the case in rowClickListener's switch.
			v.setTag(Integer.valueOf(TAG_SELECT_CITY));
			v.setOnClickListener(rowClickListener);

			text = (TextView) v.findViewById(R.id.list_title);
			text.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			text.setText(R.string.keyword_search_city_title);
			textSelectCity = (TextView) v.findViewById(R.id.list_summary);

			// Set select category row.
			v = vContent.findViewById(R.id.station_search_select_category);
			v.setBackgroundResource(android.R.drawable.list_selector_background);
			v.setFocusable(true);
			v.setTag(Integer.valueOf(TAG_SELECT_CATEGORY));
			v.setOnClickListener(rowClickListener);

			text = (TextView) v.findViewById(R.id.list_title);
			text.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			text.setText(R.string.keyword_search_trans_category);
			textSelectTransCategory = (TextView) v
					.findViewById(R.id.list_summary);

			Button button = (Button) vContent
					.findViewById(R.id.station_search_btn);
			button.setOnClickListener(btnClickListener);
			
			// Called last because it needs the three views assigned above. It seeds an empty
			// keyword, the nearest city and every category checked.
			clearSettings();

		}

		return vContent;
	}

	/**
	 * Resets the keyword tab to its defaults. It is also called from the options menu, so each
	 * view is null-checked in case the tab content has not been built.
	 */
	private void clearSettings() {

		if (fieldKeyword != null)
			fieldKeyword.setText("");

		if (textSelectCity != null) {
			int nNearestCityID = LocationService.getNearestCityID(this);
			textSelectCity.setText(mCityNames.get(mCityIDs
					.indexOf(nNearestCityID)));
		}

		if (textSelectTransCategory != null) {
			// Checking every category makes the summary list every label.
			Arrays.fill(checkedTransCategoryItems, true);
			textSelectTransCategory.setText(getTransCategoryString());
		}

	}

	/**
	 * Opens a single-choice dialog for the city row or a multi-choice dialog for the category row,
	 * depending on the row's tag.
	 */
	private View.OnClickListener rowClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

			// Corresponds to different rows.
			switch (((Integer) v.getTag()).intValue()) {
			case TAG_SELECT_CITY: {
				// The empty array tells toArray the element type; a new array of the right size is
				// allocated.
				CharSequence[] items = {};
				// Pre-selects the entry that equals the summary text, or nothing when indexOf
				// gives -1.
				int checkedItem = mCityNames.indexOf(textSelectCity.getText());
				builder.setTitle(R.string.keyword_search_city_prompt_title);
				builder.setSingleChoiceItems(mCityNames.toArray(items),
						checkedItem, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								textSelectCity.setText(mCityNames.get(which));
								dialog.dismiss();
							}
						});
			}
				break;
			case TAG_SELECT_CATEGORY:
				// Toggles change only this clone, so Cancel leaves the saved flags untouched.
				// Confirm swaps the clone in as the new flag array.
				final boolean[] checkedItems = checkedTransCategoryItems
						.clone();

				builder.setTitle(R.string.keyword_search_trans_category_prompt);
				builder.setMultiChoiceItems(R.array.timetable_category,
						checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								checkedItems[which] = isChecked;
							}
						});
				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								checkedTransCategoryItems = checkedItems;
								textSelectTransCategory
										.setText(getTransCategoryString());
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(R.string.cancel, null);
				break;
			}

			// Set fullscreen mode to dialog.
			AlertDialog dialog = builder.create();
			// The window flag is set before show so the dialog opens fullscreen.
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();

		}
	};

	/**
	 * Turns the flags into a bitmask, rejects an empty choice, then looks up the city ID by the
	 * shown name and starts the search.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			// Get transportation category.
			int nCategoryBitmask = 0;
			// Flag i sets bit 1<<i; for example, flags true, false, true give 1|4 = 5.
			for (int nVal = 1, i = 0; i < checkedTransCategoryItems.length; nVal <<= 1, i++)
				if (checkedTransCategoryItems[i])
					nCategoryBitmask |= (nVal);

			// Check if category is set.
			if (nCategoryBitmask == 0) {
				Macro.createDialog(v.getContext(),
						Macro.DIALOG_INCORRECT_INPUT).show();
				return;
			}

			// Get city ID for query.
			String strCityName = textSelectCity.getText().toString();
			String strKeyword = fieldKeyword.getText().toString();
			int nCityID = mCityIDs.get(mCityNames.indexOf(strCityName));

			// Request data.
			try {
				showStationSearchResult(v.getContext(), nCategoryBitmask,
						nCityID, strCityName, strKeyword);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * Joins the labels of the checked flags with "、". For example, flags 0 and 2 checked give
	 * label0、label2; no flag checked gives an empty string.
	 */
	private String getTransCategoryString() {

		CharSequence[] items = getResources().getTextArray(
				R.array.timetable_category);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < checkedTransCategoryItems.length; i++) {
			if (checkedTransCategoryItems[i]) {
				if (sb.length() == 0)
					sb.append(items[i]);
				else
					sb.append("、").append(items[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Same joining as getTransCategoryString, but driven by a bitmask. Only bits below the label
	 * count are looked at, so mask 6 gives label1、label2.
	 */
	public static String getCategoryString(Context context, int nCategoryBitmask) {

		CharSequence[] items = context.getResources().getTextArray(
				R.array.timetable_category);
		StringBuffer sb = new StringBuffer();
		for (int i = 0, nVal = 1; i < items.length; nVal <<= 1, i++) {
			if ((nCategoryBitmask & nVal) > 0) {
				if (sb.length() == 0)
					sb.append(items[i]);
				else
					sb.append("、").append(items[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Values below CATEGORY_ID_BUS are taken as bitmasks already. Listed category IDs become their
	 * single-bit masks, and any other value in that range passes through unchanged. The task then
	 * runs asynchronously, so this returns before any result arrives.
	 */
	public static void showStationSearchResult(Context context,
			int nCategoryBitmask, int nCityID, String strCityName,
			String strKeyword) throws Exception {

		// Map category codes from 1101 upwards to single category bits.
		if (nCategoryBitmask >= WebSearch.CATEGORY_ID_BUS) {
			int nCategoryNew;
			switch (nCategoryBitmask) {
			case WebSearch.CATEGORY_ID_BUS:
				nCategoryNew = WebSearch.CATEGORY_MASK_BUS;
				break;
			case WebSearch.CATEGORY_ID_METRO:
				nCategoryNew = WebSearch.CATEGORY_MASK_METRO;
				break;
			case WebSearch.CATEGORY_ID_LONG_DST:
				nCategoryNew = WebSearch.CATEGORY_MASK_LONG_DST;
				break;
			case WebSearch.CATEGORY_ID_TRAIN:
				nCategoryNew = WebSearch.CATEGORY_MASK_TRAIN;
				break;
			case WebSearch.CATEGORY_ID_HSR:
				nCategoryNew = WebSearch.CATEGORY_MASK_HSR;
				break;
			case WebSearch.CATEGORY_ID_AIRLINE:
				nCategoryNew = WebSearch.CATEGORY_MASK_AIRLINE;
				break;
			case WebSearch.CATEGORY_ID_FERRY:
				nCategoryNew = WebSearch.CATEGORY_MASK_FERRY;
				break;
			default:
				nCategoryNew = nCategoryBitmask;
				break;
			}
			nCategoryBitmask = nCategoryNew;
		}

		StationSearchTask task = new StationSearchTask(context,
				nCategoryBitmask, nCityID, strCityName, strKeyword);
		task.execute();
	}

	/**
	 * Holds the search parameters given at construction and shows a progress dialog while
	 * WebSearch runs on a background thread.
	 */
	static class StationSearchTask extends AsyncTask<Void, Void, JSONArray> {

		private Context context;
		private int nCategoryBitmask;
		private int nCityID;
		private String strCityName;
		private String strKeyword;
		private Dialog mDialog;

		public StationSearchTask(Context context, int nCategoryBitmask,
				int nCityID, String strCityName, String strKeyword) {

			this.context = context;
			this.nCategoryBitmask = nCategoryBitmask;
			this.nCityID = nCityID;
			this.strCityName = strCityName;
			this.strKeyword = strKeyword;

		}

		protected void onPreExecute() {
			mDialog = Macro
					.createDialog(context,
							Macro.DIALOG_PROGRESS);
			// Dismissing the progress dialog, for example with the back key, cancels the task.
			// After a cancel, onCancelled runs instead of onPostExecute, so no result screen
			// opens.
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					StationSearchTask.this.cancel(true);
				}
			});
			mDialog.show();
		}

		protected void onPostExecute(JSONArray result) {
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// Do nothing, as the dialog is already undisplayed.
			}

			// An error object at index 0 is checked first. An empty array gives null here and
			// falls through to the no-result dialog. Any other result opens the result activity.
			JSONObject jsonObj = result.optJSONObject(0);
			if (jsonObj != null && jsonObj.has("Error"))
				Toast.makeText(context, jsonObj.optString("Error"),
						Toast.LENGTH_LONG).show();
			else if (result.length() == 0)
				Macro.createDialog(context, Macro.DIALOG_NO_SEARCH_RESULT)
						.show();
			else {
				Intent intent = new Intent(context,
						StationSearchResultActivity.class);

				// Pass extras to next activity.
				intent.putExtra(KEY_SEARCH_CATEGORY, nCategoryBitmask);
				intent.putExtra(
						"nCityID",
						nCityID);
				intent.putExtra(
						"strCityName",
						strCityName);
				intent.putExtra(
						"strSearchKeyword",
						strKeyword);

				// Convert result to string in order to pass to next activity.
				String strSearchResult = result.toString();
				intent.putExtra(
						"strSearchResult",
						strSearchResult);

				context.startActivity(intent);
			}
		}

		protected void onCancelled() {
			DebugHelper.debugLog("StationSearchTask", "StationSearchTask is cancelled by user.");
		}

		/**
		 * Reads the current latitude and longitude and queries by location, category, city and
		 * keyword, which may be empty.
		 */
		protected JSONArray doInBackground(Void... params) {

			double dLat = LocationService.getLatitude(context);
			double dLon = LocationService.getLongitude(context);

			WebSearch webSearch = new WebSearch(context);
			return webSearch.getStationsByLoc(nCategoryBitmask, nCityID,
					strKeyword, dLat, dLon);
		}

	}
}
