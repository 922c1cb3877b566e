package com.cydetra.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.cydetra.gamesdk.callback.VG_UserCheckCallBack;
import com.cydetra.gamesdk.impl.VG_GameCenterImpl;

import org.junit.Test;

public class StartTest extends SdkTestBase {

	@Test
	public void loginOpensTheAccountPage() {
		Activity game = host();
		VG_GameCenterImpl.getInstance().login(game, new VG_UserCheckCallBack() {
			public void onUserCheck(String usercode) {
			}

			public void onUserChange(String usercode) {
			}
		});
		Intent intent = nextStarted(game);
		assertEquals(VG_LoginActivity.class.getName(), intent.getComponent().getClassName());
		VG_LoginActivity login = launch(VG_LoginActivity.class, intent);
		assertEquals(login.getString(R.string.vg_sdk_dialog_login_title),
				((TextView) login.findViewById(R.id.vg_title)).getText().toString());
	}
}
