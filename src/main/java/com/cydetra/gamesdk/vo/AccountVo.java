/*
 * Holds one account record and fills each field from the same-named JSON key through the inherited
 * getString, getInt and getBoolean helpers.
 */
package com.cydetra.gamesdk.vo;

import org.json.JSONObject;

public class AccountVo extends ParseBaseVo {
	private static final String TAG = "AccountVo";
	public String id;
	public String age;
	public int sex;
	public int installId;
	public int priorityId;
	public String name;
	public String code;
	public String password;
	public String updateTime;
	public String cityName;
	public String lcd;
	public int accountState;
	public String phone;
	public String email;
	public boolean state;
	public String realName;
	public String address;
	public String provinceName;
	public boolean savepassword;
	public int type;
	@Override
	public void parseJson(JSONObject obj) {
		
		
		// Fields are read in declaration order. An exception stops parsing at that key: fields
		// before it keep their new values, and the rest keep whatever they held before.
		try {
			id=getString(obj,"id");
			age=getString(obj,"age");
			sex=getInt(obj,"sex");
			installId=getInt(obj,"installId");
			priorityId=getInt(obj,"priorityId");
			name=getString(obj,"name");
			code=getString(obj,"code");
			password=getString(obj,"password");
			updateTime=getString(obj,"updateTime");
			cityName=getString(obj,"cityName");
			lcd=getString(obj,"lcd");
			accountState=getInt(obj,"accountState");
			phone=getString(obj,"phone");
			email=getString(obj,"email");
			state=getBoolean(obj,"state");
			realName=getString(obj,"realName");
			address=getString(obj,"address");
			provinceName=getString(obj,"provinceName");
			savepassword=getBoolean(obj,"savepassword");
			type=getInt(obj,"type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


}
