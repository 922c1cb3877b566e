/*
 * Static helpers for switching and checking the player account. changeUser parks the callback in
 * the VG_GameCenterImpl singleton and opens the login activity by class name. checkUser posts the
 * session id to the user check URL and answers the callback with that id or "-1".
 */
package com.cydetra.gamesdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cydetra.gamesdk.callback.VG_UserCheckCallBack;
import com.cydetra.gamesdk.impl.VG_GameCenterImpl;
import com.cydetra.gamesdk.net.HttpUtil;
import com.cydetra.gamesdk.net.IUrlRequestCallBack;
import com.cydetra.gamesdk.utils.Constants;
import com.cydetra.gamesdk.vo.CallBackResult;
import com.cydetra.gamesdk.vo.ResponseResultVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录切换和检查
 */
public class VG_UserStateCheck {

	/**
	 * 打开登录界面，回调由VG_LoginActivityImpl从VG_GameCenterImpl中取走
	 */
	public static void changeUser(Activity activity, VG_UserCheckCallBack callback) {
		// Set before the start so the login screen can find it; a second call replaces the earlier
		// callback.
		VG_GameCenterImpl.getInstance().callback = callback;
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(activity, "com.cydetra.gamesdk.VG_LoginActivity"));
		activity.startActivity(intent);
	}

	/**
	 * 检查用户，成功回调sid，否则回调"-1"
	 */
	public static void checkUser(Context context, final String sid, final VG_UserCheckCallBack callback) {
		JSONObject json = new JSONObject();
		try {
			// If put fails, the request still goes out with an empty object.
			json.put("code", sid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtil.getInstance().doPost(context, Constants.URL_USER_CHECK, json.toString(), new IUrlRequestCallBack() {

			@Override
			public void urlRequestStart(Object result) {
			}

			@Override
			public void urlRequestEnd(CallBackResult result) {
				ResponseResultVO rro = (ResponseResultVO) result.obj;
				// A missing result object counts as a failure, the same as isSuccess false.
				callback.onUserCheck(rro != null && rro.isSuccess ? sid : "-1");
			}

			@Override
			public void urlRequestException(Object result) {
				callback.onUserCheck("-1");
			}
		});
	}
}
