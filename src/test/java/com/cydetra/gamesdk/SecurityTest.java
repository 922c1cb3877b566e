package com.cydetra.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.cydetra.gamesdk.impl.VG_GameCenterImpl;
import com.cydetra.gamesdk.net.CustomerHttpClient;
import com.cydetra.gamesdk.utils.Constants;
import com.cydetra.gamesdk.utils.DESUtil;
import com.cydetra.gamesdk.utils.SharedPreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SecurityTest extends SdkTestBase {

	private static final String CODE = "vg1234567";
	private static final String MAIL = "player01@mail.example";
	/**
	 * Matched against service.requests() entries, which are method plus path with the query left
	 * out.
	 */
	private static final String RESET = "POST /service/account/resetPassword";

	/** The account logged in as the SDK's login does: its login key and its saved account. */
	private void signIn(String pw, String email, boolean validated) throws Exception {
		service.addAccount(CODE, pw);
		if (email != null) {
			service.setEmail(CODE, email, validated);
		}
		Constants.lkey = service.loginKey(CODE);
		VG_GameCenterImpl.getInstance().saveUserInfo(app, new JSONObject().put("code", CODE).put("password", pw)
				.put("savepassword", true).put("state", true).toString());
	}

	private Activity launch() {
		return launch(VG_ModifyUserPwdActivity.class, new Intent(app, VG_ModifyUserPwdActivity.class));
	}

	private Activity open(String pw, String email, boolean validated) throws Exception {
		signIn(pw, email, validated);
		Activity a = launch();
		// container becomes visible only after the account/info answer arrives on a background
		// thread, hence the wait.
		waitUntil(() -> shown(a, R.id.container));
		return a;
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Fills the fields given as id, text pairs, then clicks the button. */
	private static String click(Activity a, int button, Object... fields) {
		// fields alternates Integer view ids and String texts; an odd count fails on fields[i +
		// 1].
		for (int i = 0; i < fields.length; i += 2) {
			((TextView) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		a.findViewById(button).performClick();
		// Read right after the click, this catches validation toasts shown at once; toasts from
		// server answers need waitUntil instead.
		return ShadowToast.getTextOfLatestToast();
	}

	private long sent(String request) {
		// Counts exact matches, so a request sent twice since setup counts 2.
		return service.requests().stream().filter(request::equals).count();
	}

	@Test
	public void showsThePageOfTheAccount() throws Exception {
		Activity a = open(null, null, false);
		assertEquals(1, sent("POST /service/account/info"));
		assertEquals(a.getString(R.string.vg_input_hint_username_r, CODE), text(a, R.id.account));
		assertFalse(shown(a, R.id.new_pwd_linear));
		assertEquals("登录密码：", text(a, R.id.login_pwd_text));
		assertEquals(a.getString(R.string.vg_setting_email_tip), text(a, R.id.user_pwd_prompt));
		assertFalse(shown(a, R.id.e_login_pwd_linear) || shown(a, R.id.validate_again_linear) || shown(a, R.id.validated_email_linear));

		// A new activity for the re-added account; the earlier one is left as it was.
		a = open("oldpass1", MAIL, false);
		assertTrue(shown(a, R.id.new_pwd_linear) && shown(a, R.id.e_login_pwd_linear) && shown(a, R.id.validate_again_linear));
		assertEquals("原始密码：", text(a, R.id.login_pwd_text));
		// The mask keeps the first and last characters of the local part: player01 has 8, so 6
		// stars stand between p and 1.
		assertEquals("p******1@mail.example", text(a, R.id.user_email_again));
		assertFalse(shown(a, R.id.validated_email_linear));

		a = open("oldpass1", MAIL, true);
		assertTrue(shown(a, R.id.validated_email_linear) && shown(a, R.id.user_email_linear_old));
		assertEquals("p******1@mail.example", text(a, R.id.validated_email));
		assertEquals(a.getString(R.string.vg_user_pwd_security_email_address_new), text(a, R.id.user_email_txt));
		assertFalse(shown(a, R.id.validate_again_linear));
	}

	@Test
	public void savesTheNewPassword() throws Exception {
		Activity a = open("oldpass1", null, false);
		click(a, R.id.save, R.id.login_pwd_edit, "badpass1", R.id.new_pwd_edit, "newpass2", R.id.sure_pwd_edit, "newpass2");
		waitUntil(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());

		// Only the login password is refilled; the new and confirm fields still hold newpass2 from
		// the first click.
		click(a, R.id.save, R.id.login_pwd_edit, "oldpass1");
		waitUntil(a::isFinishing);
		assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
		assertEquals("newpass2", service.password(CODE));
		// The saved userinfo is a JSON array whose password is stored DES-encrypted with the ckey
		// resource, so it is decrypted to compare.
		JSONObject saved = new JSONArray(SharedPreferencesUtils.getValueByKey(app, "userinfo")).getJSONObject(0);
		assertEquals(CODE, saved.getString("code"));
		assertEquals("newpass2", new DESUtil(app.getString(R.string.ckey)).decrypt(saved.getString("password")));
	}

	@Test
	public void appliesAndValidatesTheEmail() throws Exception {
		Activity a = open("oldpass1", MAIL, false);
		// Asks for a new validation mail to the current, unvalidated address.
		click(a, R.id.apply_validate_again);
		waitUntil(() -> ("A validation mail was sent to " + MAIL).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, sent("POST /service/account/validateMail"));

		click(a, R.id.apply_validate, R.id.user_email_login_pwd, "oldpass1", R.id.user_email, "new01@mail.example");
		waitUntil(a::isFinishing);
		assertEquals("A validation mail was sent to new01@mail.example", ShadowToast.getTextOfLatestToast());
		assertEquals("new01@mail.example", service.email(CODE));
	}

	@Test
	public void errorViewRefreshesAndOpensSettings() throws Exception {
		signIn("oldpass1", null, false);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network and the static client cleared, the page shows network_err instead
		// of its main content.
		shadowOf(cm).setActiveNetworkInfo(null);
		CustomerHttpClient.customerHttpClient = null;
		Activity a = launch();
		waitUntil(() -> shown(a, R.id.network_err));
		assertFalse(shown(a, R.id.main_contnet));

		a.findViewById(R.id.network_err_setting).performClick();
		assertEquals(Settings.ACTION_SETTINGS, nextStarted(a).getAction());

		// Restoring the network before refresh lets the reload succeed and show the container.
		shadowOf(cm).setActiveNetworkInfo(network);
		a.findViewById(R.id.network_err_refresh).performClick();
		waitUntil(() -> shown(a, R.id.container));
		assertFalse(shown(a, R.id.network_err));
	}

	@Test
	public void entryRules() throws Exception {
		Activity a = open(null, null, false);
		// Each click returns the toast of the first failing check. The order is empty, then 5
		// characters (below 6), then 13 (above 12), then a missing confirmation, then a mismatch.
		assertEquals("登录密码不能为空", click(a, R.id.save));
		String format = "登录密码格式不正确，请输入6-12个字母数字组合";
		assertEquals(format, click(a, R.id.save, R.id.login_pwd_edit, "abcde"));
		assertEquals(format, click(a, R.id.save, R.id.login_pwd_edit, "abcdefghijklm"));
		// Field text persists between clicks, so abcdef stays in login_pwd_edit for the next
		// assertions.
		assertEquals("确认密码不能为空", click(a, R.id.save, R.id.login_pwd_edit, "abcdef"));
		assertEquals("登录密码与确认密码不一致", click(a, R.id.save, R.id.sure_pwd_edit, "abcdeg"));
		assertEquals("邮箱地址不能为空", click(a, R.id.apply_validate));
		// Twelve characters is the upper bound and passes; for this password-less account the save
		// sends one resetPassword that sets it.
		click(a, R.id.save, R.id.login_pwd_edit, "abcdefghijkl", R.id.sure_pwd_edit, "abcdefghijkl");
		waitUntil(a::isFinishing);
		assertEquals(1, sent(RESET));
		assertEquals("abcdefghijkl", service.password(CODE));

		a = open("oldpass1", "a@mail.example", true);
		assertEquals("a@mail.example", text(a, R.id.validated_email));
		assertEquals("新密码与确认密码不一致",
				click(a, R.id.save, R.id.login_pwd_edit, "oldpass1", R.id.new_pwd_edit, "newpass2", R.id.sure_pwd_edit, "newpass3"));
		assertEquals("登录密码不能为空", click(a, R.id.apply_validate, R.id.user_email, "b@mail.example"));
		assertEquals("邮箱地址不能为空", click(a, R.id.apply_validate, R.id.user_email_login_pwd, "oldpass1"));
		String refused = "The old e-mail address does not match";
		click(a, R.id.apply_validate, R.id.user_email_old, "c@mail.example");
		waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		// The earlier password save and this refused e-mail change both go to resetPassword,
		// giving 2 since setup.
		assertEquals(2, sent(RESET));
		assertEquals("a@mail.example", service.email(CODE));
	}
}
