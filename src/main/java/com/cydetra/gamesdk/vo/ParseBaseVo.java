/*
 * Base for value objects filled from JSON by parseJson. The getters return null, 0 or false for
 * missing keys, and getString also returns null for a JSON null.
 */
package com.cydetra.gamesdk.vo;

import org.json.JSONObject;

/**
 * 所有vo的基类，取值时缺少的key返回null/0/false
 */
public abstract class ParseBaseVo {

	public abstract void parseJson(JSONObject obj);

	public String getString(JSONObject obj, String key) {
		return obj.isNull(key) ? null : obj.optString(key);
	}

	public int getInt(JSONObject obj, String key) {
		return obj.optInt(key);
	}

	public long getLong(JSONObject obj, String key) {
		return obj.optLong(key);
	}

	public boolean getBoolean(JSONObject obj, String key) {
		return obj.optBoolean(key);
	}
}
