/*
 * Platform package details from the download request; the dialog uses url to look for a local APK
 * or to open the link.
 */
package com.cydetra.gamesdk.vo;

import org.json.JSONObject;

public class PlatformVo extends ParseBaseVo {

	public String packageName;
	public String url;
	public String versionCode;
	public String versionName;
	public long size;
	@Override
	public void parseJson(JSONObject obj) {
		packageName=getString(obj,"packageName");
		url=getString(obj,"url");
		versionCode=getString(obj,"versionCode");
		versionName=getString(obj,"versionName");
		size=getLong(obj,"size");
	}

}
