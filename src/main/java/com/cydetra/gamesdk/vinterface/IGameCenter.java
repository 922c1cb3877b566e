/*
 * Entry points the game calls: SDK setup, login and account checks, payment, and account storage
 * in preferences, on the SD card and in the platform app. It also covers adding and removing the
 * floating controller view.
 */
package com.cydetra.gamesdk.vinterface;

import android.app.Activity;
import android.content.Context;

import com.mlong.pay.api.android.PayRequest;
import com.mlong.pay.mobile.mlongsecservice.activity.bean.OrderBean;
import com.mlong.pay.mobile.mlongsecservice.callback.OnPayCallbackListener;
import com.cydetra.gamesdk.callback.VG_UserCheckCallBack;

/**
 * 游戏调用SDK的接口
 */
public interface IGameCenter {

	void initSDK(Context mContext, String productId, boolean isDebug);

	void login(Activity context, VG_UserCheckCallBack callback);

	void checkUser(Context mContext, String sid, VG_UserCheckCallBack callback);

	void startPay(PayRequest payParams, Activity activity, OnPayCallbackListener<OrderBean> listener);

	void saveUserInfo(Context mContext, String json);

	void deleteUserInfo(Context mContext, String code);

	void saveUserinfoToPlatform(Context mContext);

	String readUserinfoFromSDCard(Context mContext);

	void saveUserinfoToSDCard(String str);

	/**
	 * isFullScreen tells whether status bar height must be allowed for when placing the icon.
	 */
	void pushControllerViewToWindow(Activity mContext, int x, int y, boolean isFullScreen);

	void removeControllerView();

	boolean checkV5gamePlatform(Context mContext, boolean isDownPlatform);

	boolean checkV5gamePlatform(Context mContext, boolean isDownPlatform, int type);
}
