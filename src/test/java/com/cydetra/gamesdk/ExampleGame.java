package com.cydetra.gamesdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.cydetra.gamesdk.callback.VG_UserCheckCallBackEextend;
import com.cydetra.gamesdk.impl.VG_GameCenterImpl;
import com.cydetra.gamesdk.view.VG_ControllerView;
import com.cydetra.gamesdk.view.VG_ControllerView_Menu;

import org.junit.Test;

/**
 * The README's start: a game that embeds the SDK, run in Robolectric against the service stand-in. It does
 * the game's part and prints what the SDK shows and each callback it gets. Outside the default test run:
 * mvn -B test -Dtest=ExampleGame
 */
public class ExampleGame extends SdkTestBase {

	/**
	 * Set by onUserChange; waiting on it tells when login has ended.
	 */
	private String user;

	@Test
	public void play() throws Exception {
		Activity game = host();
		VG_GameCenterImpl sdk = VG_GameCenterImpl.getInstance();
		sdk.initSDK(game, "demo-product", false);
		System.out.println("initSDK: appID " + sdk.appID);

		// Puts the icon at x 0, y 200 and adds the menu to the window.
		sdk.pushControllerViewToWindow(game, 0, 200, false);
		for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (view instanceof VG_ControllerView || view instanceof VG_ControllerView_Menu) {
				System.out.println("on the window: " + view.getClass().getSimpleName());
			}
		}

		sdk.login(game, new VG_UserCheckCallBackEextend() {
			public void onUserCheck(String usercode) {
				System.out.println("callback onUserCheck(" + usercode + ")");
			}

			public void onUserChange(String usercode) {
				System.out.println("callback onUserChange(" + usercode + ")");
				user = usercode;
			}

			public void onUserChange(String usercode, String username, String sessionId) {
				System.out.println("callback onUserChange(" + usercode + ", " + username + ", " + sessionId + ")");
			}
		});
		// login starts the login screen, which is launched from that intent.
		Intent intent = nextStarted(game);
		final Activity login = launch(VG_LoginActivity.class, intent);
		System.out.println("login screen: " + text(login, R.id.vg_title));

		// one-key registration: the captcha page, the code that the service drew, then enter the game
		login.findViewById(R.id.regist).performClick();
		waitUntil(() -> login.findViewById(R.id.vg_content3_imv_code).getVisibility() == View.VISIBLE);
		System.out.println("registration screen: " + text(login, R.id.vg_title));
		((EditText) login.findViewById(R.id.vg_content3_et_code)).setText(service.lastCaptcha());
		login.findViewById(R.id.vg_content3_tv_register).performClick();
		waitUntil(() -> login.findViewById(R.id.vg_content2).getVisibility() == View.VISIBLE);
		System.out.println("registered: " + text(login, R.id.v5_username_r) + " " + text(login, R.id.v5_password_r));
		// Logs in with the name and password that registration filled in.
		login.findViewById(R.id.login).performClick();
		// The callback comes after the service answers, so it is awaited.
		waitUntil(() -> user != null);
		System.out.println("logged in as " + sdk.getSid(game));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
