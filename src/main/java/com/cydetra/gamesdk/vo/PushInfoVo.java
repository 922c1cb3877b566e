/*
 * Holds one push message made of flat string fields plus an optional nested game, game list and
 * news entry, each parsed only when its key is present.
 */
package com.cydetra.gamesdk.vo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushInfoVo extends ParseBaseVo implements Serializable {

	public String id;
	public String type;
	public String pushLogo;
	public String identifyIcon;
	public String pushTitle;
	public String pushAD;
	public String platformUrl;
	public String gameBannerIcon;
	public GameVo game;
	public ArrayList<GameVo> gameList;
	public NewsDataVo news;
	
	private static final long serialVersionUID = 49947381236423123L;

	@Override
	public void parseJson(JSONObject obj) {
		id=getString(obj,"id");
		type=getString(obj,"type");
		pushLogo=getString(obj,"pushLogo");
		identifyIcon=getString(obj,"identifyIcon");
		pushTitle=getString(obj,"pushTitle");
		pushAD=getString(obj,"pushAD");
		platformUrl=getString(obj,"platformUrl");
		gameBannerIcon=getString(obj,"gameBannerIcon");
		
		// The nested parts are parsed in the order game, gameList, news; an exception stops the
		// remaining parts and leaves them null or only partly filled.
		try {
			// Absent keys leave game, gameList or news null, so readers must check for that.
			if(obj.has("game")){
				game=new GameVo();
				game.parseJson(obj.getJSONObject("game"));
			}
			if(obj.has("gameList")){
				JSONArray arr =obj.getJSONArray("gameList");
				gameList=new ArrayList<GameVo>();
				// Each array element gets a new GameVo; e.g. a three-element gameList yields three
				// entries in the same order.
				for (int i = 0, length = arr.length(); i < length; i++) {
					GameVo game=new GameVo();
					game.parseJson(arr.getJSONObject(i));
					gameList.add(game);
				}
			}
			if(obj.has("news")){
				news=new NewsDataVo();
				news.parseJson(obj.getJSONObject("news"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
