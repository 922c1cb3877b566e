/*
 * Turns a server JSON reply into a ResponseResultVO. It copies shared top-level fields when they
 * are present and non-null, and picks a typed payload by the request URL. parseJsonByUrl returns
 * null for empty or malformed top-level JSON. toObject swallows every exception and yields a null
 * payload, so a bad payload still produces a ResponseResultVO.
 */
package com.cydetra.gamesdk.utils;

import android.text.TextUtils;

import com.cydetra.gamesdk.vo.AccountVo;
import com.cydetra.gamesdk.vo.DexUpdateVo;
import com.cydetra.gamesdk.vo.GameVo;
import com.cydetra.gamesdk.vo.PlatformVo;
import com.cydetra.gamesdk.vo.PushInfoVo;
import com.cydetra.gamesdk.vo.ResponseResultVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParse {

	private static final String TAG = "JsonParse";

	/**
	 * 根据接口地址解析出相应的JSON数据
	 * 
	 * @param jsonstr
	 * @param url
	 * @return
	 */
	public static ResponseResultVO parseJsonByUrl(String jsonstr, String url) {
		// Null is the failure signal that HttpUtil turns into urlRequestException.
		if (TextUtils.isEmpty(jsonstr)) {
			return null;
		}
		ResponseResultVO vo = new ResponseResultVO();
		try {
			JSONObject jsonObject = new JSONObject(jsonstr);
			// isNull is true for a missing key and for a JSON null alike, so absent fields keep
			// the VO's defaults.
			if (!jsonObject.isNull("msg")) {
				vo.msg = jsonObject.getString("msg");
			}
			if (!jsonObject.isNull("success")) {
				vo.isSuccess = jsonObject.getBoolean("success");
			}
			if (!jsonObject.isNull("totalCnt")) {
				vo.totalCnt = jsonObject.getInt("totalCnt");
			}
			if (!jsonObject.isNull("LKEY")) {
				vo.LKEY = jsonObject.getString("LKEY");
			}
			if (!jsonObject.isNull("platformUrl")) {
				vo.platformUrl = jsonObject.getString("platformUrl");
			}
			if (!jsonObject.isNull("loginValidate")) {
				vo.loginValidate = jsonObject.getBoolean("loginValidate");
			}
			// toObject catches every exception itself, so from here the method always returns vo.
			vo.obj = toObject(jsonObject, url);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return vo;
	}

	/**
	 * Dispatches on exact URL equality. An unmatched URL or any exception gives null, and every
	 * branch but URL_GAME_DETAIL also gives null when its key is absent.
	 */
	public static Object toObject(JSONObject jsonObject, String url) {
		Object obj = null;
		Mlog.d(TAG, "jsonparse: " + url);
		try {
			// Register and login keep account as raw JSON text, whereas URL_USER_MANAGER parses
			// the same key into an AccountVo.
			if (Constants.URL_USER_REGISTER.equals(url) || Constants.URL_USER_LOGIN.equals(url)) {
				if (jsonObject.has("account")) {
					obj = jsonObject.get("account").toString();
				}
			} else if (Constants.URL_DOWN_PLATFORM.equals(url)) {
				if (jsonObject.has("platform")) {
					PlatformVo platform = new PlatformVo();
					platform.parseJson(jsonObject.getJSONObject("platform"));
					obj = platform;
				}
			} else if (Constants.URL_GAMEINFO.equals(url)) {
				if (jsonObject.has("game")) {
					GameVo game = new GameVo();
					game.parseJson(jsonObject.getJSONObject("game"));
					obj = game;
				}
			} else if (Constants.URL_GAME_DETAIL.equals(url)) {

				// The whole reply object goes to PushInfoVo, with no key check.
				PushInfoVo push = new PushInfoVo();
				push.parseJson(jsonObject);
				obj = push;
			} else if (Constants.URL_GAME_PUSH.equals(url)) {
				// Without list the payload stays null, even when gameList exists.
				if (jsonObject.has("list")) {
					ArrayList<GameVo> gameList = null;
					if (jsonObject.has("gameList")) {
						JSONArray jarr = jsonObject.getJSONArray("gameList");
						gameList = new ArrayList<GameVo>();
						for (int i = 0, length = jarr.length(); i < length; i++) {
							GameVo game = new GameVo();
							game.parseJson(jarr.getJSONObject(i));
							gameList.add(game);
						}
					}
					// Each entry gets the same gameList instance; for example, 2 list entries and
					// 3 games give 2 PushInfoVo objects sharing one 3-element list.
					JSONArray jarr = jsonObject.getJSONArray("list");
					ArrayList<PushInfoVo> result = new ArrayList<PushInfoVo>();
					for (int i = 0; i < jarr.length(); i++) {
						PushInfoVo push = new PushInfoVo();
						push.parseJson(jarr.getJSONObject(i));
						if (gameList != null) {
							push.gameList = gameList;
						}
						result.add(push);
					}
					obj = result;

				}
			} else if (Constants.URL_UPDATE_DEX.equals(url)) {
				if (jsonObject.has("sdk")) {
					DexUpdateVo dex = new DexUpdateVo();
					dex.parseJson(jsonObject.getJSONObject("sdk"));
					obj = dex;
				}
			} else if (Constants.URL_USER_MANAGER.equals(url)) {
				if (jsonObject.has("account")) {
					AccountVo account = new AccountVo();
					account.parseJson(jsonObject.getJSONObject("account"));
					obj = account;
				}
			}
		} catch (Exception e) {
			// Exceptions from nested parseJson calls end here; the payload becomes null while
			// parseJsonByUrl still returns its VO.
			obj = null;
			e.printStackTrace();
		}

		return obj;
	}
}
