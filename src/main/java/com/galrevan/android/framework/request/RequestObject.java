/*
 * Describes an HTTP request, holding its URL, method, form parameters, headers, file parts and raw
 * body, and builds the connection for it in render. For GET, the URL-encoded parameters are
 * appended to the query string. A plain POST writes either the raw body or the form-encoded
 * parameters. Any file part turns the request into a multipart POST that carries both the files
 * and the parameters. The connection is wrapped by Firebase Performance before use, and render
 * returns null on any exception, which RequestHandler reports as Fail.
 */
package com.galrevan.android.framework.request;

import com.galrevan.android.framework.IFMObject;
import com.galrevan.android.framework.utility.Functions;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class RequestObject extends IFMObject 
{
	/**
	 * Keys for the inner map that holds each file part.
	 */
	public static String RequestObjectDataKey = "RequestObjectData";
	public static String RequestObjectFileNameKey = "RequestObjectFileName";
	
	public String url = null;
	public METHOD method = METHOD.GET;
	public HashMap<String, String> parameters = new HashMap<String, String>();
	public String body = null;
	public HashMap<String, String> properties = new HashMap<String, String>();
	public HashMap<String, HashMap<String, Object>> fileParameters = new HashMap<String, HashMap<String, Object>>();
	
	public enum METHOD
	{
		POST, GET
	}
	
	public RequestObject()
	{
	}
	
	public void setMethod(METHOD method)
	{
		this.method = method;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public void addProperty(String key, String value)
	{
		properties.put(key, value);
	}
	
	public void addParameter(String key, String value)
	{
		parameters.put(key, value);
	}
	
	/**
	 * A second file under the same key replaces the first, and render writes the stream's content
	 * after the part headers.
	 */
	public void addParameter(String key, String fileName, InputStream is)
	{
		HashMap<String, Object> newData = new HashMap<String, Object>();
		newData.put(RequestObjectFileNameKey, fileName);
		newData.put(RequestObjectDataKey, is);
		
		fileParameters.put(key, newData);
	}
	
	/**
	 * Used only for a plain POST; GET and multipart requests ignore it.
	 */
	public void addBody(String body)
	{
		this.body = body;
	}
	
	public METHOD getMethod()
	{
		return method;
	}
	
	public String getUrl()
	{
		return url;
	}

	public HttpURLConnection render()
	{
		try
		{
			String postData = new String();
			String boundary = "----424242424242424242----";
			HttpURLConnection con;
			
			// Only the values are URL-encoded, not the keys, and pair order follows HashMap
			// iteration; {q: "a b"} gives "q=a+b&".
			Set<Entry<String, String>> set = parameters.entrySet();
			for (Iterator<Entry<String, String>> i = set.iterator(); i.hasNext();) 
			{
				Entry<String, String> me = i.next();
				String value = "";
				if (me.getValue() != null)
				{
					value = me.getValue();
				}
				value = URLEncoder.encode(value, "UTF-8");
				postData = postData.concat(String.format("%s=%s&", me.getKey(), value));
			}
			if (postData.length() > 0)
			{
				// Drops the trailing "&" left by the loop.
				postData = postData.substring(0, postData.length() - 1);
			}

			String urlString = url;
			if (method == METHOD.GET && postData.length() > 0)
			{
				urlString = String.format("%s%s%s", url, urlString.lastIndexOf("?") > 0 ? "&" : "?", postData);
			}
			
			URL url = new URL(urlString);
			// The cast requires an http or https URL; any other scheme throws and render returns
			// null.
			con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			con.setDoInput(true);
			
			// add properties.
			if (properties.size() > 0)
			{
				Set<String> keys = properties.keySet();
				for (String key : keys)
				{
					String value = properties.get(key);
					con.setRequestProperty(key, value);
				}
			}

			// add parameters
			if (fileParameters.size() > 0)
			{
				// Changes the stored method as well, so getMethod reports POST after rendering an
				// object with file parts.
				method = METHOD.POST;
				
				con.setRequestMethod("POST");
				con.setDoOutput(true); 
				con.setUseCaches(false);   
		        con.setRequestProperty("Connection", "Keep-Alive");
		        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);  
		        
		        // Getting the output stream starts the request, so every header, including the
		        // caller's properties, must already be set, as it is above.
		        DataOutputStream ds =
		        new DataOutputStream(con.getOutputStream());
		        
		        Set<String> keys = fileParameters.keySet();
				for (String key : keys)
				{
					HashMap<String, Object> item = fileParameters.get(key);
					// Each part opens with CRLF, "--", the boundary and CRLF, and the body is
					// closed by the boundary followed by "--".
					ds.writeBytes("\r\n--" + boundary + "\r\n");
					ds.writeBytes("Content-Disposition: form-data; name=\""+key+"\";filename=\""+item.get(RequestObjectFileNameKey)+"\"\r\n");
					ds.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
					byte[] inputBuffer = Functions.inputStream2ByteArray((InputStream) item.get(RequestObjectDataKey));
		            ds.write(inputBuffer);
				}
				set = parameters.entrySet();
				for (Iterator<Entry<String, String>> i = set.iterator(); i.hasNext();) 
				{
					Entry<String, String> me = i.next();
					String value = "";
					if (me.getValue() != null)
					{
						value = me.getValue();
					}
					ds.writeBytes("\r\n--" + boundary + "\r\n");
					ds.writeBytes("Content-Disposition: form-data; name=\""+me.getKey()+"\"\r\n\r\n");  
			        // Parameter values are written as UTF-8 bytes.
			        byte[] inputBuffer = value.getBytes("UTF-8");
			        ds.write(inputBuffer);
				}
				
				ds.writeBytes("\r\n--" + boundary + "--" + "\r\n");
			}
			else if (method == METHOD.POST)
			{
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setInstanceFollowRedirects(true);
				con.setRequestProperty("Accept-Charset", "UTF-8");
				
				// Applied after the caller's properties, so it overrides any Content-Type the
				// caller set whenever form parameters exist.
				if (postData.length() > 0)
				{
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				
				DataOutputStream dos = new DataOutputStream(con.getOutputStream());
				// body takes precedence over the form parameters and is sent as UTF-8, as announced.
				if (body != null)
				{
					dos.write(body.getBytes("UTF-8"));
				}
				else if (postData.length() > 0)
				{
					// writeBytes keeps only the low byte of each char, which is enough because
					// postData is URL-encoded ASCII.
					dos.writeBytes(postData);
				}
			}
			else
			{
				// Nothing else is needed here, because the parameters are already in the URL.
				con.setRequestMethod("GET");
			}
			
			// For POST the body has already been written, so the request is under way when the
			// connection is returned.
			return con;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("RequestObject render fail.");
			System.out.println("ex = " + e);
			return null;
		}
	}
}
