/*
 * Listener interface through which RequestHandler reports each stage of a request to its
 * registered listeners.
 */
package com.galrevan.android.framework.request;

public interface RequestCallback 
{
	public enum RequestStatus
	{
		Fail,							// 連線失敗
		NoNetworkConnection,	// 無網路連線
		WillRequest,
		StartResponse,
		ReceiveProcess,
		ReceiveProcessInThread,
		Finish,
		End
	}
	public void detectRequestStatus(RequestHandler rh, RequestStatus status);
}
