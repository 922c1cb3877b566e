package com.cydetra.gamesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieManager;

/**
 * 配置文件
 */
@SuppressWarnings("deprecation")
public class SharedPreferencesUtils {

	private static final String TAG = "SharedPreferencesUtils";

	/**
	 * Public and mutable; methods that don't pass their own fileName to getSharedPreferences use
	 * this value at the moment of the call.
	 */
	public static String fileName = Constants.SYS_FILE_NAME;

	/**
	 * 以key读取配置文件的值
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getValueByKey(Context context, String key) {
		// Returns null when the key is absent.
		String strIn = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, null);
		return strIn;
	}

	/**
	 * 以key读取默认配置文件的值，fileName 参数未使用
	 * 
	 * @param context
	 * @param fileName
	 * @param key
	 * @return
	 */
	public static String getValueByKey(Context context, String fileName, String key) {
		String strIn = context.getSharedPreferences(SharedPreferencesUtils.fileName, Context.MODE_PRIVATE).getString(key, null);
		return strIn;
	}

	/**
	 * 以key读取配置文件的值
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static Boolean getValueByKey(Context context, String key, Boolean defaults) {
		SharedPreferences sp = context.getSharedPreferences(SharedPreferencesUtils.fileName, Context.MODE_PRIVATE);
		// SharedPreferences throws ClassCastException if the key holds a non-boolean value.
		Boolean strIn = sp.getBoolean(key, defaults);
		return strIn;
	}

	/**
	 * 写入key,value到配置文件
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setValueByKey(Context context, String key, Boolean value) {
		// value is unboxed by putBoolean, so a null Boolean throws NullPointerException.
		SharedPreferences sp = context.getSharedPreferences(SharedPreferencesUtils.fileName, Context.MODE_PRIVATE);
		// commit() writes synchronously and blocks until the value is stored.
		sp.edit().putBoolean(key, value).commit();
	}

	/**
	 * 以key读取默认配置文件的值，fileName 参数未使用
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getValueByKey(Context context, String fileName, String key, String defaults) {
		SharedPreferences sp = context.getSharedPreferences(SharedPreferencesUtils.fileName, Context.MODE_PRIVATE);
		String strIn = sp.getString(key, defaults);
		return strIn;
	}

	/**
	 * 写入key,value到配置文件
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setValueByKey(Context context, String key, String value) {
		// Empty or null values are dropped, so this cannot clear a key; the old value remains.
		if (!TextUtils.isEmpty(value)) {
			SharedPreferences sp = context.getSharedPreferences(SharedPreferencesUtils.fileName, Context.MODE_PRIVATE);
			sp.edit().putString(key, value).commit();
			// Only the L_KEY entry is also handed to the WebView CookieManager.
			if (Constants.L_KEY.equals(key)) {
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setCookie("lkey", value);
			}
		}
	}

	/**
	 * 写入key,value到配置文件
	 * 
	 * @param context
	 * @param fileName
	 * @param key
	 * @param value
	 */
	public static void setValueByKey(Context context, String fileName, String key, String value) {
		// Unlike the three-argument version, this writes to the named file and never touches
		// cookies.
		if (!TextUtils.isEmpty(value)) {
			SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			sp.edit().putString(key, value).commit();
		}
	}

	/**
	 * 写入key,value到配置文件
	 * 
	 * @param context
	 * @param fileName
	 * @param key
	 * @param value
	 */
	public static void setValueByKey(Context context, String fileName, String key, Boolean value) {
		// value is unboxed by putBoolean, so a null Boolean throws NullPointerException.
		SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		sp.edit().putBoolean(key, value).commit();
	}

}
