/*
 * Result handed to request callbacks; receivers compare url to identify the request and read obj.
 */
package com.cydetra.gamesdk.vo;

public class CallBackResult {
	public int tag;
	public Object obj;
	public String param;
	public String url;
}
