/*
 * Holds one news entry whose parseJson fills each field from the same-named JSON key through the
 * inherited helpers; the static strings are key names.
 */
package com.cydetra.gamesdk.vo;

import java.io.Serializable;

import org.json.JSONObject;

public class NewsDataVo extends ParseBaseVo implements Serializable {
	
	public final static String CHILD_TYPE = "childType";
	public final static String CHILD_TYPE_CN = "gameId";
	public final static String GAME_ID = "gameId";
	public final static String _ID       = "_id";
	
	public final static String TYPE = "type";
	public final static String TYPE_CN = "typeCn";
	public final static String ICONS = "icons";
	public final static String IMGS = "imgs";
	public final static String TITLE = "title";
	public final static String SUBSTATUS = "subStatus";
	public final static String TIPS = "tips";

	/**
	 * A fixed value keeps serialized instances readable while the fields stay compatible.
	 */
	public static final  long serialVersionUID = 4994738658012647933L;
	
	
	public long id;
	public long gameId;
	public int type;
	public int childType;
	public String typeCn;
	public String childTypeCn;
	public String icons;
	public String imgs;
	public String title;
	public String content;
	public String createTime;
	public String tips;
	
	public int wrapType;
	public String fm;
	@Override
	public void parseJson(JSONObject obj) {
		// An exception stops parsing at that key; fields read before it keep their new values, the
		// later ones keep their old values, and content is read last.
		try {
			id=getLong(obj,"id");
			gameId=getLong(obj,"gameId");
			type=getInt(obj,"type");
			childType=getInt(obj,"childType");
			typeCn=getString(obj,"typeCn");
			childTypeCn=getString(obj,"childTypeCn");
			icons=getString(obj,"icons");
			imgs=getString(obj,"imgs");
			title=getString(obj,"title");
			createTime=getString(obj,"createTime");
			tips=getString(obj,"tips");
			wrapType=getInt(obj,"wrapType");
			fm=getString(obj,"fm");
			content=getString(obj,"content");
			
		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}
}
