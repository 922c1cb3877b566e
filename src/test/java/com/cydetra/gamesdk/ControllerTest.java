/*
 * Tests the SDK's floating controller on the game window and the controller panel on the login
 * screen, driving them with real touch events or clicks under Robolectric and checking the
 * dialogs, toasts and intents that result. push() puts the icon and menu views on the window and
 * keeps them in the icon and menu fields, so item() and openMenuAndTap() only work after it has
 * run. Tests that need the platform app first expect the download dialog, then install the app and
 * expect the intent to it. The service is given accounts, unread counts and file delays per test,
 * and its request log is used to count downloads.
 */
package com.cydetra.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.cydetra.gamesdk.callback.VG_UserCheckCallBack;
import com.cydetra.gamesdk.impl.VG_GameCenterImpl;
import com.cydetra.gamesdk.standin.ServiceStandIn;
import com.cydetra.gamesdk.utils.Constants;
import com.cydetra.gamesdk.view.VG_ControllerView;
import com.cydetra.gamesdk.view.VG_ControllerView_Menu;
import com.cydetra.gamesdk.view.VG_DownPlatformDialog;
import com.cydetra.gamesdk.view.VG_DropDownEditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ControllerTest extends SdkTestBase {

	private static final String V5 = "com.cydetra.v5game";
	/**
	 * The address the service serves the platform apk from; download intents must carry exactly
	 * this as their data.
	 */
	private static final String APK_URL = ServiceStandIn.FILES + "v5game-5.0.apk";
	/**
	 * The place a downloaded platform apk is looked for; placeApk() writes it and a test deletes
	 * it to get back to the no-apk case.
	 */
	private final File apk = new File(Constants.CONFIG_DOWNLOADPATH, "v5game-5.0.apk");
	private Activity game;
	private VG_GameCenterImpl sdk;
	/**
	 * Found by push() among the window's views; null until push() runs.
	 */
	private View icon;
	private VG_ControllerView_Menu menu;

	@Before
	public void setUp() {
		game = host();
		sdk = VG_GameCenterImpl.getInstance();
	}

	@Test
	public void controllerOnTheWindowShowsMarkOpensAndFollows() throws Exception {
		// Three unread messages, so push() also waits for the message mark to appear.
		push(3);
		// The first tap on the icon opens the menu and the second closes it, as the two asserts
		// that follow check.
		tap(icon.findViewById(R.id.v5_icon_bt));
		assertTrue(item(R.id.controller_user).isShown());
		tap(icon.findViewById(R.id.v5_icon_bt));
		assertFalse(item(R.id.controller_user).isShown());
		// All three events share one timestamp: x 10 is the down and 300 and 600 are moves, at a
		// fixed y of 210.
		long t = SystemClock.uptimeMillis();
		for (int x : new int[] {10, 300, 600}) {
			icon.dispatchTouchEvent(MotionEvent.obtain(t, t, x == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 210, 0));
		}
		int iconX = ((WindowManager.LayoutParams) icon.getLayoutParams()).x;
		// The icon starts at x 0 and the finger moved from 10 to 600, so the expected x is 0 +
		// (600 - 10) = 590.
		assertEquals(590, iconX);
		// The menu must end exactly where the icon starts: its x plus its first child's measured
		// width equals the icon's x.
		assertEquals(iconX, ((WindowManager.LayoutParams) menu.getLayoutParams()).x + menu.getChildAt(0).getMeasuredWidth());
		// Removing only hides both views, so the same icon and menu objects become visible again
		// when pushed a second time.
		sdk.removeControllerView();
		assertEquals(View.GONE, icon.getVisibility());
		assertEquals(View.GONE, menu.getVisibility());
		sdk.pushControllerViewToWindow(game, 0, 200, false);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals(View.VISIBLE, menu.getVisibility());
	}

	@Test
	public void userCentreOpensPlatformOrDownloadDialog() throws Exception {
		// With two unread messages and no platform app, the user centre item opens the download
		// dialog; afterwards the app counts as installed.
		dialogThenPlatform(2, R.id.controller_user, R.string.vg_sdk_dialog_content_service);
		// initSDK runs after the platform app is installed; the started intent is then expected to
		// carry appId "1001".
		sdk.initSDK(game, "p", false);
		openMenuAndTap(R.id.controller_user);
		Intent intent = nextStarted(game);
		assertEquals(V5, intent.getComponent().getPackageName());
		assertEquals("1001", intent.getStringExtra("appId"));
		// Opening the user centre clears the unread mark that push(2) waited for.
		assertEquals(View.GONE, menu.findViewById(R.id.controller_msg_mark).getVisibility());
	}

	@Test
	public void messagesOpenOfficialSiteOrTellNoMessages() throws Exception {
		// With no unread messages, the message item without the platform app shows the dialog text
		// of the index type.
		dialogThenPlatform(0, R.id.controller_msg, R.string.vg_sdk_dialog_content_index);
		openMenuAndTap(R.id.controller_msg);
		// The activity may start from a background thread, hence the wait for it.
		assertEquals("2001", awaitStarted(game).getStringExtra("gameId"));
		// Once the service says game 2001 has no official site, the same tap shows a toast
		// instead; the toast also comes late, so the test waits for it.
		service.setOfficialSite("2001", false);
		openMenuAndTap(R.id.controller_msg);
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(game.getString(R.string.vg_no_msg_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void securityLogsInFirstWithoutKey() throws Exception {
		service.addAccount("vg1", "secret1");
		push(0);
		openMenuAndTap(R.id.controller_sercurity);
		// With no stored key, the security item starts the login screen first rather than the
		// password screen.
		Activity login = launch(VG_LoginActivity.class, assertStarted(game, VG_LoginActivity.class));
		logIn(login);
		// After logging in, the password screen is started on its own, without another tap.
		assertEquals(VG_ModifyUserPwdActivity.class.getName(), awaitStarted(game).getComponent().getClassName());
		openMenuAndTap(R.id.controller_sercurity);
		// The second tap goes straight to the password screen, since the login stored what it
		// needed.
		assertStarted(game, VG_ModifyUserPwdActivity.class);
	}

	@Test
	public void downloadDialogOpensUrlInstallsOrCloses() throws Exception {
		sdk.checkV5gamePlatform(game, true);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancel only closes the dialog, and no intent is expected from it.
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(dialog.isShowing());
		// With no apk in the download folder, OK opens the download URL in a view intent.
		assertEquals(APK_URL, okOnNewDialog().getDataString());
		placeApk();
		// With the apk in place, OK on a fresh dialog starts the package installer on the local
		// file instead.
		Intent install = okOnNewDialog();
		assertEquals(fileUri(apk), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		apk.delete();
		// With the apk deleted again, the download button on the login screen opens the URL as
		// before.
		Activity login = loginScreen(null);
		login.findViewById(R.id.vg_down_bt).performClick();
		assertEquals(APK_URL, awaitStarted(login).getDataString());
	}

	@Test
	public void loginPlatformUrlDownloadsApkOnce() throws Exception {
		sdk.initSDK(game, "p", false);
		service.addAccount("vg1", "secret1");
		service.setLoginPlatformUrl(APK_URL);
		// A 300 ms delay keeps the first download running, so the second request below arrives
		// while it is still going.
		service.setFileDelayMillis(300);
		logIn(loginScreen(new VG_UserCheckCallBack() {
			public void onUserCheck(String usercode) {
			}

			public void onUserChange(String usercode) {
			}
		}));
		// The login itself starts the download of the platform URL; the test waits until the
		// service has seen that GET.
		waitUntil(() -> service.requests().contains("GET /files/v5game-5.0.apk"));
		// A second request for the same URL during the running download must not fetch the file
		// again.
		sdk.downPlatformAPK(APK_URL);
		waitUntil(() -> sdk.checkPlatformApk(game, null) != null);
		assertEquals(apk.getPath(), sdk.checkPlatformApk(game, null));
		// Only one request for the apk reached the service.
		assertEquals(1, service.requests().stream().filter(r -> r.endsWith("v5game-5.0.apk")).count());
	}

	@Test
	public void loginScreenPanelTogglesAndEachButtonActs() throws Exception {
		installPlatform();
		Activity login = loginScreen(null);
		View panel = login.findViewById(R.id.controller_bg);
		assertEquals(View.GONE, panel.getVisibility());
		login.findViewById(R.id.v5_icon_bt).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Showing plays an animation without fillAfter; the hiding one below keeps its end state,
		// so the panel stays hidden after it.
		assertFalse(panel.getAnimation().getFillAfter());
		login.findViewById(R.id.v5_icon_bt).performClick();
		assertTrue(panel.getAnimation().getFillAfter());
		int[] ids = {R.id.controller_index, R.id.controller_user, R.id.controller_find_account, R.id.controller_find_password};
		String[] actions = {"com.intent.action.v5game", "com.intent.action.v5game.mm", "com.intent.action.v5game", "com.intent.action.v5game"};
		// The expected "forget" extra for each button: none for index and user centre, "-1" for
		// find account, "-2" for find password.
		String[] forget = {null, null, "-1", "-2"};
		for (int i = 0; i < ids.length; i++) {
			login.findViewById(ids[i]).performClick();
			Intent intent = nextStarted(login);
			assertEquals(V5, intent.getComponent().getPackageName());
			assertEquals(actions[i], intent.getAction());
			assertEquals(forget[i], intent.getStringExtra("forget"));
		}
		login.findViewById(R.id.controller_msg).performClick();
		assertEquals("2001", awaitStarted(login).getStringExtra("gameId"));
	}

	@Test
	public void installCopiesAssetAndStartsInstaller() throws Exception {
		// Copies the asset "v5game.apk" into the app's files folder as gamecenter.apk and opens
		// the installer on that copy.
		VG_DownPlatformDialog.Install(game, "v5game.apk");
		File copy = new File(game.getFilesDir(), "gamecenter.apk");
		assertEquals("v5game platform app, a test asset\n", new String(Files.readAllBytes(copy.toPath())));
		Intent intent = nextStarted(game);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(fileUri(copy), intent.getDataString());
	}

	@Test
	public void checkPlatformApkFindsOnlyARealDownloadedApk() throws Exception {
		// No apk in the folder gives null, whether or not a URL is passed.
		assertNull(sdk.checkPlatformApk(game, null));
		assertNull(sdk.checkPlatformApk(game, APK_URL));
		placeApk();
		File broken = new File(apk.getParentFile(), "broken.apk");
		// A file with an apk name but no apk content must not be accepted.
		Files.write(broken.toPath(), "not an apk".getBytes());
		assertNull(sdk.checkPlatformApk(game, ServiceStandIn.FILES + broken.getName()));
		assertEquals(apk.getPath(), sdk.checkPlatformApk(game, APK_URL));
		// With the platform URL stored in preferences and its apk downloaded, the check returns
		// false and goes straight to the installer.
		game.getSharedPreferences(Constants.SYS_FILE_NAME, 0).edit().putString("platformurl", APK_URL).commit();
		assertFalse(sdk.checkV5gamePlatform(game, true, 101));
		assertEquals(fileUri(apk), nextStarted(game).getDataString());
		// The installer path shows no dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void downloadDialogTextFollowsItsType() throws Exception {
		Activity login = loginScreen(null);
		int[] ids = {R.id.controller_index, R.id.controller_user, R.id.controller_msg};
		int[] texts = {R.string.vg_sdk_dialog_content, R.string.vg_sdk_dialog_content_service, R.string.vg_sdk_dialog_content_index};
		for (int i = 0; i < ids.length; i++) {
			// Without the platform app, each button opens the download dialog, and its text
			// depends on which button opened it.
			login.findViewById(ids[i]).performClick();
			assertDialog(texts[i]);
			assertEquals(login.getString(R.string.vg_sdk_dialog_down), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		}
	}

	/**
	 * Marks user vg1 as logged in, sets the unread count, puts the controller on the window and
	 * keeps the two views for the helpers.
	 */
	private void push(int unread) throws Exception {
		sdk.saveUserInfo(game, "{\"code\":\"vg1\",\"state\":true}");
		service.setUnread("vg1", unread);
		sdk.pushControllerViewToWindow(game, 0, 200, false);
		for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (view instanceof VG_ControllerView) {
				icon = view;
			} else if (view instanceof VG_ControllerView_Menu) {
				menu = (VG_ControllerView_Menu) view;
			}
		}
		// The mark is set after a request to the service, so it is waited for; with zero unread
		// there is nothing to wait for.
		if (unread > 0) {
			waitUntil(() -> menu.findViewById(R.id.controller_msg_mark).getVisibility() == View.VISIBLE);
		}
	}

	/** Without the platform app the menu item opens the download dialog; then the app is installed. */
	private void dialogThenPlatform(int unread, int id, int text) throws Exception {
		push(unread);
		tap(item(id));
		assertDialog(text);
		installPlatform();
	}

	private View item(int id) {
		return menu.findViewById(id);
	}

	private void openMenuAndTap(int id) {
		tap(icon.findViewById(R.id.v5_icon_bt));
		tap(item(id));
	}

	/**
	 * Sends a real down and then an up 50 ms later at (1, 1), so the view's own touch handling
	 * decides that it is a tap.
	 */
	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * login() starts the login activity on the game, and launch() creates that activity from the
	 * started intent.
	 */
	private Activity loginScreen(VG_UserCheckCallBack callback) {
		sdk.login(game, callback);
		return launch(VG_LoginActivity.class, nextStarted(game));
	}

	/**
	 * Uses the credentials that the tests register with service.addAccount.
	 */
	private static void logIn(Activity login) {
		((VG_DropDownEditText) login.findViewById(R.id.v5_username)).setText("vg1");
		((EditText) login.findViewById(R.id.v5_password)).setText("secret1");
		login.findViewById(R.id.login).performClick();
	}

	private void placeApk() throws Exception {
		apk.getParentFile().mkdirs();
		// Replaces any earlier copy with the same file the service serves, so checkPlatformApk
		// accepts it as a real apk.
		Files.copy(new File("stubs/catalogue/files/v5game-5.0.apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Each call opens a new dialog; clicking OK must start an activity, which is waited for and
	 * returned.
	 */
	private Intent okOnNewDialog() throws Exception {
		sdk.checkV5gamePlatform(game, true);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		return awaitStarted(game);
	}

	private static Intent awaitStarted(Activity from) throws InterruptedException {
		// The peek leaves the intent in the queue, so nextStarted() below takes that same intent.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return nextStarted(from);
	}

	private void assertDialog(int text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof VG_DownPlatformDialog && dialog.isShowing());
		assertEquals(game.getString(text), ((TextView) dialog.findViewById(R.id.vg_content)).getText().toString());
	}

	private static Intent assertStarted(Activity from, Class<?> cls) {
		Intent intent = nextStarted(from);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String fileUri(File file) {
		// The form the installer intents carry for an absolute path, as compared in
		// downloadDialogOpensUrlInstallsOrCloses.
		return "file://" + file.getPath();
	}
}
