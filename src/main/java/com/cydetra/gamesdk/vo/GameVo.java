/*
 * Describes one game and is the concrete item that DownloadController queues; parseJson fills each
 * field from the same-named JSON key through the inherited helpers.
 */
package com.cydetra.gamesdk.vo;

import java.io.Serializable;

import org.json.JSONObject;

public class GameVo  extends DownloadController implements Serializable{
  
	private static final long serialVersionUID = -2257924816843140811L;
	
	public String name;
	public String logo;
	/**
	 * An empty value makes startDownload refuse the download and show a toast.
	 */
	public String url;// 可能为空
	public String packageName;
	public String id;          
	public String categoryName; 
	public long size;  
	public String introduce;
	public String versionName;
	/**
	 * Kept as a string and joined with packageName to form the manager's dictionary key.
	 */
	public String versionCode;
	
	public boolean hasOfficialSite;

	@Override
	public void parseJson(JSONObject obj) {
		id=getString(obj,"id");
		categoryName=getString(obj,"categoryName");
		hasOfficialSite=getBoolean(obj,"hasOfficialSite");
		packageName=getString(obj,"packageName");
		name=getString(obj, "name");
		url=getString(obj, "url");
		versionCode=getString(obj, "versionCode");
		versionName=getString(obj, "versionName");
		size=getLong(obj, "size");
		logo=getString(obj, "logo");
		introduce=getString(obj, "introduce");
	}
	
	
}
