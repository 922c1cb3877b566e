/*
 * Parses a single url field from a JSON object.
 */
package com.cydetra.gamesdk.vo;

import org.json.JSONObject;

public class DexUpdateVo extends ParseBaseVo{

	public String url;
	
	@Override
	public void parseJson(JSONObject obj) {
		url=getString(obj,"url");
	}

}
