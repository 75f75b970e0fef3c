/*
 * Runs HTTP requests on the AsyncTask thread pool, reads each response fully into memory and
 * reports each stage to the registered listeners. The worker posts status ordinals to
 * messageHandler, which relays them on its looper thread, while download progress is also
 * delivered directly on the worker. After Finish, the body is available as a UTF-8 string from
 * getReceiveString. progress, totalSize, receiveString and receiveOutputStream are shared fields
 * that every task overwrites, and abort reaches only the most recently started task.
 */
package com.galrevan.android.framework.request;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galrevan.android.framework.IFMHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class RequestHandler extends IFMHandler 
{
	public ArrayList<RequestCallback> listeners = new ArrayList<RequestCallback>();
	/**
	 * Percentage from 0 to 100, updated only when the server reports a Content-Length.
	 */
	public Integer progress = 0;
	public long totalSize = 0;
	public ByteArrayOutputStream receiveOutputStream = null;
	public String receiveString = new String();
	
	/**
	 * Maps the ordinal carried in Message.what back to its status.
	 */
	public RequestCallback.RequestStatus[] what = RequestCallback.RequestStatus.values();
	
	public RequestObject createObject()
	{
		return new RequestObject();
	}
	
	public class RequestTask extends AsyncTask<RequestObject, Integer, String>
	{
		/**
		 * Checked only before connecting and after each chunk is read, so cancelling never
		 * interrupts a blocking read.
		 */
		public boolean isCanceled = false;

		public void abort()
		{
			this.isCanceled = true;
		}

		@Override
		public void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(RequestObject... params)
		{
			// WillRequest is posted before render, so it reaches listeners even when building the
			// connection fails.
			Message msg;
			msg = new Message();
			msg.obj = RequestHandler.this;
			msg.what = RequestCallback.RequestStatus.WillRequest.ordinal();
			messageHandler.sendMessage(msg);
			
			HttpURLConnection con = params[0].render();
			
			try
			{
				if (con == null)
				{
					// A null from render becomes Fail followed by End.
					throw new Exception("connect rander fail.");
				}
				
				// Cancellation here skips Fail and Finish, but the finally block still sends End.
				if (isCanceled)
				{
					return new String();
				}
				
				con.connect();
				
				// Each task writes its own buffer; the field points at the latest one.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				receiveOutputStream = out;

				Log.e("con.getResponseCode()", "code = " + con.getResponseCode());
				
				InputStream in = con.getInputStream();
				// getContentLength gives -1 when the length is unknown, and the progress branch is
				// then skipped entirely.
				long totalSize = con.getContentLength();
				RequestHandler.this.totalSize = totalSize;
				
				Message startMessage = new Message();  
				startMessage.obj = RequestHandler.this;
				startMessage.what = RequestCallback.RequestStatus.StartResponse.ordinal(); 
				messageHandler.sendMessage(startMessage);
				
				int n;
				long currentSize = 0;
				byte[] buffer = new byte[1024];
				
				while (true)
				{
					n = in.read(buffer);
					if (n <= 0) {
						break;
					}
					if (isCanceled)
					{
						in.close();
						con.disconnect();
						return new String();
					}

					out.write(buffer, 0, n);
					
					if (totalSize > 0)
					{
						currentSize += n;
						// For example, 512 of 2048 bytes gives 0.25 * 100, so progress becomes 25.
						progress = (int)(((float)currentSize / totalSize) * 100.0);
						// These listeners run directly on the worker thread, before the queued
						// ReceiveProcess message.
						// A copy, as the UI thread may add listeners meanwhile.
						for (RequestCallback listener : new ArrayList<RequestCallback>(listeners))
						{
							listener.detectRequestStatus(
									RequestHandler.this, 
									RequestCallback.RequestStatus.ReceiveProcessInThread);
						}
	
						Message progressMessage = new Message();  
						progressMessage.obj = RequestHandler.this;
						progressMessage.what = RequestCallback.RequestStatus.ReceiveProcess.ordinal(); 
						messageHandler.sendMessage(progressMessage);
					} 
				}

				// A response without a Content-Type is read the same way.
				String.valueOf(con.getHeaderField("Content-type")).split("/");
				// Decoded as UTF-8 whatever charset the server declares.
				setReceiveString(new String(out.toByteArray(), "UTF-8"));
				
				Message finishMessage = new Message();  
				finishMessage.obj = RequestHandler.this;
				finishMessage.what = RequestCallback.RequestStatus.Finish.ordinal(); 
				messageHandler.sendMessage(finishMessage);
				
				// The task's result string is always empty, so callers read the body through
				// getReceiveString.
				return new String();
			}
			catch (Exception e)
			{
				Message failMessage = new Message();  
				failMessage.obj = RequestHandler.this;
				failMessage.what = RequestCallback.RequestStatus.Fail.ordinal(); 
				messageHandler.sendMessage(failMessage);
				System.out.println("request exception");
				e.printStackTrace();
				return new String();
			}
			finally
			{
				// End is sent on every path, including cancellation and failure, so on error
				// listeners see Fail and then End. The connection is released on each path.
				if (con != null)
				{
					con.disconnect();
				}
				Message endMessage = new Message();  
				endMessage.obj = RequestHandler.this;
				endMessage.what = RequestCallback.RequestStatus.End.ordinal(); 
				messageHandler.sendMessage(endMessage);
			}
		}

		@Override
		public void onPostExecute(String result)
		{
			super.onPostExecute(result);
		}
	}

	public static class RequestMessageHandler extends Handler
	{

	}

	/**
	 * A Handler created with no arguments binds to the looper of the constructing thread, so
	 * RequestHandler must be built on a thread that has a Looper.
	 */
	public RequestMessageHandler messageHandler = new RequestMessageHandler()
	{
		public void handleMessage(android.os.Message msg)
		{
			for (RequestCallback listener : listeners)
			{
				listener.detectRequestStatus(
						(RequestHandler)msg.obj, what[msg.what]);
			}
		};
	};
	
	public RequestTask mRequestTask = null;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	public RequestTask request(RequestObject object)
	{
		Log.e("TRACER", "REUEST");
		// Only the newest task is kept, so earlier tasks still running can no longer be aborted
		// through abort.
		mRequestTask = new RequestTask();
		mRequestTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR , 
				object);
		return mRequestTask;
	}
  
  public void abort()
  {
	  Log.e("TRACER", "ABORT");
	  // Nothing to abort before a request or after an abort.
	  if (mRequestTask != null)
	  {
		  mRequestTask.abort();
	  }
	  // Cleared so that a second abort does nothing.
	  mRequestTask = null;
  }
  
	public RequestHandler()
	{

	}

	/**
	 * 必定為true
	 */
	public boolean renewable()
	{
		return true;
	}

	public boolean reload()
	{
		return true;
	}

	public void addListener(RequestCallback listener)
	{
		listeners.add(listener);
	}
	
	/**
	 * The listener stays registered after the request ends, so repeated calls accumulate listeners
	 * that also hear every later request.
	 */
	public void request(
			RequestObject object, 
			RequestCallback listener)
	{
		addListener(listener);
		request(object);
	}
	
	public String getReceiveString()
	{
		return receiveString;
	}
	
	public void setReceiveString(String receiveString)
	{
		this.receiveString = receiveString;
	}
	
	public ByteArrayOutputStream getReceiveOutputStream()
	{
		return receiveOutputStream;
	}
	
	public void cleanReceiveOutputStream()
	{
		// A running task keeps writing into its own buffer, not into this new one.
		receiveOutputStream = new ByteArrayOutputStream();
	}
	
	public Integer getProgress()
	{
		return progress;
	}
	
	public long getTotalSize()
	{
		return totalSize;
	}
}
