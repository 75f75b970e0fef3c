/*
 * Shows the routes passed in by the caller as up to three tabs, one per route, each with a summary
 * (total time, transfers, walking distance, fare) above the route's points and legs in order. The
 * route JSON is parsed into mRoutesList in onCreate, and TabHost then asks createTabContent to
 * build each tab, which stores the tab's root layout in layoutMap. Tapping a ride leg runs
 * LoadMoreRoutesTask to fetch alternatives between that leg's two points and lists them in a
 * choice dialog. A pick replaces the leg in mRoutesList, and the stored layout is cleared and
 * rebuilt. Map buttons open RoutingResultMapActivity with the current tab's route and a point
 * index.
 */
package com.tortafen.gotcha.transit.transit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseTabActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutingResultListActivity extends BaseTabActivity implements
		TabContentFactory {
	/**
	 * Intent extra key whose value is a JSON array string; each element is a route object holding
	 * "points" and "lines" arrays.
	 */
	public static final String KEY_ROUTES = "planned_routes";
	/**
	 * Tab tags for the first three routes only; any route after the third gets no tab.
	 */
	private static final String TAG_ROUTE_1 = "route_1";
	private static final String TAG_ROUTE_2 = "route_2";
	private static final String TAG_ROUTE_3 = "route_3";
	/**
	 * Static so the static LoadMoreRoutesTask can read it in doInBackground; each onCreate
	 * overwrites it for every instance.
	 */
	private static String RequestTime;

	/**
	 * 所有路徑搜尋結果的集合
	 */
	private ArrayList<JSONObject> mRoutesList = new ArrayList<JSONObject>();
	/**
	 * Maps a tab index to the root layout built for that tab, so a later pick from the
	 * alternatives dialog can clear and refill it.
	 */
	private HashMap<Integer, LinearLayout> layoutMap = new HashMap<Integer, LinearLayout>();
	private TabHost mTabHost;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent callerIntent = getIntent();

		// Malformed JSON ends parsing early; routes read before the failure stay in the list, and
		// with none there are no tabs.
		try {
			// 把每個Tab的資料存成
			JSONArray mRoutes = new JSONArray(
					callerIntent.getStringExtra(KEY_ROUTES));
			for (int i = 0; i < mRoutes.length(); i++) {
				mRoutesList.add(mRoutes.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String nTime = callerIntent.getStringExtra("startTime");
		String nDate = callerIntent.getStringExtra("startDate");
		// Joins the caller's date and time into one timestamp for the alternative-route query; for
		// example a time of "08:30" gives "<date>T08:30:00".
		RequestTime = String.format("%sT%s:00", nDate, nTime);

		// Must run after mRoutesList is filled, because the number of tabs depends on its size.
		setTabHost();

		TabWidget mTabWidget = getTabWidget();
		int height = getResources().getDimensionPixelSize(
				R.dimen.default_tabwidget_height);
		// The tab widget only has children after setTabHost has added the tabs; each one is forced
		// to the same height.
		for (int i = 0; i < mTabWidget.getChildCount(); i++) {
			mTabWidget.getChildAt(i).getLayoutParams().height = height;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids, including the help dialog shown from the options menu, are built by
		// Macro.createDialog.
		return Macro.createDialog(this, id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Macro.MENU_USAGE_HELP, Menu.NONE, R.string.options_menu_help)
				.setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, Macro.MENU_MAP_MODE, Menu.NONE, R.string.options_menu_map_mode)
				.setIcon(android.R.drawable.ic_menu_mapmode);
		menu.add(Menu.NONE, Macro.MENU_BACK_TO_HOME, Menu.NONE, R.string.options_menu_back_to_home)
				.setIcon(R.drawable.ic_menu_home);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case Macro.MENU_BACK_TO_HOME:
			MainActivity.backToHome(this);
			break;

		case Macro.MENU_MAP_MODE:
			// Map mode opens the current tab's route with point 0, the start, as the focus.
			startRoutingMap(0);
			break;
			
		case Macro.MENU_USAGE_HELP:
			showDialog(Macro.DIALOG_HELP_TRANSIT_IN_LIST_MODE);
			break;
			
		default:
			// Unknown ids return false so the framework can still handle them.
			ret = false;
			break;
		}

		return ret;
	}

	/**
	 * 設定 Tab 的 title
	 */
	private void setTabHost() {
		mTabHost = getTabHost();

		// Each tab uses this activity as its TabContentFactory, so createTabContent builds its
		// content.
		if (mRoutesList.size() >= 1) {
			mTabHost.addTab(mTabHost.newTabSpec(TAG_ROUTE_1)
					.setIndicator(getString(R.string.route_1)).setContent(this));
		}
		if (mRoutesList.size() >= 2) {
			mTabHost.addTab(mTabHost.newTabSpec(TAG_ROUTE_2)
					.setIndicator(getString(R.string.route_2)).setContent(this));
		}
		if (mRoutesList.size() >= 3) {
			mTabHost.addTab(mTabHost.newTabSpec(TAG_ROUTE_3)
					.setIndicator(getString(R.string.route_3)).setContent(this));
		}
	}

	/**
	 * 設定tab中的View
	 */
	@Override
	public View createTabContent(String tag) {
		LinearLayout lLayout = new LinearLayout(this);
		lLayout.setOrientation(LinearLayout.VERTICAL);

		// The index comes from the current tab, not the tag, and serves as both the layoutMap key
		// and the index into mRoutesList.
		int index = mTabHost.getCurrentTab();
		if (layoutMap.containsKey(index)) {
			// A layout stored earlier for the same index is replaced by the new one.
			layoutMap.remove(index);
		}
		layoutMap.put(index, lLayout);

		return setViewsInTabContent(index, lLayout);
	}

	/**
	 * 以 ListView 顯示路線摘要與各段路線
	 */
	private View setViewsInTabContentNew(ViewGroup layout, JSONArray jsArrPoints, JSONArray jsArrLines) {
		int nTotalTime = 0, nRoutingTimes = 0, nWalkDst = 0, nTotalPrice = 0;

		ViewGroup v = (ViewGroup) ViewGroup.inflate(this,
				R.layout.routing_summary, null);
		v.findViewById(R.id.btn_map_summary).setVisibility(View.GONE);
		ImageButton ib = new ImageButton(this);
		ib.setBackgroundDrawable(null);
		ib.setImageResource(R.drawable.icon_search);
		ib.setTag(new Integer(0));
		ib.setOnClickListener(mBtnMapOnClickListener);
		v.addView(ib);
		layout.addView(v);

		int length = jsArrLines.length();
		for (int i = 0; i < length; i++) {
			// 取得交通工具的資料
			try {
				JSONObject jsObj = jsArrLines.getJSONObject(i);
				int category = jsObj.getInt("category"); // 交通工具種類
				int period = jsObj.getInt("period"); // 搭乘或步行所需時間
				int price = jsObj.getInt("price"); // 票價
				String schedule = jsObj.getString("schedule").trim(); // 前往方式

				// Periods are added by magnitude, so a negative period still adds its length.
				nTotalTime += Math.abs(period);

				// Category 0 is a walking leg, and its schedule field holds the walking distance;
				// every other category counts as one ride.
				if (category != 0) {
					nRoutingTimes++;
				} else {
					// 步行距離是存在schedule欄位中
					try {
						nWalkDst += Integer.parseInt(schedule);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				// For train and high-speed rail the schedule is "start,end" in minutes, split and
				// rebuilt as two time strings.
				if (category == Macro.TRANS_CATEGORY_TRAIN || category == Macro.TRANS_CATEGORY_HSR) {
					String[] times = schedule.split(",");
					int startTime = Integer.parseInt(times[0]);
					int endTime = Integer.parseInt(times[1]);
					schedule = "發車時鍵" + getTimeString(startTime) + "\n"
							+ "到站時間" + getTimeString(endTime);
				}

				// Negative prices are left out of the total.
				if (price >= 0) {
					nTotalPrice += price;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
		}

		// 讀取路線摘要資料
		TextView tvTotalTime = (TextView) v.findViewById(R.id.time_field);
		TextView tvRoutingTimes = (TextView) v
				.findViewById(R.id.routing_times_field);
		TextView tvWalkDst = (TextView) v.findViewById(R.id.walk_distance_field);
		TextView tvTotalPrice = (TextView) v
				.findViewById(R.id.total_price_field);

		// 設定摘要資料
		tvTotalTime.setText(getTimeString(nTotalTime));
		// 轉乘應該是搭乘段數-1
		tvRoutingTimes.setText(new StringBuilder(String.valueOf(
				nRoutingTimes != 0 ? (nRoutingTimes - 1) : 0)).append("次").toString());
		tvWalkDst.setText(getDistString(String.valueOf(nWalkDst)));

		if (nTotalPrice < 0) {
			tvTotalPrice.setText(R.string.tab_cannot_get_ticketfee_hint);
		} else {
			tvTotalPrice.setText(new StringBuilder(String.valueOf(nTotalPrice))
					.append("元").toString());
		}
		
		ListView list = new ListView(this);
		// The adapter interleaves points and lines, with divider rows between them.
		list.setAdapter(new RoutingListAdapter(this, jsArrPoints, jsArrLines));
		list.setOnItemClickListener(routingListListener);
		list.setDividerHeight(0);
		list.setDivider(null);
		layout.addView(list);
		
		return layout;
	}
	
	/**
	 * Fills layout with the summary and a scrollable column of start point, then for each leg the
	 * leg and its destination point. The layout is returned even on bad data.
	 */
	private View setViewsInTabContent(int index, ViewGroup layout) {
		JSONArray jsArrPoints;
		JSONArray jsArrLines;

		try {
			JSONObject obj = mRoutesList.get(index);
			jsArrPoints = obj.getJSONArray("points");
			jsArrLines = obj.getJSONArray("lines");

			// Every leg must join two points, so N lines need N+1 points; for example 3 lines with
			// 4 points pass and 3 with 3 fail. A mismatch shows a toast and leaves the layout
			// empty.
			if (jsArrPoints.length() != jsArrLines.length() + 1) {
				DebugHelper.debugLog("Data error", "routing points and lines is not matched!!!");
				Toast.makeText(this, R.string.search_result_parse_error_hint,
						Toast.LENGTH_LONG).show();
				return layout;
			}
		} catch (Exception e) {
			if (DebugHelper.checkOpen()) {
				e.printStackTrace();
			}
			Toast.makeText(this, R.string.search_result_parse_error_hint,
					Toast.LENGTH_LONG).show();
			return layout;
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 讀取路線摘要資料
		LinearLayout llSummary = (LinearLayout) inflater.inflate(
				R.layout.routing_summary, null);
		// The summary's map button carries index 0, so it opens the map at the first point.
		llSummary.findViewById(R.id.btn_map_summary).setOnClickListener(
				mBtnMapOnClickListener);
		llSummary.findViewById(R.id.btn_map_summary).setTag(new Integer(0));
		TextView tvTotalTime = (TextView) llSummary
				.findViewById(R.id.time_field);
		TextView tvRoutingTimes = (TextView) llSummary
				.findViewById(R.id.routing_times_field);
		TextView tvWalkDst = (TextView) llSummary
				.findViewById(R.id.walk_distance_field);
		TextView tvTotalPrice = (TextView) llSummary
				.findViewById(R.id.total_price_field);

		layout.addView(llSummary);

		// 新增垂直可捲動的View
		ScrollView scrollView = new ScrollView(this);
		layout.addView(scrollView);
		LinearLayout lLayoutScroll = new LinearLayout(this);
		lLayoutScroll.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(lLayoutScroll);

		// 取得所有路線起終點縣市資料
		LinkedHashMap<Integer, String> townMap = LocalDataHelper.getTownData(this);

		// 取得 出發點 資料
		String strPointName = null;
		String strRegion = null;
		try {
			// A missing field throws and leaves strPointName or strRegion null, so the start row
			// shows empty text.
			JSONObject jsPoint = jsArrPoints.getJSONObject(0);
			jsPoint.getInt("id");
			strPointName = jsPoint.getString("name").trim();
			strRegion = townMap.get(jsPoint.getInt("region"));

			JSONObject jsLine = jsArrLines.getJSONObject(0);
			jsLine.getInt("category");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 繪製出發點
		LinearLayout llPoint = (LinearLayout) inflater.inflate(
				R.layout.routing_point, null);
		((TextView) llPoint.findViewById(R.id.routing_point_name))
				.setText(strPointName);
		((TextView) llPoint.findViewById(R.id.routing_point_region))
				.setText(strRegion);
		llPoint.findViewById(R.id.btn_map_point).setOnClickListener(
				mBtnMapOnClickListener);
		// Point buttons carry their index in the points array; the start point is 0.
		llPoint.findViewById(R.id.btn_map_point).setTag(new Integer(0));

		lLayoutScroll.addView(llPoint);

		// 算出路徑總時間、單純步行的距離
		int nTotalTime = 0, nRoutingTimes = 0, nWalkDst = 0, nTotalPrice = 0;

		// 繪製路徑與路線
		Bitmap defaultPointIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.pin_balloon);
		// Indexed by category minus TRANS_CATEGORY_BUS, so categories below bus have no entry
		// here.
		String[] trans = getResources().getStringArray(
				R.array.timetable_category);

		// Leg i runs from point i to point i+1.
		for (int i = 0; i < jsArrLines.length(); i++) {
			int nCategoryID;
			int nPeriod;
			int nPrice;
			String strLineName;
			String strSchedule;
			String strLineTag;

			// 取得交通工具的資料
			try {
				JSONObject jsLine = jsArrLines.getJSONObject(i);
				// Any failure reading a leg ends the loop, so later legs are not drawn; the
				// summary still shows the totals of the legs read so far.
				int nRoutID = jsLine.getInt("RouteID");
				nCategoryID = jsLine.getInt("category"); // 交通工具種類
				nPeriod = jsLine.getInt("period"); // 搭乘或步行所需時間
				nPrice = jsLine.getInt("price"); // 票價
				strLineName = jsLine.getString("name").trim(); // 路線名稱
				strSchedule = jsLine.getString("schedule").trim(); // 前往方式

				// 取得目的地資料
				JSONObject jsPoint = jsArrPoints.getJSONObject(i + 1);
				jsPoint.getInt("id");
				strPointName = jsPoint.getString("name").trim();
				strRegion = townMap.get(jsPoint.getInt("region"));

				// Comma-separated tag "index,name,category,startPointId,endPointId", split back
				// apart by mBtnMoreOnClickListener; for example "1,Red,2,101,205".
				strLineTag = new StringBuilder()
						.append(i)
						.append(",")
						.append(strLineName)
						.append(",")
						.append(nCategoryID)
						.append(",")
						.append(jsArrPoints.getJSONObject(i).getInt("id"))
						.append(",")
						.append(jsArrPoints.getJSONObject(i + 1).getInt("id"))
						.toString();
				
				CommonDBHelper.DBData dbData = new CommonDBHelper.DBData();
				dbData.title = strLineName;
				dbData.dataID = nRoutID;
				dbData.categoryID = nCategoryID;
				// Timetable categories (train, high-speed rail, airline) also carry the departure
				// and arrival point names and the fee.
				switch (nCategoryID) {
				case Macro.TRANS_CATEGORY_BUS:
				case Macro.TRANS_CATEGORY_METRO:
				case Macro.TRANS_CATEGORY_LONG_DST:
				case Macro.TRANS_CATEGORY_FERRY:
					dbData.summary = strSchedule;
					break;
				case Macro.TRANS_CATEGORY_TRAIN:
				case Macro.TRANS_CATEGORY_HSR:
				case Macro.TRANS_CATEGORY_AIRLINE:
					dbData.summary = strSchedule;
					dbData.depart = jsArrPoints.getJSONObject(i).getString("name").trim();
					dbData.arrival = jsArrPoints.getJSONObject(i + 1).getString("name").trim();
					dbData.fee = nPrice;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}

			nTotalTime += Math.abs(nPeriod);

			// For walking legs the schedule is the distance; text that is not a number adds
			// nothing.
			if (nCategoryID == 0) {
				// 單純步行的距離是存在schedule欄位中
				try {
					nWalkDst += Integer.parseInt(strSchedule);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			if (nPrice >= 0) {
				nTotalPrice += nPrice;
			}

			// Start and end are minutes split into hours and minutes; for example "485,530" gives
			// 8時5分 and 8時50分. Text that does not parse stays as it was.
			if (nCategoryID == Macro.TRANS_CATEGORY_TRAIN || nCategoryID == Macro.TRANS_CATEGORY_HSR) {
				try {
					String[] times = strSchedule.split(",");
					int startTime = Integer.parseInt(times[0]);
					int endTime = Integer.parseInt(times[1]);
					strSchedule = "發車時鍵："
							+ String.valueOf(startTime / 60) + "時"
							+ String.valueOf(startTime % 60) + "分"
							+ "\n到站時間：" + String.valueOf(endTime / 60)
							+ "時" + String.valueOf(endTime % 60) + "分";
				} catch (Exception e) {
					// 格式不符時保留原本的內容
				}
			}

			LinearLayout llLine = (LinearLayout) inflater.inflate(
					R.layout.routing_line, null);
			((TextView) llLine.findViewById(R.id.routing_line_name))
					.setText(strLineName);
			llLine.findViewById(R.id.routing_line_name)
					.setOnLongClickListener(mLongClickListener);

			// 步行路線: 顯示距離與時間，不顯示更多按鈕
			if (nCategoryID == 0) {
				((TextView) llLine.findViewById(R.id.routing_line_time_n_fee))
						.setText(getDistString(strSchedule));
				((TextView) llLine.findViewById(R.id.routing_line_schedule))
						.setText(getTimeString(nPeriod));
				llLine.findViewById(R.id.routing_line_more).setVisibility(
						View.GONE);
			} else {
				String strPnp = "";
				String strCategory;
				try {
					// 大眾運輸工具
					strCategory = "["
							+ trans[nCategoryID - Macro.TRANS_CATEGORY_BUS]
							+ "]";
					String strPassage;
					// Airline and ferry legs use their own duration prefix; all other categories
					// use the common one.
					if (nCategoryID == Macro.TRANS_CATEGORY_AIRLINE || nCategoryID == Macro.TRANS_CATEGORY_FERRY) {
						strPassage = getString(R.string.passage_airline_ferry);
					} else {
						strPassage = getString(R.string.passage_common);
					}
					strPnp = new StringBuilder(strPassage)
							.append(getTimeString(nPeriod))
							.append((nPrice > 0) ? (", " + nPrice + "元") : "")
							.toString();
				} catch (Exception e) {
					// 無法取得交通工具種類名稱
					strCategory = "";
				}
				((TextView) llLine.findViewById(R.id.routing_line_time_n_fee)).setText(strCategory + strPnp);
				((TextView) llLine.findViewById(R.id.routing_line_schedule)).setText(strSchedule);

				// Both the more button and the whole row carry the tag and listener, so tapping
				// either opens the alternatives.
				llLine.findViewById(R.id.routing_line_more)
						.setOnClickListener(mBtnMoreOnClickListener);
				llLine.findViewById(R.id.routing_line_more).setTag(
						strLineTag);
				
				llLine.setFocusable(true);
				llLine.setOnClickListener(mBtnMoreOnClickListener);
				llLine.setTag(strLineTag);
				
				nRoutingTimes++;
			}

			// 繪製分隔用的直線
			View llDivider = inflater.inflate(
					R.layout.common_divider, null);
			lLayoutScroll.addView(llDivider);
			lLayoutScroll.addView(llLine);

			// 繪製目的地
			LinearLayout llPoint1 = (LinearLayout) inflater.inflate(
					R.layout.routing_point, null);

			// 最後一站用終點圖示
			if (i == jsArrLines.length() - 1) {
				((ImageView) llPoint1.findViewById(R.id.routing_point_icon))
						.setImageResource(R.drawable.end_place);
			} 
			// 其他點則用路線順序圖示
			else {
				((ImageView) llPoint1.findViewById(R.id.routing_point_icon))
						.setImageBitmap(drawTextIntoBitmap(defaultPointIcon,
								i));
			}
			((TextView) llPoint1.findViewById(R.id.routing_point_name))
					.setText(strPointName);
			((TextView) llPoint1.findViewById(R.id.routing_point_region))
					.setText(strRegion);
			llPoint1.findViewById(R.id.routing_point_name)
					.setOnLongClickListener(mLongClickListener);
			llPoint1.findViewById(R.id.btn_map_point).setOnClickListener(
					mBtnMapOnClickListener);
			// i+1 is this destination's index in the points array, matching what the map activity
			// receives.
			llPoint1.findViewById(R.id.btn_map_point).setTag(
					new Integer(i + 1));

			llDivider = inflater.inflate(
					R.layout.common_divider, null);
			lLayoutScroll.addView(llDivider);
			lLayoutScroll.addView(llPoint1);
		}

		// 設定摘要資料
		tvTotalTime.setText(getTimeString(nTotalTime));
		// 轉乘應該是搭乘段數-1
		tvRoutingTimes.setText(new StringBuilder(String.valueOf(
				nRoutingTimes != 0 ? (nRoutingTimes - 1) : 0)).append("次")
				.toString());
		tvWalkDst.setText(getDistString(String.valueOf(nWalkDst)));

		if (nTotalPrice < 0) {
			tvTotalPrice.setText(R.string.tab_cannot_get_ticketfee_hint);
		} else {
			tvTotalPrice.setText(new StringBuilder(String.valueOf(nTotalPrice))
					.append("元").toString());
		}

		return layout;
	}

	/**
	 * 在標點上畫上數字
	 * 
	 * @param bm
	 * @param nTextIndex
	 * @return 數字繪製完成的點圖示
	 */
	private Bitmap drawTextIntoBitmap(Bitmap bm, int nTextIndex) {
		// 文字
		String text = String.valueOf(nTextIndex + 1);
		Resources res = getResources();

		// 畫筆
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTextSize(res.getDimension(R.dimen.pin_balloon_text_size));
		paint.setTextAlign(Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		// 圖片寬高
		int x = bm.getWidth();
		int y = bm.getHeight();

		// 設置要生成Bitmap的長、寬、顏色
		Bitmap newBm = bm.copy(Bitmap.Config.ARGB_8888, true);
		// 指定畫布位置
		Canvas c = new Canvas(newBm);
		c.drawText(text, x / 2, y / 2
				- res.getDimensionPixelOffset(R.dimen.pin_balloon_text_y_offset),
				paint);

		return newBm;
	}

	/**
	 * Formats minutes by magnitude; for example 45 gives "45分鐘", 120 gives "2小時", and 135 gives
	 * "2小時15分鐘". Static so the task's list can use it too.
	 */
	public static String getTimeString(int nTimeInMin) {
		nTimeInMin = Math.abs(nTimeInMin);
		String strPeriod;

		if (nTimeInMin < 60) {
			strPeriod = String.format("%d分鐘", nTimeInMin);
		} else {
			if (nTimeInMin % 60 == 0) {
				strPeriod = String.format("%d小時", nTimeInMin / 60);
			} else {
				strPeriod = String.format("%d小時%d分鐘", nTimeInMin / 60,
						nTimeInMin % 60);
			}
		}

		return strPeriod;
	}

	/**
	 * Takes metres as text; text that does not parse counts as 0 and gives "0公尺". Below 1000 shows
	 * whole metres (999 gives "999公尺"); from 1000 up shows kilometres with two decimals (1500
	 * gives "1.50公里").
	 */
	public static String getDistString(String strWalkDst) {
		String strDist;

		int nWalkDst = 0;
		try {
			nWalkDst = Integer.parseInt(strWalkDst);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		if (nWalkDst >= 1000) {
			double dWalkDst = nWalkDst / 1000d;
			strDist = String.format("%.2f公里", dWalkDst);
		} else {
			strDist = new StringBuilder(String.valueOf(nWalkDst))
					.append("公尺").toString();
		}

		return strDist;
	}

	/**
	 * 長按時以 Toast 顯示文字內容
	 */
	private OnLongClickListener mLongClickListener = new OnLongClickListener() {
		// Only attached to TextViews, so the cast holds. Returning false leaves the long press
		// unconsumed.
		@Override
		public boolean onLongClick(View v) {
			Toast.makeText(v.getContext(), ((TextView) v).getText(),
					Toast.LENGTH_SHORT).show();
			return false;
		}
	};

	/**
	 * 顯示路線的資訊
	 */
	private OnClickListener mOnLineClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			CommonDBHelper.DBData dbData = (CommonDBHelper.DBData) v.getTag();
			Context context = v.getContext();
			
			try {
				switch (dbData.categoryID) {
				case Macro.TRANS_CATEGORY_BUS:
					// 顯示公車路線的相關資訊
					Macro.showBusLineInfo(context, dbData.dataID, dbData.title, dbData.summary, dbData.categoryID, false);
					break;
					
				case Macro.TRANS_CATEGORY_METRO:
				case Macro.TRANS_CATEGORY_FERRY:
					// 顯示XML路線和捷運路線的相關資訊
					Macro.showRouteInfo(context, dbData.categoryID, dbData.dataID, dbData.title, dbData.summary, false);
					break;
					
				case Macro.TRANS_CATEGORY_TRAIN:
				case Macro.TRANS_CATEGORY_HSR:
				case Macro.TRANS_CATEGORY_AIRLINE:
					Macro.showRouteInfoEx(context, dbData.categoryID, dbData.dataID, dbData.title, 
							dbData.summary, dbData.depart, dbData.arrival, dbData.fee);
					break;
					
				case Macro.TRANS_CATEGORY_LONG_DST:
					Macro.showBusLineInfo(context, dbData.dataID, dbData.title, dbData.summary, dbData.categoryID, false);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 顯示起點, 終點和轉乘點的資訊
	 */
	private OnClickListener mStopClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			CommonDBHelper.DBData dbData = (CommonDBHelper.DBData) v.getTag();
			Context context = v.getContext();
			
			try {
				switch (dbData.categoryID) {
				case Macro.TRANS_CATEGORY_BUS:
				case Macro.TRANS_CATEGORY_LONG_DST:
					// 顯示公車路線的相關資訊
					Macro.showBusStopInfo(context, dbData.categoryID, dbData.dataID, dbData.title, 
							dbData.summary, false, null);
					break;
					
				case Macro.TRANS_CATEGORY_METRO:
				case Macro.TRANS_CATEGORY_TRAIN:
				case Macro.TRANS_CATEGORY_HSR:
				case Macro.TRANS_CATEGORY_AIRLINE:
				case Macro.TRANS_CATEGORY_FERRY:
					// 顯示XML路線和捷運路線的相關資訊
					Macro.showStationInfo(context, dbData.categoryID, dbData.dataID, dbData.title, dbData.summary);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The view's tag must be an Integer point index.
	 */
	private OnClickListener mBtnMapOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			startRoutingMap((Integer) v.getTag());
		}
	};

	/**
	 * Parses the strLineTag-style tag; any parse failure falls back to the first leg, an empty
	 * name, the bus category and point ids 0.
	 */
	private OnClickListener mBtnMoreOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int indexOfLine, nCategoryID, nSPOID, nEPOID;
			String strRouteName;
			final int nTicketType = 15;

			try {
				final String[] tags = ((String) v.getTag()).split(",");
				indexOfLine = Integer.parseInt(tags[0]);
				strRouteName = tags[1];
				nCategoryID = Integer.parseInt(tags[2]);
				nSPOID = Integer.parseInt(tags[3]);
				nEPOID = Integer.parseInt(tags[4]);
			} catch (Exception e) {
				e.printStackTrace();
				indexOfLine = 0;
				strRouteName = "";
				nCategoryID = Macro.TRANS_CATEGORY_BUS;
				nSPOID = 0;
				nEPOID = 0;
			}

			final LoadMoreRoutesTask task = new LoadMoreRoutesTask(v.getContext(), indexOfLine, strRouteName);
			task.setOnPostExecutor(new LoadMoreRoutesTask.OnPostExecutor() {
				@Override
				public void onPost(int indexOfLine, JSONObject data) {
					// The route rebuilt is the one on the tab that is current when the alternative
					// is chosen.
					final int indexOfTab = mTabHost.getCurrentTab();
					JSONObject jsonObjTmp = mRoutesList.get(indexOfTab);
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("points", jsonObjTmp.getJSONArray("points"));
						JSONArray jsArrLinesTmp = jsonObjTmp.getJSONArray("lines");
						JSONArray jsArrLines = new JSONArray();
						for (int i = 0; i < jsArrLinesTmp.length(); i++) {
							JSONObject oldLine = jsArrLinesTmp.getJSONObject(i);
							// Only the chosen leg is swapped. For metro legs the old price is
							// copied into the new data, so the fare stays the same.
							if (i == indexOfLine) {
								if (oldLine.getInt("category") == Macro.TRANS_CATEGORY_METRO) {
									data.put("price", oldLine.getInt("price"));
								}
								jsArrLines.put(data);
							} else {
								jsArrLines.put(oldLine);
							}
						}
						jsonObj.put("lines", jsArrLines);
						// Replacing in place keeps tab indices aligned, so the map and later
						// rebuilds see the new leg.
						mRoutesList.remove(indexOfTab);
						mRoutesList.add(indexOfTab, jsonObj);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

					// Clears the tab's stored root and rebuilds it from the updated route.
					LinearLayout layout = layoutMap.get(indexOfTab);
					layout.removeAllViews();
					setViewsInTabContent(indexOfTab, layout);
				}
			});
			// Parameter order is category, start point id, end point id, ticket type.
			task.execute(nCategoryID, nSPOID, nEPOID, nTicketType);
		}
	};

	/**
	 * 查詢所有可能的路線
	 */
	static class LoadMoreRoutesTask extends
			AsyncTask<Integer, Void, JSONArray> {

		/**
		 * 產生 Dialog. 在onPreExecute()產生, onPostExecute()結束
		 */
		private Dialog mDialog;
		private Context mContext;
		int indexOfLine;
		private String strLineName;

		public LoadMoreRoutesTask(Context context, int indexOfLine,
				String strLineName) {
			mContext = context;
			this.indexOfLine = indexOfLine;
			this.strLineName = strLineName;
		}

		@Override
		protected void onPreExecute() {
			// Dismissing the progress dialog cancels the task, so onCancelled runs instead of
			// onPostExecute.
			mDialog = Macro.createDialog(mContext, Macro.DIALOG_PROGRESS);
			mDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							LoadMoreRoutesTask.this.cancel(true);
						}
					});
			mDialog.show();
		}

		@Override
		protected void onCancelled() {
			DebugHelper.debugLog("LoadMoreDataTask",
					"LoadMoreDataTask is cancelled by user.");
		}

		/**
		 * 參數順序 category, SPOID, EPOID, STC
		 */
		@Override
		protected JSONArray doInBackground(Integer... params) {
			int nCategoryID;
			int nSPOID;
			int nEPOID;
			// STC is always 15 here, whatever the fourth parameter is.
			int nSTC = 15;
			try {
				nCategoryID = params[0].intValue();
				nSPOID = params[1].intValue();
				nEPOID = params[2].intValue();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				nCategoryID = Macro.TRANS_CATEGORY_BUS;
				nSPOID = 0;
				nEPOID = 0;
			}

			WebSearch search = new WebSearch(mContext);
			return search.getRoutesByTwoPoints_RT(nCategoryID, nSPOID, nEPOID,
					nSTC, RequestTime);
		}

		public interface OnPostExecutor {
			public void onPost(int indexOfLine, JSONObject data);
		}

		OnPostExecutor onPostRunner;

		/**
		 * @param onPostExecutor
		 *            the onPostExecutor to set
		 */
		public void setOnPostExecutor(OnPostExecutor onPostExecutor) {
			this.onPostRunner = onPostExecutor;
		}

		@Override
		protected void onPostExecute(final JSONArray result) {
			try {
				// An IllegalArgumentException from dismiss is ignored so the results are still
				// handled.
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				; /* Do nothing. */
			}

			// 檢查是否有 Error 欄位
			JSONObject jsonObj = result.optJSONObject(0);
			if ((jsonObj != null) && jsonObj.has("Error")) {
				Toast.makeText(mContext, jsonObj.optString("Error"),
						Toast.LENGTH_LONG).show();
			} else {
				ArrayList<String> arrTitles = new ArrayList<String>();
				ArrayList<String> arrSummaries = new ArrayList<String>();
				// The result index of each listed entry, as skipped entries shift the list.
				final ArrayList<Integer> arrIndexes = new ArrayList<Integer>();

				String[] trans = mContext.getResources().getStringArray(
						R.array.timetable_category);

				for (int i = 0; i < result.length(); i++) {
					String title;
					String strSummary;

					try {
						JSONObject jsRoute = result.getJSONObject(i);
						title = jsRoute.getString("name");

						int nPrice = jsRoute.getInt("price");

						// A category outside the name array throws ArrayIndexOutOfBoundsException,
						// and that entry is skipped.
						String strCategory = "["
								+ trans[jsRoute.getInt("category") - Macro.TRANS_CATEGORY_BUS]
								+ "]";

						// The price is shown only when positive; otherwise the summary goes
						// straight to a new line.
						String strPnp = new StringBuilder("約")
								.append(RoutingResultListActivity
										.getTimeString(jsRoute.getInt("period")))
								.append((nPrice <= 0) ? "\n" : (", " + nPrice + "元\n"))
								.toString();

						String schedule = jsRoute.getString("schedule");

						strSummary = strCategory + strPnp + schedule;
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
						continue;
					}

					arrTitles.add(title);
					arrSummaries.add(strSummary);
					arrIndexes.add(i);
				}

				// If no entry parsed, the no-result dialog is shown instead of the list.
				if (arrTitles.size() == 0) {
					Macro.createDialog(mContext, Macro.DIALOG_NO_SEARCH_RESULT).show();
				} else {
					String[] strTitles = new String[arrTitles.size()];
					String[] strSummaries = new String[arrSummaries.size()];
					arrTitles.toArray(strTitles);
					arrSummaries.toArray(strSummaries);
					final Macro.AlertListAdapter mAdapter = new Macro.AlertListAdapter(
							mContext, strTitles, strSummaries);
					// Preselects the entry whose title matches the current leg's name; with no
					// match this is -1 and nothing is selected.
					int checkedItem = arrTitles.indexOf(strLineName);
					mAdapter.setTitleSingleLine(false);
					mAdapter.setSelectionPos(checkedItem);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setTitle(R.string.possible_routes)
							.setSingleChoiceItems(mAdapter, checkedItem,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											mAdapter.setSelectionPos(which);
											mAdapter.getListView()
													.invalidate();
											mAdapter.notifyDataSetChanged();

											// Maps the list row back to its result index before
											// passing the data to the callback.
											JSONObject data = result
													.optJSONObject(arrIndexes.get(which));
											if ((onPostRunner != null)
													&& (data != null)) {
												onPostRunner.onPost(indexOfLine,
														data);
											}
											dialog.dismiss();
										}
									})
							.setNeutralButton(R.string.cancel, null);
					AlertDialog dialog = builder.create();
					dialog.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					dialog.show();
				}
			}
		}
	}

	/**
	 * Sends the current tab's whole route as a JSON string with the point index. With no tabs or a
	 * bad index the exception is printed and nothing starts.
	 */
	private void startRoutingMap(int pointIndex) {
		try {
			JSONObject object = mRoutesList.get(mTabHost.getCurrentTab());

			Intent intent = new Intent(this, RoutingResultMapActivity.class);
			intent.putExtra("curr_route", object.toString());
			intent.putExtra("curr_type", RoutingResultMapActivity.TYPE_POINT);
			intent.putExtra("curr_index", pointIndex);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A list position p gives real position p/2. Even real positions are points (index real/2),
	 * odd ones are legs (index (real-1)/2). For a leg it builds the same tag format as strLineTag;
	 * for example p=6 gives real 3, leg 1, between the ids of points 1 and 2.
	 */
	private OnItemClickListener routingListListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			final RoutingListAdapter adapter = (RoutingListAdapter) parent.getAdapter();
			final int positionReal = adapter.getRealPosition(position);
			
			if (positionReal % 2 == 0) {
				// Point item.
				v.setTag(Integer.valueOf(positionReal / 2));
				mBtnMapOnClickListener.onClick(v);
			} else {
				// Line item
				final StringBuffer builder = new StringBuffer();
				builder.append((positionReal - 1) / 2).append(",");	// index
				final Object obj = adapter.getItem(positionReal);
				if (obj != null) {
					final JSONObject jsObj = (JSONObject) obj;
					// If the leg object is missing, the name and category are left out, the tag
					// then fails to parse, and mBtnMoreOnClickListener uses its defaults.
					builder.append(jsObj.optString("name").trim()).append(",").append(jsObj.optInt("category")).append(","); // name, category
				}
				builder.append(adapter.getItemId(positionReal - 1)).append(",").append(adapter.getItemId(positionReal + 1)); // spoid, epoid
				v.setTag(builder.toString());
				mBtnMoreOnClickListener.onClick(v);
			}
		}
	};
	
	/**
	 * ListView adapter that alternates point and leg rows with divider rows between them, drawing
	 * a ringed icon for each row.
	 */
	static class RoutingListAdapter extends BaseAdapter {

		private static final int STROKE_WIDTH = 3;
		private static final int LEFT_MARGIN = 10;

		private Resources mRes;
		private LinkedHashMap<Integer, String> mTownMap;
		private String[] mTrans;
		private String mPassageAirlineFerry;
		private String mPassageCommon;
		private LayoutInflater mInflater;
		
		private JSONArray mPoints;
		private JSONArray mLines;
		private int mItemCount;
		private int mDividerCount;
		
		private float mStrokeWidth;
		private int mLeftMargin;
		private Paint mStrokePaint;
		private Paint mTextPaint;
		private Bitmap mIconBitmap;
		private float mX;
		private float mY;
		
		private int mMinHeight;
		private int mPaddingRight;

		public RoutingListAdapter(Context ctx, JSONArray jsPoints, JSONArray jsLines) {
			mRes = ctx.getResources();
			mTownMap = LocalDataHelper.getTownData(ctx);
			mTrans = mRes.getStringArray(R.array.timetable_category);
			mPassageAirlineFerry = mRes.getString(R.string.passage_airline_ferry);
			mPassageCommon = mRes.getString(R.string.passage_common);
			mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			mPoints = jsPoints;
			mLines = jsLines;
			// For example 3 points and 2 lines make 5 items and 4 dividers, so getCount returns 9.
			mItemCount = jsPoints.length() + jsLines.length();
			mDividerCount = mItemCount - 1;
			
			final float density = mRes.getDisplayMetrics().density;
			// Stroke width and margin are converted from dp to pixels using the screen density.
			mStrokeWidth = STROKE_WIDTH * density;
			mLeftMargin = (int) (LEFT_MARGIN * density);
			
			mStrokePaint = new Paint();
			mStrokePaint.setAntiAlias(true);
			mStrokePaint.setColor(Color.WHITE);
			mStrokePaint.setStyle(Paint.Style.STROKE);
			mStrokePaint.setStrokeWidth(mStrokeWidth);
			
			mTextPaint = new Paint();
			mTextPaint.setAntiAlias(true);
			mTextPaint.setColor(Color.WHITE);
			mTextPaint.setTextAlign(Align.CENTER);
			mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			mTextPaint.setTextSize(mRes.getDimension(R.dimen.transit_pin_balloon_text_size));
			
			mIconBitmap = BitmapFactory.decodeResource(mRes, R.drawable.transit_pin_balloon);
			mX = mIconBitmap.getWidth() / 2; 
			// Baseline that centres the text vertically in the balloon: half of the icon height
			// plus the text size minus the descent.
			mY = (mIconBitmap.getHeight() + mTextPaint.getTextSize() - mTextPaint.descent()) / 2f;
			
			final LinearLayout v = (LinearLayout) mInflater.inflate(R.layout.routing_list_item, null);
			// Measured unconstrained, so the row's own height is known.
			v.measure(0, 0);
			// Stored as the minimum height for content rows, because recycled divider rows have
			// theirs set to 0.
			mMinHeight = v.getMeasuredHeight();
			mPaddingRight = v.getPaddingRight();
		}

		/**
		 * Takes a list position; odd list positions are dividers.
		 */
		private boolean isDivider(int position) {
			return (position % 2) != 0;
		}
		
		public int getRealPosition(int position) {
			return position / 2;
		}
		
		/**
		 * Dividers and walking legs cannot be clicked; points and ride legs can.
		 */
		@Override
		public boolean isEnabled(int position) {
			if (isDivider(position)) return false;
			
			final int realPosition = getRealPosition(position);
			if (realPosition % 2 != 0) {
				// Line item
				final Object obj = getItem(realPosition);
				if (obj != null) {
					return ((JSONObject) obj).optInt("category") != 0;
				}
			}
			
			return true;
		}

		@Override
		public int getCount() {
			return mItemCount + mDividerCount;
		}

		@Override
		public Object getItem(int positionReal) {
			// Takes a real position, not a list position, so callers first convert with
			// getRealPosition. Returns null when the index is out of range.
			return positionReal % 2 == 0 ? mPoints.optJSONObject(positionReal / 2) : mLines.optJSONObject((positionReal - 1) / 2);
		}

		@Override
		public long getItemId(int positionReal) {
			// Also takes a real position: a point gives its "id", a leg its "RouteID", and a
			// missing item gives 0.
			final Object item = getItem(positionReal); 
			int id = 0;
			if (item != null) {
				final JSONObject jsObj = (JSONObject) item;
				if (positionReal % 2 == 0) {
					// id
					id = jsObj.optInt("id");
				} else {
					// routeID
					id = jsObj.optInt("RouteID");
				}
			}
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (convertView == null) {
				v = mInflater.inflate(R.layout.routing_list_item, null);
			} else {
				v = convertView;
			}

			// Because rows are recycled, every field set in one branch is reset in the other.
			// Divider rows hide the content and give the icon height 0, while the up connector
			// stays visible.
			if (isDivider(position)) {
				// Divider
				v.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
				v.setPadding(0, 0, mPaddingRight, 0);
				v.setMinimumHeight(0);
				v.findViewById(R.id.list_content).setVisibility(View.GONE);
				v.findViewById(R.id.list_more).setVisibility(View.GONE);
				final ImageView icon = (ImageView) v.findViewById(R.id.list_icon);
				icon.setImageBitmap(getBitmapWithText(mIconBitmap, null));
				icon.getLayoutParams().height = 0;
				v.findViewById(R.id.up).setVisibility(View.VISIBLE);
				v.findViewById(R.id.down).setVisibility(View.GONE);
			} else {
				// Content
				final int realPosition = getRealPosition(position);
				
				// Resets what a recycled divider row may have changed.
				v.setPadding(0, 0, mPaddingRight, 0);
				v.setBackgroundResource(0);
				v.setMinimumHeight(mMinHeight);
				v.findViewById(R.id.list_content).setVisibility(View.VISIBLE);
				v.findViewById(R.id.list_more).setVisibility(View.VISIBLE);
				final ImageView icon = (ImageView) v.findViewById(R.id.list_icon);
				icon.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

				final Object item = getItem(realPosition);
				if (item != null) {
					TextView title = (TextView) v.findViewById(R.id.list_title);
					TextView summary = (TextView) v.findViewById(R.id.list_summary);
					TextView hint = (TextView) v.findViewById(R.id.list_hint);
					View up = v.findViewById(R.id.up);
					View down = v.findViewById(R.id.down);
					ImageView more = (ImageView) v.findViewById(R.id.list_more);

					final JSONObject jsObj = (JSONObject) item;
					if (realPosition % 2 == 0) {
						// Point
						Bitmap bm;
						// The start row hides its up connector and the end row its down connector.
						// Middle points show a balloon numbered realPosition/2, so real position 4
						// shows "2".
						if (realPosition == 0) {
							// Start place
							bm = getBitmapWithText(BitmapFactory.decodeResource(mRes, R.drawable.transit_start_place), null);
							up.setVisibility(View.INVISIBLE);
							down.setVisibility(View.VISIBLE);
						} else if (realPosition == mItemCount - 1) {
							// End place
							bm = getBitmapWithText(BitmapFactory.decodeResource(mRes, R.drawable.transit_end_place), null);
							up.setVisibility(View.VISIBLE);
							down.setVisibility(View.INVISIBLE);
						} else {
							bm = getBitmapWithText(mIconBitmap, String.valueOf(realPosition / 2));
							up.setVisibility(View.VISIBLE);
							down.setVisibility(View.VISIBLE);
						}
						icon.setImageBitmap(bm);
						
						more.setImageResource(R.drawable.icon_search_on);
						more.setVisibility(View.VISIBLE);
						final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
						title.setText(jsObj.optString("name").trim());
						params.leftMargin = 0;
						summary.setText(mTownMap.get(jsObj.optInt("region")));
						hint.setVisibility(View.GONE);
					} else {
						// Line
						final int category = jsObj.optInt("category");
						icon.setImageBitmap(getBitmapWithText(BitmapFactory.decodeResource(mRes, 
								getCategoryIconResId(category)), null));
						up.setVisibility(View.VISIBLE);
						down.setVisibility(View.VISIBLE);
						
						more.setImageResource(R.drawable.icon_more);
						
						final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
						title.setText(jsObj.optString("name").trim());
						// Leg titles are indented by mLeftMargin; point titles have no indent.
						params.leftMargin = mLeftMargin;
						
						final int nPeriod = jsObj.optInt("period");
						final String strSchedule = jsObj.optString("schedule").trim();
						hint.setVisibility(View.VISIBLE);
						// Walking legs show distance as the summary and time as the hint, and hide
						// the more icon but keep its space.
						if (category == 0) {
							more.setVisibility(View.INVISIBLE);
							summary.setText(getDistString(strSchedule));
							hint.setText(getTimeString(nPeriod));
						} else {
							more.setVisibility(View.VISIBLE);
							summary.setText(getCategoryString(category, nPeriod, jsObj.optInt("price")));
							hint.setText(strSchedule);
						}
					}
				}
			}
			
			return v;
		}
		
		/**
		 * Makes a bitmap larger than the source by twice the stroke in each direction, draws the
		 * source offset by the stroke, then a white ring of radius width/2 around its centre. Text
		 * is drawn only when it is not null.
		 */
		private Bitmap getBitmapWithText(Bitmap srcBm, String text) {
			final int width = srcBm.getWidth();
			final int height = srcBm.getHeight();
			Bitmap newBm = Bitmap.createBitmap((int) (mStrokeWidth * 2) + width, (int) (mStrokeWidth * 2) 
					+ height, Config.ARGB_8888);
			final Canvas canvas = new Canvas(newBm);
			canvas.drawBitmap(srcBm, mStrokeWidth, mStrokeWidth, null);
			canvas.drawCircle(width / 2 + mStrokeWidth, height / 2 + mStrokeWidth, width / 2, mStrokePaint);
			if (text != null) {
				canvas.drawText(text, mX + mStrokeWidth, mY + mStrokeWidth, mTextPaint);
			}
			
			return newBm;
		}
		
		/**
		 * For example a bus leg with price 15 gives "[<bus name>]<prefix><time>, 15元"; a price of
		 * zero or less leaves out the fare.
		 */
		private String getCategoryString(final int category, final int period, final int price) {
			final String passage = (category == Macro.TRANS_CATEGORY_AIRLINE || category == Macro.TRANS_CATEGORY_FERRY) 
					? mPassageAirlineFerry : mPassageCommon;
			return new StringBuilder("[").append(mTrans[category - Macro.TRANS_CATEGORY_BUS]).append("]").append(passage)
					.append(getTimeString(period)).append((price > 0) ? (", " + price + "元") : "").toString();
		}
		
		/**
		 * Any category without its own case, including walking (0), gets the walking icon.
		 */
		private static int getCategoryIconResId(final int category) {
			int id;
			switch (category) {
			case Macro.TRANS_CATEGORY_BUS:
				id = R.drawable.icon_bus;
				break;
			case Macro.TRANS_CATEGORY_METRO:
				id = R.drawable.icon_metro;
				break;
			case Macro.TRANS_CATEGORY_LONG_DST:
				id = R.drawable.icon_longdst;
				break;
			case Macro.TRANS_CATEGORY_TRAIN:
				id = R.drawable.icon_train;
				break;
			case Macro.TRANS_CATEGORY_HSR:
				id = R.drawable.icon_hsr;
				break;
			case Macro.TRANS_CATEGORY_AIRLINE:
				id = R.drawable.icon_airline;
				break;
			case Macro.TRANS_CATEGORY_FERRY:
				id = R.drawable.icon_ferry;
				break;
			default:
				id = R.drawable.icon_walk;
				break;
			}
			return id;
		}
	}
}
