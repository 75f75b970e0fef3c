/*
 * Sends a SOAP call with an authentication header and turns the reply into a JSON array.
 * handleWebService builds the header from mUsername, mPassword and mHashkey and wraps the caller's
 * SoapObject in a SOAP 1.1 envelope. It posts that envelope with the action namespace plus "/"
 * plus mOperation and converts the result text to JSON. Endpoint and namespace come from parallel
 * arrays indexed by the static mIndex only when CheckDebugOpen is true; otherwise entry 0 is used.
 */
package com.tortafen.gotcha.transit.webservice;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.tortafen.gotcha.transit.util.DebugHelper;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.serialization.SoapObject;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebService {

	private static final String TAG = "WebService";
	private static final String ERROR_MSG = "連線錯誤";
	
	protected static final String[] NAMESPACE_TEMPS = new String[] {  "http://www.transit-host.example/WS_Transit",
																		"http://www.transit-host.example/WS_Transit",
																		"http://www.transit-host.example/WS_Transit",
																		"http://www.transit-host.example/WS_Transit"};
	private static final String[] URL_TRANSITS = new String[] { "http://transit.transit-host.example/WS_Transit/WS_Market.asmx",
																"http://203.0.113.6/WS_Transit/WS_Market.asmx",
																"http://203.0.113.198/WS_CHT_HiCloud/WS_Market.asmx", 
																"http://192.168.2.25/WS_CHT_HiCloud/WS_Market.asmx" };
	private static final String[] SERVICE_NAMES = {"Normal", "NP-TS2", "Hi-Cloud", "Dev-PC"};
	
	/**
	 * Static, so the selected entry is shared by all instances; ChangeDebugService cycles it
	 * through 0, 1, 2, 3 and back to 0.
	 */
	private static int mIndex = 0;
	
	protected String mHashkey;
	protected String mNameSpace;
	protected String mOperation;
	protected String mPassword;
	protected String mUsername;
	private String mUrl;

	public String getNameSpace() {
		boolean bDebug = CheckDebugOpen();
		if(bDebug) {
			return NAMESPACE_TEMPS[mIndex];
		}
		else{
			return NAMESPACE_TEMPS[0];
		}
	}

	public String getServiceURL() {
		boolean bDebug = CheckDebugOpen();
		String url;
		if(bDebug) {
			url = URL_TRANSITS[mIndex];
		}
		else{
			url = URL_TRANSITS[0];
		}
		return url;
	}


	/**
	 * As written ret is false, so this returns false: the getters use entry 0 and
	 * ChangeDebugService does nothing.
	 */
	public static boolean CheckDebugOpen() {
		boolean ret = false;
		if(ret) {
			return true;
		}
		else {
			return false;
		}
	}

	public static void ChangeDebugService(Activity activity) {
		boolean bDebug = CheckDebugOpen();
		if(bDebug) {
			mIndex += 1;
			// Wraps after the last entry: from 3, adding 1 gives 4, and 4 % 4 is 0.
			mIndex %=SERVICE_NAMES.length;
			String msg ="."+mIndex+ "Service:" + SERVICE_NAMES[mIndex] + ",NameSpace:" + NAMESPACE_TEMPS[mIndex] + ",URL:" + URL_TRANSITS[mIndex];
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Synchronized on the instance because it writes mUrl and mNameSpace before using them;
	 * subclasses or same-package code must set mUsername, mPassword, mHashkey and mOperation
	 * beforehand.
	 */
	protected synchronized JSONArray handleWebService(SoapObject soapBody) {
		mUrl = getServiceURL();
		mNameSpace = getNameSpace();

		// set the header data
		String strHeader = "<AuthHeaderMarket xmlns=\"" + mNameSpace + "\">" + "<Username>" + mUsername + "</Username>" + "<Password>" + mPassword + "</Password>" + "<HashKey>"+
				mHashkey + "</HashKey>" + "</AuthHeaderMarket>";

		// parse the header into the Element sent as SOAP header
		Element[] headSoap = new Element[1];
		// Parsing turns the header text into the kdom Element that the envelope writes; the
		// finally block takes the root element even after a parse error.
		Document doc = new Document();
		try {
			XmlPullParser parser = new KXmlParser();
			parser.setInput(new StringReader(strHeader));
			doc.parse(parser);
		}
		catch (XmlPullParserException e) {
			if(DebugHelper.checkOpen()){
				e.printStackTrace();
				Log.w(TAG, "Error: ", e);
			}
		}
		catch (IOException e) {
			if(DebugHelper.checkOpen()){
				e.printStackTrace();
			}
		}
		finally{
			headSoap[0] = doc.getRootElement();
		}

		MySoapSerializationEnvelope envelope = new MySoapSerializationEnvelope(MySoapSerializationEnvelope.VER11);
		envelope.dotNet = true;
		envelope.mHeaderOut = headSoap;

		envelope.setOutputSoapObject(soapBody);

		AndroidHttpTransport androidHttpTransport = new AndroidHttpTransport(mUrl);
		String strResp;
		try {
			String strSoapAction = mNameSpace +"/"+ mOperation;
			
			DebugHelper.debugLog(TAG, Thread.currentThread().getName() + " | Start web service: " + mOperation);
			DebugHelper.debugLog(TAG, "SOAP Action: " + strSoapAction);													
			
			androidHttpTransport.call(strSoapAction, envelope);
			final Object result = envelope.getResponse();
			
			DebugHelper.debugLog(TAG, Thread.currentThread().getName() + " | Web service done!");
			
			strResp = result.toString();

			// A reply containing the error text is thrown on purpose, so it lands in the catch
			// below and becomes the same error array as a network failure.
			if (strResp.contains(ERROR_MSG)) {
				DebugHelper.debugLog(TAG, Thread.currentThread().getName() + " | Connection error.");
				throw new Exception(ERROR_MSG);

			} else if (DebugHelper.checkOpen()) {
				if(strResp.contains("anyType{}")){
					Log.v(TAG, Thread.currentThread().getName() + " | Response data is empty.");
				}
				else if(strResp.equals("null")){
					Log.v(TAG, Thread.currentThread().getName() + " | Response object is null.");
				}
			}
		}
		catch (Exception E) {
			// Any failure, including a null result reaching toString, yields a one-element array
			// holding an object with a single "Error" key.
			strResp = "[{\"Error\": \"". concat("網路連線錯誤"). concat("\"}]");												
			if (DebugHelper.checkOpen()) {
				Log.e(TAG, "Error[envelope.bodyIn]: " + envelope.bodyIn);
				Log.e(TAG, "Error[E.getMessage()]: " + E.getMessage());
				Log.w(TAG, "", E);
			}
		}
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(strResp);
		} 
		catch (JSONException e) {
			// Text that is not a JSON array is wrapped as a single string element, so "OK" becomes
			// ["OK"]; callers therefore always receive an array.
			jsonArray = new JSONArray().put(strResp);
			DebugHelper.debugLog(WebService.class.getSimpleName(), "Cannot parse response to JSON array.");
			if (DebugHelper.checkOpen()) {
				e.printStackTrace();
			}
		}

		return jsonArray;
	}
}
