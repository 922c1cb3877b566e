/*
 * Tests the push polling service and the screens its notifications open, running the service under
 * Robolectric against the service's pushes. poll() starts PushInfoService as initSDK does, waits
 * until it stops itself, and returns the intent behind notification 11000; successive polls give
 * pushes 3001, 3002 and 3003, which open the news, detail and update screens. Each of these
 * screens shows the service's game ranking, with icons checked by the colour of their centre
 * pixel, and opens downloads through view intents. Request bodies posted to the service are read
 * back as JSON to check what the client sent.
 */
package com.cydetra.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydetra.gamesdk.impl.PushInfoServiceImpl;
import com.cydetra.gamesdk.impl.VG_GameCenterImpl;
import com.cydetra.gamesdk.service.PushInfoService;
import com.cydetra.gamesdk.standin.ServiceStandIn;
import com.cydetra.gamesdk.utils.SimResolve;
import com.cydetra.gamesdk.vo.PushInfoVo;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends SdkTestBase {

	/**
	 * Ranking order of the three games; CENTRES holds the centre pixel colour of each one's icon,
	 * in the same order.
	 */
	private static final String[] GAMES = {"Cydetra Quest", "Star Racer", "Gem Miner"};
	private static final int[] CENTRES = {0xffe6be3c, 0xffdc2828, 0xff3cc8dc};

	private PushInfoService start(boolean flag) {
		// The "flag" extra is how the service is started; startCommand runs onStartCommand with
		// this intent.
		return Robolectric.buildService(PushInfoService.class, new Intent().putExtra("flag", flag))
				.create().startCommand(0, 1).get();
	}

	private NotificationManager nm() {
		return app.getSystemService(NotificationManager.class);
	}

	/** Starts the service as initSDK does; the intent of the notification it leaves. */
	private Intent poll() throws Exception {
		PushInfoService s = start(true);
		waitUntil(() -> shadowOf(s).isStoppedBySelf());
		// The notification keeps a PendingIntent; its saved intent is the one the tap would start.
		return shadowOf(shadowOf(nm()).getNotification(11000).contentIntent).getSavedIntent();
	}

	private Intent[] pollAll() throws Exception {
		return new Intent[] {poll(), poll(), poll()};
	}

	private JSONObject lastPost(String name) throws Exception {
		String found = null;
		// Posts are recorded as the name, a space, then the body; the last match wins, so this
		// returns the newest body for that name.
		for (String p : service.posts()) {
			if (p.startsWith(name + " ")) {
				found = p.substring(name.length() + 1);
			}
		}
		return new JSONObject(found);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static PushInfoVo push(Intent intent) {
		return (PushInfoVo) intent.getSerializableExtra("pushdata");
	}

	/** Clicks a view; the intent it starts. */
	private static Intent click(Activity a, View v) throws Exception {
		v.performClick();
		// A one-slot array lets the lambda keep the intent it took, since the start may come from
		// a background thread.
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = nextStarted(a)) != null);
		return next[0];
	}

	private static void assertOpens(String url, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(ServiceStandIn.FILES + url, intent.getDataString());
	}

	/** The ranking: names, each game's icon once loaded, numbers. */
	private static void assertRanking(Activity a) throws Exception {
		LinearLayout ll = a.findViewById(R.id.content);
		assertEquals(3, ll.getChildCount());
		for (int i = 0; i < 3; i++) {
			View item = ll.getChildAt(i);
			assertEquals(GAMES[i], ((TextView) item.findViewById(R.id.name)).getText().toString());
			assertShows(item.findViewById(R.id.icon), CENTRES[i]);
			// Each row's number badge must be built from the resource for its rank, 1 to 3.
			assertEquals(new int[] {R.drawable.vg_ranking_1, R.drawable.vg_ranking_2, R.drawable.vg_ranking_3}[i],
					shadowOf(item.findViewById(R.id.number).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void pollNotifiesEachNewPushAndStops() throws Exception {
		// The device id set here is expected as "imei" in the post; SimResolve.imei is emptied
		// first.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("861234567890123");
		SimResolve.imei = "";
		String[] screens = {"News", "Detail", "Update"};
		// The ids posted as already seen before each poll: "-1" before any, then the list grows.
		// Splitting and rejoining drops a trailing comma, so "3001," compares as "3001".
		String[] seen = {"-1", "3001", "3001,3002"};
		for (int i = 0; i < 3; i++) {
			Intent open = poll();
			assertEquals("300" + (i + 1), push(open).id);
			assertEquals(push(open).pushTitle, shadowOf(nm()).getNotification(11000).tickerText);
			assertEquals("com.cydetra.gamesdk.VG_Game" + screens[i] + "Activity", open.getComponent().getClassName());
			assertEquals(11000, open.getIntExtra("notifyid", 0));
			JSONObject body = lastPost("push/sdklist");
			assertEquals(1001, body.getInt("appId"));
			assertEquals("861234567890123", body.getString("imei"));
			assertEquals(seen[i], String.join(",", body.getString("ids").split(",")));
		}
	}

	@Test
	public void withoutNetworkTheServiceStopsAtOnce() {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		PushInfoService s = start(true);
		// Runs what the start posted to the main looper; with no network the service stops without
		// any request.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertTrue(service.requests().isEmpty());
	}

	@Test
	public void withoutTheFlagItPollsAfterItsDelay() throws Exception {
		PushInfoService s = start(false);
		// started again by the system after its process was killed: no intent
		s.onStartCommand(null, 0, 2);
		// The next main-looper task is the delayed poll; it must fall between 60 and 120 seconds
		// away.
		long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
		assertTrue(delay >= 60000 && delay <= 120000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
		waitUntil(() -> shadowOf(s).isStoppedBySelf());
		assertEquals("3001", push(shadowOf(shadowOf(nm()).getNotification(11000).contentIntent).getSavedIntent()).id);
	}

	@Test
	public void newsScreenShowsTheNewsAndOpensThePlatform() throws Exception {
		Intent open = poll();
		VG_GameNewsActivity news = launch(VG_GameNewsActivity.class, open);
		// Opening the push's screen cancels its notification.
		assertNull(shadowOf(nm()).getNotification(11000));
		assertEquals("Star Racer is out", text(news, R.id.title));
		// The detail text and its picture load in the background, hence the wait and the check for
		// the GET of the news picture.
		waitUntil(() -> text(news, R.id.detail).startsWith("Twelve tracks among the stars are open now."));
		assertTrue(service.requests().contains("GET /files/starracer-news.png"));
		assertEquals("Cydetra news desk", text(news, R.id.fm));
		assertRanking(news);
		assertOpens("v5game-5.0.apk", click(news, news.findViewById(R.id.platform)));
		// a slow picture in the news: the screen shows without waiting for it
		service.setFileDelayMillis(2000);
		long start = System.nanoTime();
		VG_GameNewsActivity again = launch(VG_GameNewsActivity.class, open);
		// With 2000 ms per file, the second launch still returns within 1.5 s, so the screen does
		// not wait for the picture.
		assertTrue(System.nanoTime() - start < 1500_000_000L);
		waitUntil(() -> text(again, R.id.detail).length() > 0);
	}

	@Test
	public void pollRunsWithoutThePhoneStatePermission() throws Exception {
		// Without the phone state permission the poll still posts and shows the first push.
		shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		SimResolve.imei = "";
		assertEquals("3001", push(poll()).id);
	}

	@Test
	public void pushOfAnotherTypeOrWithoutAGameOpensNothing() throws Exception {
		PushInfoVo push = new PushInfoVo();
		push.id = "3999";
		push.type = "4";
		// A push of type "4" posts no notification.
		VG_GameCenterImpl.getInstance().doNotice(app, push, 11000);
		assertNull(shadowOf(nm()).getNotification(11000));
		for (Class<? extends Activity> screen : Arrays.asList(VG_GameDetailActivity.class, VG_GameUpdateActivity.class)) {
			Activity a = launch(screen, new Intent().putExtra("pushdata", push));
			// With no game on the push, the download button starts nothing.
			a.findViewById(R.id.gamedown).performClick();
			assertNull(nextStarted(a));
		}
	}

	@Test
	public void detailAndUpdateScreensShowTheGameAndOpenItsDownloads() throws Exception {
		// Three polls in a row, so the indexes match the news, detail and update pushes.
		Intent[] opens = pollAll();
		VG_GameDetailActivity detail = launch(VG_GameDetailActivity.class, opens[1]);
		assertNull(shadowOf(nm()).getNotification(11000));
		assertGame(detail, "Star Racer", "Racing", "starracer-1.0.3.apk", "1.0.3", CENTRES[1]);
		// The banner and its identify icon load later, so the test waits for both to show.
		waitUntil(() -> detail.findViewById(R.id.bannericon).getVisibility() == View.VISIBLE
				&& detail.findViewById(R.id.identifyIcon).getVisibility() == View.VISIBLE);
		assertRanking(detail);
		assertOpens("starracer-1.0.3.apk", click(detail, detail.findViewById(R.id.gamedown)));
		assertOpens("v5game-5.0.apk", click(detail, detail.findViewById(R.id.platform)));
		VG_GameUpdateActivity update = launch(VG_GameUpdateActivity.class, opens[2]);
		assertGame(update, "Cydetra Quest", "Role playing", "cydetra-quest-1.3.apk", "1.3", CENTRES[0]);
		assertRanking(update);
		assertOpens("cydetra-quest-1.3.apk", click(update, update.findViewById(R.id.gamedown)));
	}

	/** Waits until the image view shows the picture whose centre has that colour. */
	private static void assertShows(ImageView v, int centre) throws Exception {
		// A screen may set the picture as the drawable or as the background, so either one may
		// match.
		waitUntil(() -> centre(v.getDrawable()) == centre || centre(v.getBackground()) == centre);
	}

	private static int centre(Drawable d) {
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		// A view without a bitmap gives 0, which none of CENTRES equals, so the wait goes on.
		return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private void assertGame(Activity a, String name, String category, String file, String version, int centre)
			throws Exception {
		assertEquals(name, text(a, R.id.title));
		assertEquals(category, text(a, R.id.categoryName));
		long size = new File("stubs/catalogue/files/" + file).length();
		// The size in megabytes, to two decimals, from the served file's length; for example
		// 1572864 bytes gives 1.50.
		assertEquals(String.format("大小:%.2fM | 版本:%s", size / 1048576f, version), text(a, R.id.size));
		assertShows(a.findViewById(R.id.icon), centre);
	}

	@Test
	public void rankingItemOpensTheGameDetailFromTheServiceThenFromTheCache() throws Exception {
		Intent open = poll();
		// The first round gets the game from the service and the second from a cache, so only one
		// sdkgame post is expected.
		for (int i = 0; i < 2; i++) {
			VG_GameNewsActivity news = launch(VG_GameNewsActivity.class, open);
			Intent detail = click(news, ((LinearLayout) news.findViewById(R.id.content)).getChildAt(1));
			assertEquals(VG_GameDetailActivity.class.getName(), detail.getComponent().getClassName());
			assertEquals("Star Racer", push(detail).game.name);
			// Opening a ranking item also finishes the news screen.
			assertTrue(news.isFinishing());
		}
		assertEquals(1, service.posts().stream().filter(p -> p.startsWith("push/sdkgame ")).count());
		JSONObject body = lastPost("push/sdkgame");
		assertEquals("2002", body.getString("refId"));
		assertEquals(1001, body.getInt("appId"));
	}

	@Test
	public void backKeyReturnsToThePushScreen() throws Exception {
		Intent[] opens = pollAll();
		// a detail reached from the news push goes back to the news
		VG_GameNewsActivity news = launch(VG_GameNewsActivity.class, opens[0]);
		Intent other = click(news, ((LinearLayout) news.findViewById(R.id.content)).getChildAt(0));
		// A detail opened from the news push goes back to the news screen and closes.
		Intent back = back(launch(VG_GameDetailActivity.class, other), true);
		assertEquals(VG_GameNewsActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("3001", push(back).id);
		// another detail goes back to the push's detail, which closes and marks the push done
		VG_GameDetailActivity detail = launch(VG_GameDetailActivity.class, opens[1]);
		// With the push's detail screen open, another detail goes back to it without closing.
		back = back(launch(VG_GameDetailActivity.class, other), false);
		assertEquals(VG_GameDetailActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("3002", push(back).id);
		// Back on the push's own detail closes it and starts nothing; after that, another detail
		// has nowhere to go back to.
		assertNull(back(detail, true));
		assertNull(back(launch(VG_GameDetailActivity.class, other), false));
		// a detail reached from the update push goes back to the update screen
		launch(VG_GameUpdateActivity.class, opens[2]);
		back = back(launch(VG_GameDetailActivity.class, other), true);
		assertEquals(VG_GameUpdateActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("3003", push(back).id);
	}

	/** Presses back on a detail screen; the screen it starts. */
	private static Intent back(VG_GameDetailActivity d, boolean closes) {
		// Calls onKeyDown directly, as a back key press would, without any dispatch.
		d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(closes, d.isFinishing());
		return nextStarted(d);
	}

	@Test
	public void pushIdsKeepTheLastTenSeenWithoutRepeats() {
		// An empty new list keeps the old ids; null for both gives null.
		assertEquals("1,2", PushInfoServiceImpl.getPushIds("1,2", ""));
		assertNull(PushInfoServiceImpl.getPushIds(null, null));
		// An empty old list returns the new ids as given, trailing comma included.
		assertEquals("3,", PushInfoServiceImpl.getPushIds("", "3,"));
		// A repeated id (2) appears only once in the merged list.
		assertEquals("1,2,3", PushInfoServiceImpl.getPushIds("1,2", "2,3,"));
		// Twelve old ids plus 13 give 3 to 13, with the two oldest dropped.
		assertEquals("3,4,5,6,7,8,9,10,11,12,13", PushInfoServiceImpl.getPushIds("1,2,3,4,5,6,7,8,9,10,11,12", "13,"));
	}
}
