/*
 * Parsed server response whose obj carries the typed payload, such as a PlatformVo; the static
 * strings are key names.
 */
package com.cydetra.gamesdk.vo;

public class ResponseResultVO {
	public static final String IS_SUCCESS = "success";
	public static final String IS_LOGINVALIDATE = "loginValidate";
	public static final String MSG = "msg";
	public static final String TOTALCNT = "totalCnt";
	public static final String LIST = "list";
	public static final String KEY = "LKEY";
	public static final String PLATFORMURL = "platformUrl";
	
	
	
	public Object obj;

	/**
	 * true by default until a parser sets it.
	 */
	public boolean isSuccess = true;

	public String responseName;

	public String msg;

	public String LKEY;

	public int totalCnt;

	public boolean loginValidate;
	
	public String platformUrl;
}
