/*
 * Robolectric tests that drive the login screen, account storage, network helpers, JSON parsing
 * and payment through the VG_GameCenterImpl singleton and a host activity. Each callback is
 * recorded into calls as a string, and requests reach the account service held in service. Saved
 * accounts are read back from the "userinfo" preference as a JSON array, from the SD card copy and
 * from the platform content provider. openLogin calls sdk.login, checks the intent it started and
 * launches VG_LoginActivity with it.
 */
package com.cydetra.gamesdk;

import static com.cydetra.gamesdk.utils.Constants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydetra.gamesdk.callback.VG_UserCheckCallBackEextend;
import com.cydetra.gamesdk.impl.VG_GameCenterImpl;
import com.cydetra.gamesdk.net.CustomerHttpClient;
import com.cydetra.gamesdk.net.HttpUtil;
import com.cydetra.gamesdk.net.IUrlRequestCallBack;
import com.cydetra.gamesdk.standin.PlatformProviderStandIn;
import com.cydetra.gamesdk.utils.Constants;
import com.cydetra.gamesdk.utils.DESUtil;
import com.cydetra.gamesdk.utils.JsonParse;
import com.cydetra.gamesdk.utils.SharedPreferencesUtils;
import com.cydetra.gamesdk.view.VG_TipDialog;
import com.cydetra.gamesdk.vo.AccountVo;
import com.cydetra.gamesdk.vo.CallBackResult;
import com.cydetra.gamesdk.vo.DexUpdateVo;
import com.cydetra.gamesdk.vo.GameVo;
import com.cydetra.gamesdk.vo.PlatformVo;
import com.cydetra.gamesdk.vo.PushInfoVo;
import com.cydetra.gamesdk.vo.ResponseResultVO;
import com.mlong.pay.api.android.PayConnect;
import com.mlong.pay.api.android.PayRequest;
import com.mlong.pay.mobile.mlongsecservice.activity.bean.OrderBean;
import com.mlong.pay.mobile.mlongsecservice.callback.OnPayCallbackListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends SdkTestBase {

	/**
	 * Content URI prefix for the platform provider; the tests append "list" or "act".
	 */
	private static final String PROVIDER = "content://" + PlatformProviderStandIn.AUTHORITY + "/user/";
	private final List<String> calls = new ArrayList<>();
	/**
	 * Records onUserCheck as "check code" and the plain onUserChange as the bare code. The
	 * extended onUserChange becomes "code|name|true/false", where the last part says whether the
	 * session id was non-null.
	 */
	private final VG_UserCheckCallBackEextend callback = new VG_UserCheckCallBackEextend() {
		public void onUserCheck(String code) {
			calls.add("check " + code);
		}

		public void onUserChange(String code) {
			calls.add(code);
		}

		public void onUserChange(String code, String name, String sid) {
			calls.add(code + "|" + name + "|" + (sid != null));
		}
	};
	private VG_GameCenterImpl sdk;
	private Activity game;

	@Before
	public void setUpGame() {
		sdk = VG_GameCenterImpl.getInstance();
		game = host();
	}

	@Test
	public void loginChecksEntriesLogsInAndSaves() throws Exception {
		service.addAccount("ann", "secret1");
		Activity login = openLogin();
		assertEquals(login.getString(R.string.vg_sdk_dialog_login_title), text(login, R.id.vg_title));
		assertTrue(shown(login, R.id.vg_content1) && shown(login, R.id.vg_content4_lay_regist));
		assertFalse(shown(login, R.id.vg_content3));
		// An empty password is refused on the device: the toast appears and no request reaches the
		// service.
		enter(login, "ann", "");
		click(login, R.id.login);
		assertEquals(login.getString(R.string.vg_user_login_input_err), ShadowToast.getTextOfLatestToast());
		assertTrue(service.requests().isEmpty());
		// A wrong password is sent, and the toast then shows the service's own message.
		enter(login, "ann", "wrong1");
		click(login, R.id.login);
		waitUntil(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
		// With remember unchecked, the password is not kept, which the last assertion checks when
		// the screen is reopened.
		enter(login, "ann", "secret1");
		((CheckBox) login.findViewById(R.id.vg_remember)).setChecked(false);
		click(login, R.id.login);
		waitUntil(login::isFinishing);
		// Both change callbacks fire, plain first, and the extended one gets code, name and a
		// non-null session id.
		assertEquals(Arrays.asList("ann", "ann|ann|true"), calls);
		// A successful login stores the login key both in Constants.lkey and in preferences.
		assertEquals(Constants.lkey, SharedPreferencesUtils.getValueByKey(app, "lkey"));
		assertFalse(Constants.lkey.isEmpty());
		JSONObject saved = prefs().getJSONObject(0);
		// The stored password is the DES and Base64 form made with the ckey string resource.
		assertEquals("secret1", new DESUtil(app.getString(R.string.ckey)).decrypt(saved.getString("password")));
		Activity again = openLogin();
		assertEquals("ann", text(again, R.id.edit));
		assertEquals("", text(again, R.id.v5_password));
	}

	@Test
	public void closingWithoutLoginAnswersMinusOne() {
		sdk.login(game, callback);
		Robolectric.buildActivity(VG_LoginActivity.class, nextStarted(game)).setup().destroy();
		// Destroying the login screen without a login reports "-1" through the extended callback,
		// with an empty name and no session id.
		assertEquals(Arrays.asList("-1||false"), calls);
	}

	@Test
	public void captchaAfterLoginValidate() throws Exception {
		service.addAccount("bob", "secret2");
		Activity login = openLogin();
		// Three wrong passwords, each waiting for its own toast; after the third, the picture code
		// row appears.
		for (int i = 1; i <= 3; i++) {
			enter(login, "bob", "wrong" + i);
			click(login, R.id.login);
			// Copied into an effectively final local so the lambda can read it.
			int refusals = i;
			waitUntil(() -> ShadowToast.shownToastCount() == refusals);
		}
		waitUntil(() -> shown(login, R.id.vg_content1_imv_code));
		assertTrue(shown(login, R.id.vg_content1_lay_code));
		click(login, R.id.vg_content1_tv_change);
		waitUntil(() -> shown(login, R.id.vg_content1_imv_code));
		// The change link fetches a new picture, so the service has seen two validate requests.
		assertEquals(2, count("GET /service/auth/validate"));
		enter(login, "bob", "secret2");
		click(login, R.id.login);
		// The right password with an empty picture code is refused on the device, so the login
		// count stays at three.
		assertEquals(login.getString(R.string.vg_user_login_code_input_err), ShadowToast.getTextOfLatestToast());
		assertEquals(3, count("POST /service/auth/login"));
		type(login, R.id.vg_content1_et_code, service.lastCaptcha());
		click(login, R.id.login);
		waitUntil(login::isFinishing);
		assertEquals("bob", calls.get(0));
	}

	@Test
	public void oneKeyRegistrationThenEnterLogsIn() throws Exception {
		Activity login = openLogin();
		// The register link, the picture change link and the game account button each fetch a new
		// picture code, three in all.
		for (int id : new int[] {R.id.regist, R.id.vg_content3_tv_change, R.id.vg_game_account_bt}) {
			click(login, id);
			waitUntil(() -> shown(login, R.id.vg_content3_imv_code));
		}
		assertEquals(3, count("GET /service/auth/validate"));
		assertEquals(login.getString(R.string.vg_sdk_dialog_regist_title), text(login, R.id.vg_title));
		click(login, R.id.vg_content3_tv_register);
		// Registering with an empty picture code is refused before any request is sent.
		assertEquals(login.getString(R.string.vg_sdk_dialog_code_error_info), ShadowToast.getTextOfLatestToast());
		type(login, R.id.vg_content3_et_code, "x");
		click(login, R.id.vg_content3_tv_register);
		waitUntil(() -> "Wrong picture code".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.vg_content3_et_code, service.lastCaptcha());
		click(login, R.id.vg_content3_tv_register);
		// A correct code registers the new account, saves it as the first preference entry and
		// shows its code and password.
		waitUntil(() -> shown(login, R.id.vg_content2));
		String code = prefs().getJSONObject(0).getString("code");
		assertEquals(login.getString(R.string.vg_input_hint_username_r, code), text(login, R.id.v5_username_r));
		assertEquals(login.getString(R.string.vg_input_hint_password_r, service.password(code)), text(login, R.id.v5_password_r));
		// One tap on login then signs in with the new account, using a single login request.
		click(login, R.id.login);
		waitUntil(login::isFinishing);
		assertEquals(code, calls.get(0));
		assertEquals(1, count("POST /service/auth/login"));
	}

	@Test
	public void savedAccountsDropDownAndRemove() throws Exception {
		// amy is saved without her password and ben with his; ben, saved last, is listed first and
		// filled in.
		save("amy", "pw-amy", false);
		save("ben", "pw-ben", true);
		Activity login = openLogin();
		assertEquals("ben", text(login, R.id.edit));
		assertEquals("pw-ben", text(login, R.id.v5_password));
		ListView list = dropDown(login);
		assertEquals("ben amy", list.getAdapter().getItem(0) + " " + list.getAdapter().getItem(1));
		// Picking amy fills her code and leaves the password empty, since hers was not kept.
		row(list, 1).getChildAt(0).performClick();
		assertEquals("amy", text(login, R.id.edit));
		assertEquals("", text(login, R.id.v5_password));
		// The remove label on ben's row opens a tip dialog, and ok deletes him from preferences
		// and from the SD card copy.
		row(dropDown(login), 0).getChildAt(1).performClick();
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip instanceof VG_TipDialog && tip.isShowing());
		tip.findViewById(R.id.ok).performClick();
		assertEquals("[amy]", codes(prefs()));
		assertEquals("[amy]", codes(new JSONArray(sdk.readUserinfoFromSDCard(app))));
		assertEquals("amy", text(login, R.id.edit));
		// After the removal the field and getSid both fall back to the remaining account.
		assertEquals("amy", sdk.getSid(app));
	}

	@Test
	public void initSdkBringsBackTheSdCardCopy() throws Exception {
		// initSDK copies the SD card list into preferences, and its active entry becomes the sid.
		sdk.saveUserinfoToSDCard(new JSONArray().put(new JSONObject().put("code", "cat").put("state", true)).toString());
		sdk.initSDK(game, "p1", false);
		assertEquals("[cat]", codes(prefs()));
		assertEquals("cat", sdk.getSid(app));
	}

	@Test
	public void platformProviderHoldsTheAccounts() throws Exception {
		save("dan", "pw-dan", true);
		// Once the platform is installed, initSDK copies the local accounts into the provider's
		// list.
		installPlatform();
		sdk.initSDK(game, "p1", false);
		assertEquals("[dan]", providerCodes("list"));
		// An account written to the provider's act path becomes the sid and fills the login screen
		// with its password.
		platformLogin("eve");
		assertEquals("eve", sdk.getSid(app));
		Activity login = openLogin();
		waitUntil(() -> "eve".equals(text(login, R.id.edit)));
		assertEquals("pw-eve", text(login, R.id.v5_password));
		// Deleting and saving both reach the provider: the list loses eve and the act path reports
		// fay.
		sdk.deleteUserInfo(app, "eve");
		assertEquals("[dan]", providerCodes("list"));
		sdk.saveUserInfo(app, account("fay", "pw-fay", true).toString());
		assertEquals("[fay]", providerCodes("act"));
	}

	@Test
	public void checkUserAnswersSidOrMinusOne() throws Exception {
		service.addAccount("gil", "secret3");
		// A known account answers with its own code and an unknown one with "-1"; waitUntil covers
		// the asynchronous answers.
		sdk.checkUser(app, "gil", callback);
		sdk.checkUser(app, "nobody", callback);
		waitUntil(() -> calls.size() == 2);
		assertEquals(Arrays.asList("check gil", "check -1"), calls);
	}

	@Test
	public void requestsReachTheirCallbackAndRefusedOnesFreeTheirConnection() throws Exception {
		service.addAccount("hal", "secret4");
		CallBackResult[] end = new CallBackResult[1];
		// A direct post reaches urlRequestEnd with a successful result and never the exception
		// path.
		HttpUtil.getInstance().doPost(app, -1, URL_USER_CHECK, "{\"code\":\"hal\"}", new IUrlRequestCallBack() {
			public void urlRequestStart(Object result) {
			}

			public void urlRequestEnd(CallBackResult result) {
				end[0] = result;
			}

			public void urlRequestException(Object result) {
				calls.add("exception");
			}
		});
		waitUntil(() -> end[0] != null || !calls.isEmpty());
		assertTrue(calls.isEmpty());
		assertTrue(((ResponseResultVO) end[0].obj).isSuccess);
		// an expired login key: the account service refuses, more often than the client has connections
		Constants.lkey = "expired";
		for (int i = 0; i < 30; i++) {
			assertNull(CustomerHttpClient.postByString(app, URL_USER_MANAGER, "{}"));
		}
		// Run on another thread with a 10 second limit, so a call stuck waiting for a connection
		// fails the test instead of hanging it.
		FutureTask<String> next = new FutureTask<>(() -> CustomerHttpClient.postByString(app, URL_USER_CHECK, "{\"code\":\"hal\"}"));
		new Thread(next).start();
		assertTrue(next.get(10, TimeUnit.SECONDS).contains("true"));
	}

	@Test
	public void payReachesBillingWhichLoginInits() throws Exception {
		sdk.initSDK(game, "prod-7", false);
		// Opening the login screen sets up payment with the product id that initSDK received.
		openLogin();
		assertEquals("prod-7", PayConnect.getInstance(game).getProductId());
		PayRequest request = new PayRequest();
		request.orderId = "o-1";
		sdk.startPay(request, game, new OnPayCallbackListener<OrderBean>() {
			public void onPaySuccess(OrderBean order) {
				calls.add("paid " + order.orderId);
			}

			public void onPayFailure(OrderBean order, String message) {
				calls.add(message + " " + order.orderId + " " + order.paid);
			}
		});
		// The payment answers synchronously through onPayFailure, with "unpaid", the order id and
		// paid false.
		assertEquals(Arrays.asList("unpaid o-1 false"), calls);
	}

	@Test
	public void savingMergesByCodeKeepingOneActive() throws Exception {
		save("gus", "pw-gus", true);
		save("hal", "pw-hal", true);
		// Saving gus again updates his entry in place, keeps it first and makes it the only active
		// one, without the password.
		save("gus", "pw-new", false);
		JSONArray saved = prefs();
		assertEquals("[gus, hal]", codes(saved));
		assertTrue(saved.getJSONObject(0).getBoolean("state"));
		assertFalse(saved.getJSONObject(1).getBoolean("state"));
		assertFalse(saved.getJSONObject(0).getBoolean("savepassword"));
		// Each save also writes the same array to the SD card copy.
		assertEquals(saved.toString(), sdk.readUserinfoFromSDCard(app));
		sdk.saveUserinfoToSDCard(new JSONArray().put(new JSONObject().put("code", "ivy")).toString());
		// Merging with the SD card list puts the SD-only entry ivy in front of the stored ones.
		sdk.saveUserinfoToPlatform(app);
		assertEquals("[ivy, gus, hal]", codes(new JSONArray(sdk.readUserinfoFromSDCard(app))));
	}

	@Test
	public void deletingKeepsEveryOtherEntry() throws Exception {
		String list = "[{\"code\":\"a\"},{\"name\":\"x\"},{\"code\":\"b\"},{\"code\":\"a\"}]";
		// Every entry with the code is removed, entries without a code stay, no match returns the
		// input unchanged, and text that is not JSON gives null.
		assertEquals("[{\"name\":\"x\"},{\"code\":\"b\"}]", sdk.deleteUserInfoByJson(list, "a"));
		assertEquals(list, sdk.deleteUserInfoByJson(list, "z"));
		assertNull(sdk.deleteUserInfoByJson("not json", "a"));
		sdk.deleteUserInfo(app, "a");
		// Deleting from an empty store leaves the preference unset.
		assertNull(SharedPreferencesUtils.getValueByKey(app, "userinfo"));
	}

	@Test
	public void getSidPicksPlatformThenActiveThenFirst() throws Exception {
		// With no accounts getSid is empty. The active entry wins, otherwise the first entry. The
		// platform's logged-in account beats both, but only after a login; installing the platform
		// alone changes nothing.
		assertEquals("", sdk.getSid(app));
		SharedPreferencesUtils.setValueByKey(app, "userinfo", "[{\"code\":\"a\",\"state\":false},{\"code\":\"b\",\"state\":true}]");
		assertEquals("b", sdk.getSid(app));
		SharedPreferencesUtils.setValueByKey(app, "userinfo", "[{\"code\":\"a\",\"state\":false},{\"code\":\"b\"}]");
		assertEquals("a", sdk.getSid(app));
		installPlatform();
		assertEquals("a", sdk.getSid(app));
		platformLogin("c");
		assertEquals("c", sdk.getSid(app));
	}

	@Test
	public void jsonParsePerUrl() {
		// org.json accepts the unquoted keys and values, so one string holds every field each URL
		// reads.
		String all = "{success:false,msg:m,LKEY:k,totalCnt:3,loginValidate:true,platformUrl:u,account:{code:a},"
				+ "platform:{url:p},game:{id:g},sdk:{url:j},list:[{id:1}],gameList:[{id:2}]}";
		ResponseResultVO vo = JsonParse.parseJsonByUrl(all, URL_USER_LOGIN);
		assertFalse(vo.isSuccess);
		assertTrue(vo.loginValidate);
		assertEquals("m k 3 u", vo.msg + " " + vo.LKEY + " " + vo.totalCnt + " " + vo.platformUrl);
		// For login and register, obj is the raw account JSON text rather than a parsed object.
		assertEquals("{\"code\":\"a\"}", vo.obj);
		assertEquals(vo.obj, parse(all, URL_USER_REGISTER));
		assertEquals("a", ((AccountVo) parse(all, URL_USER_MANAGER)).code);
		assertEquals("p", ((PlatformVo) parse(all, URL_DOWN_PLATFORM)).url);
		assertEquals("g", ((GameVo) parse(all, URL_GAMEINFO)).id);
		assertEquals("j", ((DexUpdateVo) parse(all, URL_UPDATE_DEX)).url);
		PushInfoVo push = ((List<PushInfoVo>) parse(all, URL_GAME_PUSH)).get(0);
		assertEquals("1 2", push.id + " " + push.gameList.get(0).id);
		assertEquals("2", ((PushInfoVo) parse(all, URL_GAME_DETAIL)).gameList.get(0).id);
		// The user check URL gives no obj. A reply with no success field still counts as success
		// for it, while empty or non-JSON text gives no result at all.
		assertNull(parse(all, URL_USER_CHECK));
		assertNull(parse("{success:true}", URL_GAMEINFO));
		assertTrue(JsonParse.parseJsonByUrl("{}", URL_USER_CHECK).isSuccess);
		assertNull(JsonParse.parseJsonByUrl("", URL_USER_LOGIN));
		assertNull(JsonParse.parseJsonByUrl("<html>", URL_USER_LOGIN));
	}

	private Activity openLogin() {
		sdk.login(game, callback);
		Intent intent = nextStarted(game);
		assertEquals(VG_LoginActivity.class.getName(), intent.getComponent().getClassName());
		return launch(VG_LoginActivity.class, intent);
	}

	private static Object parse(String json, String url) {
		return JsonParse.parseJsonByUrl(json, url).obj;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void enter(Activity login, String code, String password) {
		type(login, R.id.edit, code);
		type(login, R.id.v5_password, password);
	}

	/**
	 * Counts exact "METHOD path" entries in the service's request log.
	 */
	private int count(String request) {
		return (int) service.requests().stream().filter(request::equals).count();
	}

	/**
	 * Account entry in the form saveUserInfo takes; keep sets savepassword and state is always
	 * true.
	 */
	private static JSONObject account(String code, String password, boolean keep) throws Exception {
		return new JSONObject().put("code", code).put("name", code).put("password", password)
				.put("savepassword", keep).put("state", true);
	}

	private void save(String code, String password, boolean keep) throws Exception {
		sdk.saveUserInfo(app, account(code, password, keep).toString());
	}

	/**
	 * Throws when nothing has been saved, since JSONArray cannot parse a null string.
	 */
	private JSONArray prefs() throws Exception {
		return new JSONArray(SharedPreferencesUtils.getValueByKey(app, "userinfo"));
	}

	private static String codes(JSONArray users) throws Exception {
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < users.length(); i++) {
			codes.add(users.getJSONObject(i).getString("code"));
		}
		return codes.toString();
	}

	/**
	 * The drop button is the field's last child because VG_DropDownEditText appends it after
	 * inflation; the popup's content is the list.
	 */
	private ListView dropDown(Activity login) {
		ViewGroup field = login.findViewById(R.id.v5_username);
		field.getChildAt(field.getChildCount() - 1).performClick();
		return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/**
	 * Builds a fresh row through the adapter: child 0 is the name, child 1 the remove label.
	 */
	private static ViewGroup row(ListView list, int position) {
		return (ViewGroup) list.getAdapter().getView(position, null, list);
	}

	/**
	 * Simulates a login in the platform app by inserting an active account at the provider's act
	 * path.
	 */
	private void platformLogin(String code) {
		ContentValues values = new ContentValues();
		values.put("code", code);
		values.put("password", "pw-" + code);
		values.put("state", true);
		values.put("savepassword", "1");
		app.getContentResolver().insert(Uri.parse(PROVIDER + "act"), values);
	}

	/**
	 * Reads the code column of every row the provider returns for the given path.
	 */
	private String providerCodes(String path) {
		List<String> codes = new ArrayList<>();
		try (Cursor cursor = app.getContentResolver().query(Uri.parse(PROVIDER + path), null, null, null, null)) {
			while (cursor.moveToNext()) {
				codes.add(cursor.getString(cursor.getColumnIndex("code")));
			}
		}
		return codes.toString();
	}
}
