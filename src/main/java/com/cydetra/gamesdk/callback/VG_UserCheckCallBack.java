/*
 * Callbacks the game receives for an account check and for an account change.
 */
package com.cydetra.gamesdk.callback;

/**
 * 用户检查和切换的回调
 */
public interface VG_UserCheckCallBack {

	void onUserCheck(String usercode);

	void onUserChange(String usercode);
}
