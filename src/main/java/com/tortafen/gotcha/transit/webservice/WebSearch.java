/*
 * Wraps a remote SOAP service for transit lookups (routes, stops and stations, train lines and
 * fares, flight boards, trip routing, feedback submission) behind one method per server operation.
 * Each method stores the operation name in the inherited mOperation field, builds a SoapObject
 * from mNameSpace and that name, adds its arguments as text properties, and passes it to
 * handleWebService, which yields a JSONArray. Most callers then unwrap a named table from the
 * first element of that array. The constructor must run first: it sets mNameSpace and, given a
 * Context, derives the mUsername, mHashkey and mPassword credentials. Because mOperation is an
 * instance field overwritten by every call, requests on one instance share it.
 */
package com.tortafen.gotcha.transit.webservice;

import android.content.Context;

import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotchatransit.util.HashLib;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class WebSearch extends WebService {
	
	/**
	 * NO_INT and NO_DATA are public placeholder values for callers; nothing in this class reads
	 * them.
	 */
	public static final int NO_INT = 0;
	public static final String NO_DATA = "";
	/**
	 * Key that marks an error object in a server reply; the photo and flight methods test for it
	 * with has(ERROR) to tell a failure apart from real data.
	 */
	public static final String ERROR = "Error";
	
	public static final int CATEGORY_MASK_NONE = 0;
	/**
	 * Each mode gets its own bit, so masks can be OR-ed: bus plus metro is 0x01 | 0x02 = 3, and
	 * all seven bits together give CATEGORY_MASK_ALL = 0x7F = 127.
	 */
	public static final int CATEGORY_MASK_BUS = 0x01 << 0;
	public static final int CATEGORY_MASK_METRO = 0x01 << 1;
	public static final int CATEGORY_MASK_LONG_DST = 0x01 << 2;
	public static final int CATEGORY_MASK_TRAIN = 0x01 << 3;
	public static final int CATEGORY_MASK_HSR = 0x01 << 4;
	public static final int CATEGORY_MASK_AIRLINE = 0x01 << 5;
	public static final int CATEGORY_MASK_FERRY = 0x01 << 6;
	
	public static final int CATEGORY_MASK_ALL = 
			CATEGORY_MASK_BUS |
			CATEGORY_MASK_METRO | 
			CATEGORY_MASK_LONG_DST | 
			CATEGORY_MASK_TRAIN | 
			CATEGORY_MASK_HSR |
			CATEGORY_MASK_AIRLINE | 
			CATEGORY_MASK_FERRY;

	// Categories ------------------------------------
	
	public static final int CATEGORY_ID_BUS 	= 1101;		// 客運
	
	/**
	 * The category IDs run consecutively from 1101, and getStationsByLoc maps each ID to the mask
	 * whose bit position is ID minus 1101; for example, 1105 maps to 0x01 << 4 = 16.
	 */
	public static final int CATEGORY_ID_METRO	= 1102;		// 捷運
	public static final int CATEGORY_ID_LONG_DST= 1103;		// 長途
	public static final int CATEGORY_ID_TRAIN	= 1104;		// 台鐵
	public static final int CATEGORY_ID_HSR		= 1105;		// 高鐵
	public static final int CATEGORY_ID_AIRLINE	= 1106;		// 飛機
	public static final int CATEGORY_ID_FERRY	= 1107;		// 渡輪
	
	// -----------------------------------------------
	public static final int FLIGHT_TYPE_DEPART = 0;
	/**
	 * Values for the nIntType argument of getAirlinesByAirportID; FLIGHT_TYPE_ALL is never sent to
	 * the server, because that method splits it into one depart request and one arrival request.
	 */
	public static final int FLIGHT_TYPE_ARRIVAL = 1;
	public static final int FLIGHT_TYPE_ALL = 2;
	
	public static final int ROUTING_PLAN_FASTEST	= 0x01;
	public static final int ROUTING_PLAN_CHEAPEST	= 0x02;
	public static final int ROUTING_PLAN_LEAST_TRANSIT	= 0x03;

	// Routing keyword type ------------------------------------
	public static final int ROUTING_KEYWORD_TYPE_ADDR = 0x00;
	public static final int ROUTING_KEYWORD_TYPE_POI = 0x01;
	// -----------------------------------------------
	
	/**
	 * Constructor.
	 * 
	 * @param context {@link Context} used for authentication; when null, 
	 * authentication is skipped
	 */
	public WebSearch(Context context){
		// Must come first, because the getPass request below is built from mNameSpace.
		mNameSpace = getNameSpace();
		
		if (context != null){

			// The stored password is cleared first and then read back, so the read below decides
			// whether the server is asked for a password.
			Macro.clearPass(context);
			
			String strImei = Macro.getIMEI(context);
			String strPass = Macro.getPass(context);
			
			// No stored password, request one from the server
			if (strPass.length() == 0){
				// This request runs before mUsername, mHashkey and mPassword are assigned, so it
				// is sent with whatever credential fields this instance holds at this point.
				strPass = getPass();
			}
			
			// Credentials are derived only when both the IMEI and the password are non-empty;
			// otherwise the three credential fields are left as they were and nothing is saved.
			if (strImei.length() > 0 && strPass.length() > 0){
				try {
					// The hash result is expected to hold two parts separated by ';': index 0
					// becomes mHashkey and index 1 becomes mPassword.
					String strHashKeyBuffer[] = HashLib.GetHashKey(strImei, strPass).split(";");
					
					// Record created parameters
					mUsername = strImei;
					// These assignments run in order. If the split gives only one part, mUsername
					// and mHashkey are already set when index 1 throws, but mPassword stays unset
					// and savePass is skipped; the catch below absorbs the exception.
					mHashkey = strHashKeyBuffer[0];
					mPassword = strHashKeyBuffer[1];
					
					// Keep "login"
					Macro.savePass(context, strPass);
				} catch (Exception e){
					if (DebugHelper.checkOpen()){
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Get password
	 * 
	 * @return Password from server
	 */
	private String getPass(){
		// Reads the password from the first element of the reply and returns an empty string when
		// that element is missing or is not a String.
		mOperation = "getPass";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		JSONArray jsonResponse = handleWebService(request);
		
		String strPass = "";
		
		// should be a JSONArray with one element only
		Object object = jsonResponse.opt(0);
		
		if (object != null && object instanceof String){
			strPass = (String) object;
		}
		
		return strPass;
	}
	
	// Bus ------------------------------------------------------------------
	
	public JSONArray getRoutes(int nCategoryID, int nID, String strKeyword){
		// If the first element has no "DataTable_Route" array, the raw reply is returned
		// unchanged, so callers can get either the unwrapped route table or the whole server
		// array.
		mOperation = "getRoutes";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryID", String.valueOf(nCategoryID));
		request.addProperty("nID", String.valueOf(nID));
		request.addProperty("strKeyword", strKeyword);
		
		JSONArray jsonResponse = handleWebService(request);
		
		try {
			jsonResponse = jsonResponse.getJSONObject(0).getJSONArray("DataTable_Route");
		} catch (JSONException e) {
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return jsonResponse;
	}
	
	/**
	 * Sends four requests in a fixed order: forward stops, backward stops, timetable, then photo.
	 * It merges them into one object inside a one-element array.
	 */
	public JSONArray getRouteInfo(int nCategoryID, int nRouteID){
		JSONArray arrForward = getRouteInfo_StopsForward(nCategoryID, nRouteID);
		JSONArray arrBackward = getRouteInfo_StopsBackward(nCategoryID, nRouteID);
		JSONArray arrTimetable = getRouteInfo_TimeTable(nRouteID);
		String strPhoto = getRouteInfo_Photo(nRouteID);
		
		JSONObject jsonResponse = new JSONObject();
		
		try {
			jsonResponse.put("stops_forward", arrForward);
			jsonResponse.put("stops_backward", arrBackward);
			// The timetable reply must hold a text string at index 0 and an object with a
			// "timetable" array at index 1. If that lookup fails, the timetable, timetable_text
			// and photo keys are skipped because they come later in the same try, and the object
			// keeps only the two stop lists.
			jsonResponse.put("timetable", arrTimetable.getJSONObject(1).getJSONArray("timetable"));
			// tag index 1 is for TimeTable structure
			jsonResponse.put("timetable_text", arrTimetable.getString(0));
			// tag index 0 is for text description
			jsonResponse.put("photo", strPhoto);
		} catch (JSONException e) {
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		// always return an array
		return new JSONArray().put(jsonResponse);
	}
	
	/**
	 * Unlike getRoutes, a reply without a "stops_forward" array falls back to an empty JSONArray,
	 * so getRouteInfo always gets an array to store.
	 */
	public JSONArray getRouteInfo_StopsForward(int nCategoryID, int nRouteID){
		mOperation = "getRouteInfo_StopsForward";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryID", String.valueOf(nCategoryID));
		request.addProperty("nRouteID", String.valueOf(nRouteID));
		
		JSONArray jsonResponse = handleWebService(request);
		
		try {
			jsonResponse = jsonResponse.getJSONObject(0).getJSONArray("stops_forward");
		} catch (JSONException e) {
			jsonResponse = new JSONArray();
			
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return jsonResponse;
	}
	
	/**
	 * Same contract as getRouteInfo_StopsForward, but reads "stops_backward".
	 */
	private JSONArray getRouteInfo_StopsBackward(int nCategoryID, int nRouteID){
		mOperation = "getRouteInfo_StopsBackward";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryID", String.valueOf(nCategoryID));
		request.addProperty("nRouteID", String.valueOf(nRouteID));
		
		JSONArray jsonResponse = handleWebService(request);
		
		try {
			jsonResponse = jsonResponse.getJSONObject(0).getJSONArray("stops_backward");
		} catch (JSONException e) {
			jsonResponse = new JSONArray();
			
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return jsonResponse;
	}
	
	/**
	 * Returns the reply as is; getRouteInfo reads its index 0 and index 1 itself.
	 */
	private JSONArray getRouteInfo_TimeTable(int nRouteID){
		mOperation = "getRouteInfo_TimeTable";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nRouteID", String.valueOf(nRouteID));
		
		JSONArray jsonResponse = handleWebService(request);
		
		return jsonResponse;
	}
	
	/**
	 * Note that the property is named "RouteID" here, while the other route calls use "nRouteID".
	 */
	private String getRouteInfo_Photo(int nRouteID){
		mOperation = "getRouteInfo_Photo";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("RouteID", String.valueOf(nRouteID));

		// The result stays empty in three cases: when the reply is empty (get(0) throws), when the
		// first element is an object carrying the ERROR key, or when the exception is caught.
		String strBase64 = "";	// no data
		
		try {
			JSONArray jsonResponse = handleWebService(request);
			
			Object object = jsonResponse.get(0);
			
			if (object instanceof JSONObject && ((JSONObject) object).has(ERROR)){
				// Error occurs if there is no photo for this route
			} else {
				// Expected successful response loaded, use only the first object
				strBase64 = object.toString();
			}
		} catch (JSONException e) {
			// invalid List<T> size
			
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return strBase64;
	}
	
	// Station ------------------------------------------------------------------
	/**
	 * Get the information of a station, including its photo
	 * @param nStationID POI ID of the station
	 * @return JSON array of the station's POI table
	 */
	public JSONArray getStationInfo(int nStationID){
		// Sends two requests, the station table first and then the photo, before it parses either
		// one.
		mOperation = "getStationInfo";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("int_POIID", String.valueOf(nStationID));
		
		JSONArray jsonResponse = handleWebService(request);
		
		String strPhoto = getStationInfo_Photo(nStationID);
		
		try {
			// The photo is put only into the first row of "POI_Table". If that table is missing,
			// the raw reply is returned without a photo. If the table is present but empty, the
			// empty table is returned.
			jsonResponse = jsonResponse.getJSONObject(0).getJSONArray("POI_Table");
			jsonResponse.getJSONObject(0).put("photo", strPhoto);
		} catch (JSONException e) {
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return jsonResponse;
	}
	
	/**
	 * Same contract as getRouteInfo_Photo: the first element becomes the photo text unless the
	 * reply is empty or is an ERROR object, and in those cases the result is an empty string.
	 */
	private String getStationInfo_Photo(int nStationID){
		mOperation = "getStationInfo_Photo";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("POIID", String.valueOf(nStationID));

		String strBase64 = "";	// no data
		
		try {
			JSONArray jsonResponse = handleWebService(request);
			
			Object object = jsonResponse.get(0);
			
			if (object instanceof JSONObject && ((JSONObject) object).has(ERROR)){
				// Error occurs if there is no photo for this poi
			} else {
				// Expected successful response loaded, use only the first object
				strBase64 = object.toString();
			}
		} catch (JSONException e) {
			// invalid List<T> size
			
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return strBase64;
	}
	
	// Bus Stop ------------------------------------------------------------------
	
	@Deprecated
	protected JSONArray getBusStopsByCity(int nCategoryID, int nCityID, String strKeyword, double dLat, double dLon){
		// Coordinates are sent as degrees times one million, truncated toward zero by the int
		// cast; for example, 25.5 becomes 25500000 and -0.5 becomes -500000.
		int nLat = (int) (dLat * 1E6);
		int nLon = (int) (dLon * 1E6);

		mOperation = "getBusStopsByCity";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryID", String.valueOf(nCategoryID));
		request.addProperty("nCityID", String.valueOf(nCityID));
		request.addProperty("strKeyword", strKeyword);
		request.addProperty("dLat", String.valueOf(nLat));
		request.addProperty("dLon", String.valueOf(nLon));
		
		JSONArray jsonResponse = handleWebService(request);
		
		try {
			jsonResponse = jsonResponse.getJSONObject(0).getJSONArray("DataTable_BusStopsByCity");
		} catch (JSONException e) {
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return jsonResponse;
	}
	
	/**
	 * Accepts either a category bitmask or a single category ID and always sends the request as a
	 * bitmask under the property name nCategoryID.
	 */
	public JSONArray getStationsByLoc(int nCategoryBitmask, int nCityID, String strKeyword, double dLat, double dLon){
		
		/* 
		 * 為了向原 WebService 後兼容
		 * 當傳入的參數大於等於 1101 視它是舊的 ID
		 * 
		 * 轉變成 Bitwise 畋也
		 */
		if (nCategoryBitmask >= CATEGORY_ID_BUS){
			// Only the seven known IDs are rewritten; 1103, for example, becomes
			// CATEGORY_MASK_LONG_DST = 4. A value of 1101 or more that is not listed, such as
			// 1108, is sent unchanged. Any value below 1101, such as 3 for bus plus metro, skips
			// the switch and is treated as a mask already.
			switch (nCategoryBitmask){
			case CATEGORY_ID_BUS:		nCategoryBitmask = CATEGORY_MASK_BUS;		break;
			case CATEGORY_ID_METRO:		nCategoryBitmask = CATEGORY_MASK_METRO;		break;
			case CATEGORY_ID_LONG_DST:	nCategoryBitmask = CATEGORY_MASK_LONG_DST;	break;
			case CATEGORY_ID_TRAIN:		nCategoryBitmask = CATEGORY_MASK_TRAIN;		break;
			case CATEGORY_ID_HSR:		nCategoryBitmask = CATEGORY_MASK_HSR;		break;
			case CATEGORY_ID_AIRLINE:	nCategoryBitmask = CATEGORY_MASK_AIRLINE;	break;
			case CATEGORY_ID_FERRY:		nCategoryBitmask = CATEGORY_MASK_FERRY;		break;
			}
		}

		// The same 1E6 scaling with truncation as getBusStopsByCity; for example, 121.5 becomes
		// 121500000.
		int nLat = (int) (dLat * 1E6);
		int nLon = (int) (dLon * 1E6);

		mOperation = "getStationsByLoc";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryID", String.valueOf(nCategoryBitmask));
		request.addProperty("nCityID", String.valueOf(nCityID));
		request.addProperty("strKeyword", strKeyword);
		request.addProperty("dLat", String.valueOf(nLat));
		request.addProperty("dLon", String.valueOf(nLon));
		
		JSONArray jsonResponse = handleWebService(request);
		
		try {
			// The reply is unwrapped from the same "DataTable_BusStopsByCity" table that the
			// deprecated method reads. If that table is missing, the raw reply is returned.
			jsonResponse = jsonResponse.getJSONObject(0).getJSONArray("DataTable_BusStopsByCity");
		} catch (JSONException e) {
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return jsonResponse;
	}

	/**
	 * Builds on getStationInfo and then adds a third request, for routes. The route list is
	 * attached to the first element under "routes" only when that element is a JSONObject.
	 */
	public JSONArray getBusStopInfo(int nStopID){
		JSONArray arrStopsInfo = getStationInfo(nStopID);
		
		try {
			arrStopsInfo.getJSONObject(0).put("routes", getRoutesByPOI(nStopID));
		} catch (JSONException e) {
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return arrStopsInfo;
	}
	
	/**
	 * Falls back to an empty array when "DataTable_Route" is missing, so the "routes" value added
	 * by getBusStopInfo is always an array.
	 */
	public JSONArray getRoutesByPOI(int nPOIID){
		mOperation = "getRoutesByPOI";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("int_POIID", String.valueOf(nPOIID));
		
		JSONArray jsonResponse = handleWebService(request);
		
		try {
			jsonResponse = jsonResponse.getJSONObject(0).getJSONArray("DataTable_Route"); 
		} catch (JSONException e) {
			jsonResponse = new JSONArray();
			
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return jsonResponse;
	}
	
	/**
	 * Returns the reply unwrapped, unlike getEBusInfoByStop, which extracts "e_routes" from it.
	 */
	public JSONArray getEBusInfoByRoute(int nRouteID){
		mOperation = "getEBusInfoByRoute";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nRouteID", String.valueOf(nRouteID));
		
		JSONArray jsonResponse = handleWebService(request); 
		
		return jsonResponse;
	}
	
	public JSONArray getEBusInfoByStop(int nStopID){
		mOperation = "getEBusInfoByStop";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nStopID", String.valueOf(nStopID));
		
		JSONArray jsonResponse = handleWebService(request);
		
		try {
			jsonResponse = jsonResponse.getJSONObject(0).getJSONArray("e_routes");
		} catch (JSONException e) {
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return jsonResponse;
	}
	
	
	// Train
	
	public JSONArray getTrainLines(int nCategoryID, int nDepartPOIID, int nArrivalPOIID,
			int nDateType, int nTrainType){
		
		// If "View_Lines" is missing, the raw reply is returned; getTrainLinesByDateRange follows
		// the same rule.
		mOperation = "getTrainLines";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryID", String.valueOf(nCategoryID));
		request.addProperty("nDepartPOIID", String.valueOf(nDepartPOIID));
		request.addProperty("nArrivalPOIID", String.valueOf(nArrivalPOIID));
		request.addProperty("nDateType", String.valueOf(nDateType));
		request.addProperty("nTrainType", String.valueOf(nTrainType));
		
		JSONArray jsonResponse = handleWebService(request);
		
		try {
			jsonResponse = jsonResponse.getJSONObject(0).getJSONArray("View_Lines");
		} catch (JSONException e) {
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return jsonResponse;
	}
	
	public JSONArray getTrainLinesByDateRange(int nCategoryID,
			int nDepartPOIID, int nArrivalPOIID, int nTrainType,
			String str_Start_Date, String str_End_Date) {
		
		// The start and end dates are passed through as caller-formatted strings; this class does
		// not check or format them.
		mOperation = "getTrainLinesByDateRange";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryID", String.valueOf(nCategoryID));
		request.addProperty("nDepartPOIID", String.valueOf(nDepartPOIID));
		request.addProperty("nArrivalPOIID", String.valueOf(nArrivalPOIID));
		request.addProperty("nTrainType", String.valueOf(nTrainType));
		request.addProperty("str_Start_Date", str_Start_Date);
		request.addProperty("str_End_Date", str_End_Date);
		
		JSONArray jsonResponse = handleWebService(request);
		
		try {
			jsonResponse = jsonResponse.getJSONObject(0).getJSONArray("View_Lines");
		} catch (JSONException e) {
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return jsonResponse;
	}

	public JSONArray getStationsAndTime(int nCategoryID, int nRouteID){

		// If "DataTable_StationsAndTime" is missing, the raw reply is returned.
		mOperation = "getStationsAndTime";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryID", String.valueOf(nCategoryID));
		request.addProperty("nRouteID", String.valueOf(nRouteID));
		
		JSONArray jsonResponse = handleWebService(request);
		
		try {
			jsonResponse = jsonResponse.getJSONObject(0).getJSONArray("DataTable_StationsAndTime");
		} catch (JSONException e) {
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return jsonResponse;
	}

	public int getTicketFee(int nCategoryID, int nRouteID, int nStartStationData, int nEndStationData, int nTrainType){
		
		// The fee is read as text from element 0 of the reply and parsed as an int.
		mOperation = "getTicketFee";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryID", String.valueOf(nCategoryID));
		request.addProperty("nRouteID", String.valueOf(nRouteID));
		request.addProperty("nStartStationData", String.valueOf(nStartStationData));
		request.addProperty("nEndStationData", String.valueOf(nEndStationData));
		request.addProperty("nTrainType", String.valueOf(nTrainType));
		
		// Integer.MIN_VALUE is the failure value. optString(0) yields an empty string when element
		// 0 is missing, and parsing that or any non-numeric text throws NumberFormatException, so
		// the sentinel is returned instead.
		int nFee = Integer.MIN_VALUE;	// initial value
		
		try {
			nFee = Integer.parseInt(handleWebService(request).optString(0));
		} catch (NumberFormatException e){
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		return nFee;
	}

	public JSONArray getAirlinesByAirportID(int nAirportID, int nIntType){
		
		// FLIGHT_TYPE_ALL becomes two recursive calls. Arrival rows are appended after the
		// departure rows, and each row keeps its own flight_type. If the departure call returned a
		// one-element ERROR array, the arrival rows follow that error object.
		if (nIntType == FLIGHT_TYPE_ALL){
			JSONArray arrResResponse = getAirlinesByAirportID(nAirportID, FLIGHT_TYPE_DEPART);
			JSONArray arrArrivalResponse = getAirlinesByAirportID(nAirportID, FLIGHT_TYPE_ARRIVAL);
			
			int nElements = arrArrivalResponse.length();
			for (int inx = 0; inx < nElements; inx++){
				arrResResponse.put(arrArrivalResponse.optJSONObject(inx));
			}
			
			return arrResResponse;
		}
		
		mOperation = "getAirlinesByAirportID";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nAirportID", String.valueOf(nAirportID));
		request.addProperty("nIntType", String.valueOf(nIntType));
		
		String strResponse = "";
		try {
			Object response = handleWebService(request).get(0);
			
			// Only a String reply is parsed. An object with the ERROR key is passed back as a
			// one-element array. Any other object, or an empty reply, leaves strResponse empty and
			// gives an empty result.
			if (response instanceof String){
				strResponse = (String) response;
			} else if (response instanceof JSONObject){
				JSONObject jsonObject = (JSONObject) response;
				
				if (jsonObject.has(ERROR)){
					return new JSONArray().put(jsonObject);
				}
			}
		} catch (JSONException e) {
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		
		JSONArray arrResponse = new JSONArray();

		// StringTokenizer skips empty tokens, so ";;" between records yields no empty row. The
		// first token is a header and is discarded.
		StringTokenizer token = new StringTokenizer(strResponse, ";");

		if (token.hasMoreTokens()){
			
			token.nextToken();	// Head
			
			while (token.hasMoreTokens()){
				// A record needs at least eight comma-separated fields; for example,
				// "c,n,p,e,a,g,t,s" becomes one object with company "c" and status "s". split
				// drops trailing empty strings, so a record ending in "," has too few fields. Such
				// a record throws ArrayIndexOutOfBoundsException below and is left out, while
				// later records are still parsed.
				String strElements[] = token.nextToken().split(",");
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("company", strElements[0]);
					jsonObject.put("number", strElements[1]);
					jsonObject.put("place", strElements[2]);
					jsonObject.put("estTime", strElements[3]);
					jsonObject.put("actTime", strElements[4]);
					jsonObject.put("gate", strElements[5]);
					jsonObject.put("terminal", strElements[6]);
					jsonObject.put("status", strElements[7]);
					// non Server standard keys
					jsonObject.put("flight_type", nIntType);
					
					arrResponse.put(jsonObject);
				} catch (JSONException e) {
					if (DebugHelper.checkOpen()){
						e.printStackTrace();
					}
				} catch (ArrayIndexOutOfBoundsException e){
					if (DebugHelper.checkOpen()){
						e.printStackTrace();
					}
				}
			}
		}
		
		return arrResponse;
	}
	
	// Routing ------------------------------------------------------------
	
	/**
	 * Plain routing
	 * 	「從A」到「至B」
	 * @param nCategoryBits			Category bitmask
	 * @param nRoutePlan			Routing plan
	 * @param strStartPoint			起始地點
	 * @param strEndPoint			結束地點
	 * @return						Routing paths, or an empty object on failure
	 */
	public JSONObject getTransitRoutingPaths(int nCategoryBits, int nRoutePlan, String strStartPoint, String strEndPoint){
		
		// Element 0 of the reply is returned as an object. If it is missing or is not an object,
		// an empty JSONObject is returned in its place, so the result is never null.
		mOperation = "getTransitRoutingPaths";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryBits", String.valueOf(nCategoryBits));
		request.addProperty("nRoutePlan", String.valueOf(nRoutePlan));
		request.addProperty("strStartPoint", strStartPoint);
		request.addProperty("strEndPoint", strEndPoint);
		
		JSONObject jsonResponse;
		try {
			jsonResponse = handleWebService(request).getJSONObject(0);
		} catch (JSONException e) {
			jsonResponse = new JSONObject();
			
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		return jsonResponse;
	}
	
	public JSONObject getTransitRoutingPaths_RT(int nCategoryBits, int nRoutePlan, String strStartPoint, String strEndPoint, int RouteNum, String RequestTime){
		
		// Adds a route count and a caller-formatted request time to the request; failures are
		// handled the same way as in getTransitRoutingPaths.
		mOperation = "getTransitRoutingPaths_RT";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryBits", String.valueOf(nCategoryBits));
		request.addProperty("nRoutePlan", String.valueOf(nRoutePlan));
		request.addProperty("strStartPoint", strStartPoint);
		request.addProperty("strEndPoint", strEndPoint);
		request.addProperty("RouteNum", String.valueOf(RouteNum));
		request.addProperty("RequestTime", RequestTime);
		
		JSONObject jsonResponse;
		try {
			jsonResponse = handleWebService(request).getJSONObject(0);
		} catch (JSONException e) {
			jsonResponse = new JSONObject();
			
			if (DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		return jsonResponse;
	}
	
	public JSONArray getRoutesByTwoPoints(int nCategoryID, int nDepartPOIID, int nArrivalPOIID, int nTrainType){
		// Returns the reply as it comes, with no table unwrapping.
		mOperation = "getRoutesByTwoPoints";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryID", String.valueOf(nCategoryID));
		request.addProperty("nDepartPOIID", String.valueOf(nDepartPOIID));
		request.addProperty("nArrivalPOIID", String.valueOf(nArrivalPOIID));
		request.addProperty("nTrainType", String.valueOf(nTrainType));
		
		JSONArray jsonResponse = handleWebService(request);
		
		return jsonResponse;
	}
	
	public JSONArray getRoutesByTwoPoints_RT(int nCategoryID, int nDepartPOIID, int nArrivalPOIID, int nTrainType, String strRequestTime){
		// Same request as getRoutesByTwoPoints plus the request time, sent under the property name
		// "RequestTime".
		mOperation = "getRoutesByTwoPoints_RT";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryID", String.valueOf(nCategoryID));
		request.addProperty("nDepartPOIID", String.valueOf(nDepartPOIID));
		request.addProperty("nArrivalPOIID", String.valueOf(nArrivalPOIID));
		request.addProperty("nTrainType", String.valueOf(nTrainType));
		request.addProperty("RequestTime", strRequestTime);
		
		JSONArray jsonResponse = handleWebService(request);
		
		return jsonResponse;
	}
	
	
	
	
	public JSONArray getPathBetween2POIs(int nRouteID, int nDepartPOIID, int nArrivalPOIID, int nGoBack){
		// The direction flag is sent as "GoBack", and the reply is returned as it comes.
		mOperation = "getPathBetween2POIs";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nRouteID", String.valueOf(nRouteID));
		request.addProperty("nDepartPOIID", String.valueOf(nDepartPOIID));
		request.addProperty("nArrivalPOIID", String.valueOf(nArrivalPOIID));
		request.addProperty("GoBack", String.valueOf(nGoBack));
		
		JSONArray jsonResponse = handleWebService(request);
		
		return jsonResponse;
	}
	
	public JSONArray getWalkPathBetween2POIs(int nStartLat, int nStartLon, int nEndLat, int nEndLon){
		// Coordinates arrive as ints and are sent unchanged; no 1E6 scaling is applied here,
		// unlike getStationsByLoc.
		mOperation = "getWalkPathBetween2POIs";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("StartLat", String.valueOf(nStartLat));
		request.addProperty("StartLon", String.valueOf(nStartLon));
		request.addProperty("EndLat", String.valueOf(nEndLat));
		request.addProperty("EndLon", String.valueOf(nEndLon));
		
		JSONArray jsonResponse = handleWebService(request);
		
		return jsonResponse;
	}

	public boolean insertFB(int wrongType, int nID, String name, String headline, int nCategoryID, String intro, String mail, String[] images){
		// The images array must not be null. Only its first three entries are sent, and any slot
		// past its length is sent as null. The result is element 0 of the reply read as a boolean,
		// or false when that value is missing or cannot be read as a boolean.
		mOperation = "InsertFB";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("byte_RorS", String.valueOf(wrongType));
		request.addProperty("ID", String.valueOf(nID));
		request.addProperty("Name", name);
		request.addProperty("Headline", headline);
		request.addProperty("mCategoryID", String.valueOf(nCategoryID));
		request.addProperty("Intro", intro);
		request.addProperty("Mail", mail);
		
		request.addProperty("image1", images.length >= 1 ? images[0] : null);
		request.addProperty("image2", images.length >= 2 ? images[1] : null);
		request.addProperty("image3", images.length >= 3 ? images[2] : null);
		
		JSONArray jsonResponse = handleWebService(request);
		
		boolean response = jsonResponse.optBoolean(0, false);
		
		return response;
	}
	
	public boolean insertNew(String name, String company, String headline, int nCategoryID, String intro, String mail, String[] images){
		// The same image and boolean-result rules as insertFB apply, but this request sends
		// "Company" and "CategoryID" instead of a record ID and a type.
		mOperation = "InsertNew";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("Name", name);
		request.addProperty("Company", company);
		request.addProperty("Headline", headline);
		request.addProperty("CategoryID", String.valueOf(nCategoryID));
		request.addProperty("Intro", intro);
		request.addProperty("Mail", mail);
		
		request.addProperty("image1", images.length >= 1 ? images[0] : null);
		request.addProperty("image2", images.length >= 2 ? images[1] : null);
		request.addProperty("image3", images.length >= 3 ? images[2] : null);
		
		JSONArray jsonResponse = handleWebService(request);
		
		boolean response = jsonResponse.optBoolean(0, false);
		
		return response;
	}
	
	public JSONArray getTaiTrainCarClass(){
		// Sends no arguments and returns the reply unwrapped.
		mOperation = "getTaiTrainCarClass";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		JSONArray jsonResponse = handleWebService(request);
		
		return jsonResponse;
	}

	/**
	 * Get the company list of a category
	 * @param nCategoryID Category ID
	 */
	public JSONArray getCateCompany(int nCategoryID){
		// If "View_CateCompany" is missing, the raw reply is returned.
		mOperation = "getCateCompany";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryID", String.valueOf(nCategoryID));
		
		JSONArray jsonResponse = handleWebService(request);
		
		try {
			jsonResponse = jsonResponse.getJSONObject(0).getJSONArray("View_CateCompany");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonResponse;
	}
	
	//----------------------------------------------------------------------------------------------
	protected Object getCompanyData(int nCategoryID){
		// This method and the ones below return the reply as a plain Object, with no unwrapping,
		// so callers must cast it themselves.
		mOperation = "GetCompanyData";
		SoapObject request = new SoapObject(mNameSpace, mOperation);

		request.addProperty("Category", String.valueOf(nCategoryID));

		Object jsonResponse = handleWebService(request);
		
		return jsonResponse;
	}
	
	protected Object getCityData(){
		mOperation = "GetCityData";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		Object jsonResponse = handleWebService(request);
		
		return jsonResponse;
	}
	
	protected Object getStationPOIsByCityID(int nCategoryID, int nCityID){
		mOperation = "GetStationPOIsByCityID";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("CategoryID", String.valueOf(nCategoryID));
		request.addProperty("CityID", String.valueOf(nCityID));
		
		Object jsonResponse = handleWebService(request);
		
		return jsonResponse;
	}
	
	/**
	 * The category is sent as the caller's string, and latitude and longitude are sent as plain
	 * decimal text without the 1E6 scaling used by getStationsByLoc.
	 */
	protected Object getAirportByLocationBound(String strCategoryID, double dLat, double dLon, int nBoundMeters) {
		mOperation = "getAirportByLocationBound";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("nCategoryID", strCategoryID);
		request.addProperty("dLat", String.valueOf(dLat));
		request.addProperty("dLon", String.valueOf(dLon));
		request.addProperty("nBoundMeters", String.valueOf(nBoundMeters));

		Object jsonResponse = handleWebService(request);
		
		return jsonResponse;
	}
	
	//----------------------------------------------------------------------------------------------
	public Object getAD(String strUploadInfo){
		// The caller's string is sent as is under "str_JSON"; this class does not build or
		// validate that JSON.
		mOperation = "getAD";
		SoapObject request = new SoapObject(mNameSpace, mOperation);
		
		request.addProperty("str_JSON", strUploadInfo);
		
		Object jsonResponse = handleWebService(request);
		
		return jsonResponse;
	}
}
