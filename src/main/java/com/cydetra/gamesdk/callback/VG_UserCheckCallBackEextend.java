/*
 * Adds an account change callback that also carries the name and session id.
 */
package com.cydetra.gamesdk.callback;

public interface VG_UserCheckCallBackEextend extends VG_UserCheckCallBack {

	void onUserChange(String usercode, String username, String sessionId);
}
