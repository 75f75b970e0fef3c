/*
 * Ignores the map argument and returns a list holding one new RequestHandler tagged "fm.request"
 * through setIdentify.
 */
package com.galrevan.android.framework.request;

import com.galrevan.android.framework.IFMHandler;
import com.galrevan.android.framework.IHandlerGenerator;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestHandlerGenerator implements IHandlerGenerator 
{
	public ArrayList<IFMHandler> generator(HashMap<String, String> map) 
	{
		ArrayList<IFMHandler> handlers = new ArrayList<IFMHandler>();
		// A new RequestHandler per call, whose construction requires a Looper on the calling
		// thread.
		RequestHandler handler = new RequestHandler();
		handler.setIdentify("fm.request");
		handlers.add(handler);
		return handlers;
	}
}
