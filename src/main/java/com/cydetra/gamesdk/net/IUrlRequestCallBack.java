/*
 * Receives HttpUtil's start, success and failure notifications for each request on the main
 * thread.
 */
package com.cydetra.gamesdk.net;

import com.cydetra.gamesdk.vo.CallBackResult;

public interface IUrlRequestCallBack {

	void urlRequestStart(Object result);

	void urlRequestEnd(CallBackResult result);

	void urlRequestException(Object result);
}
