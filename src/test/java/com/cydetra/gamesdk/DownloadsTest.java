/*
 * Tests the download queue behind GameVo and DownloadController against files served by the
 * service. start() makes a GameVo for a served apk, records every state it reports into its own
 * list in states (index = start order), and starts it. Changing the service's delay per chunk lets
 * a test catch a download part-way; queue() uses this to leave three downloads running and a
 * fourth waiting. The checks cover the manager's downing and downloaded lists, the bytes in the
 * download folder against the served copies, and the install intent. Two tests also cover the SDK
 * jar update and network errors.
 */
package com.cydetra.gamesdk;

import static com.cydetra.gamesdk.vo.DownloadController.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.cydetra.gamesdk.impl.VG_GameCenterImpl;
import com.cydetra.gamesdk.net.CustomerHttpClient;
import com.cydetra.gamesdk.standin.ServiceStandIn;
import com.cydetra.gamesdk.utils.Constants;
import com.cydetra.gamesdk.utils.VG_ManagerCenter;
import com.cydetra.gamesdk.vo.DownloadController;
import com.cydetra.gamesdk.vo.GameVo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DownloadsTest extends SdkTestBase {

	/**
	 * Started first and slowly, so it is still partial while the small ones start.
	 */
	private static final String BIG = "starracer-1.0.3.apk";
	private static final String[] SMALL = {"cydetra-quest-1.3.apk", "gemminer-2.1.apk", "v5game-5.0.apk"};
	/**
	 * One list of reported states per started game, in start order, so last(i) means the i-th game
	 * started.
	 */
	private final List<List<String>> states = new ArrayList<>();
	private List<GameVo> downing;
	private List<GameVo> downloaded;

	@Before
	public void clearLists() {
		// These lists belong to the manager singleton and outlive a test, so they are cleared
		// first.
		downing = VG_ManagerCenter.getInstance(app).getManage_apkDowningList();
		downloaded = VG_ManagerCenter.getInstance(app).getManage_apkDownloadedList();
		downing.clear();
		downloaded.clear();
	}

	private GameVo start(String apk) {
		GameVo game = new GameVo();
		// A null apk gives a GameVo without a URL, the case noUrlGivesToastAndNoStart checks.
		game.url = apk == null ? null : ServiceStandIn.FILES + apk;
		game.packageName = apk;
		List<String> seen = new ArrayList<>();
		states.add(seen);
		game.addChangeListenner((g, type) -> seen.add(type));
		game.startDownload(app);
		return game;
	}

	private static File file(String apk) {
		return new File(Constants.CONFIG_DOWNLOADPATH, apk);
	}

	private static byte[] served(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/catalogue/files", name).toPath());
	}

	private static void assertWhole(String apk) throws Exception {
		assertArrayEquals(served(apk), Files.readAllBytes(file(apk).toPath()));
	}

	/** Waits until the game's task has ended (a paused or removed one stops at its next chunk). */
	private static void waitEnded(GameVo game) throws Exception {
		// The task is held in a private field, read once here; a task that later replaces it is
		// not waited for.
		java.lang.reflect.Field f = DownloadController.class.getDeclaredField("asyTask");
		f.setAccessible(true);
		AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) f.get(game);
		waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void downloadsIntoTheFolderThenInstalls() throws Exception {
		GameVo game = start(SMALL[0]);
		// DOWNING is reported during startDownload itself, before any bytes arrive.
		assertEquals(Arrays.asList(STATE_DOWNING), states.get(0));
		waitUntil(() -> downloaded.contains(game));
		assertEquals(STATE_FINISH, last(0));
		assertFalse(downing.contains(game));
		assertWhole(SMALL[0]);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(file(SMALL[0]).getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void noUrlGivesToastAndNoStart() {
		GameVo game = start(null);
		// A game with no URL only shows this toast, reports no state and joins no list.
		assertEquals("精彩游戏 即将面世！", ShadowToast.getTextOfLatestToast());
		assertTrue(states.get(0).isEmpty());
		assertFalse(downing.contains(game));
	}

	/** The big game partly down, two small ones downing, a third small one waiting; gives the big one. */
	private GameVo queue() throws Exception {
		// 30 ms per chunk lets the big one progress; the wait makes sure it is partial before the
		// small ones are added.
		service.setFileDelayMillis(30);
		GameVo big = start(BIG);
		waitUntil(() -> big.downloadVo.downloadSize > 0);
		// 300 ms per chunk keeps the small ones running while the states are checked.
		service.setFileDelayMillis(300);
		for (String apk : SMALL) {
			start(apk);
		}
		for (int i = 0; i < 3; i++) {
			assertEquals(STATE_DOWNING, last(i));
		}
		// Three downloads run at once, so the fourth started (the last small one) reports only
		// WAIT.
		assertEquals(Arrays.asList(STATE_WAIT), states.get(3));
		return big;
	}

	/** Stops the big game of the queue: it reports the state, the waiting one starts, its task ends. */
	private GameVo stopBig(BiConsumer<GameVo, Context> stop, String state) throws Exception {
		GameVo big = queue();
		// Stopping the big one frees a slot, so the waiting game moves to DOWNING at once.
		stop.accept(big, app);
		assertEquals(state, last(0));
		assertEquals(STATE_DOWNING, last(3));
		// Zero delay lets the stopped task reach its next chunk quickly and end.
		service.setFileDelayMillis(0);
		waitEnded(big);
		return big;
	}

	private String last(int game) {
		List<String> seen = states.get(game);
		return seen.get(seen.size() - 1);
	}

	@Test
	public void threeAtOnceTheFourthWaits() throws Exception {
		queue();
		service.setFileDelayMillis(0);
		waitUntil(() -> downloaded.size() == 4);
		// The fourth game went from WAIT to DOWNING before it finished.
		assertEquals(Arrays.asList(STATE_WAIT, STATE_DOWNING), states.get(3).subList(0, 2));
		assertEquals(STATE_FINISH, last(3));
		assertWhole(BIG);
		for (String apk : SMALL) {
			assertWhole(apk);
		}
	}

	@Test
	public void pauseStartsAWaitingOneThenResumesWithRange() throws Exception {
		GameVo big = stopBig(GameVo::pauseDownload, STATE_PAUSE);
		long paused = big.downloadVo.downloadSize;
		assertTrue(paused < served(BIG).length);
		// The bytes from before the pause stay on disk, so the resume can ask for just the rest.
		assertEquals(paused, file(BIG).length());
		// All three small ones finish before the big one is resumed.
		waitUntil(() -> downloaded.size() == 3);
		big.startDownload(app);
		waitUntil(() -> downloaded.contains(big));
		assertWhole(BIG);
	}

	@Test
	public void pauseStopsAtOnceAndResumeFromAServerWithoutRangeWritesTheWholeFile() throws Exception {
		service.setFileDelayMillis(100);
		GameVo big = start(BIG);
		waitUntil(() -> big.downloadVo.downloadSize > 0);
		long start = System.nanoTime();
		big.pauseDownload(app);
		waitEnded(big);
		// Even with 100 ms per chunk, the pause ends the task in under one second.
		assertTrue(System.nanoTime() - start < 1000_000_000L);
		service.setFileDelayMillis(0);
		// The server now ignores the range and sends the whole file; the whole-file check then
		// shows that no earlier bytes are left in front of it.
		service.setIgnoreRange(true);
		big.startDownload(app);
		waitUntil(() -> downloaded.contains(big));
		assertWhole(BIG);
	}

	@Test
	public void removeDeletesAndStartsAWaitingOne() throws Exception {
		GameVo big = stopBig(GameVo::removeDownload, STATE_REMOVE);
		assertFalse(downing.contains(big));
		// Remove also deletes the partial file, unlike pause.
		assertFalse(file(BIG).exists());
		waitUntil(() -> downloaded.size() == 3);
		assertFalse(downloaded.contains(big));
	}

	@Test
	public void sdkUpdateSavesTheNamedJar() throws Exception {
		File dir = Files.createTempDirectory("dex").toFile();
		File jar = new File(dir, "sdk.jar");
		Files.write(jar.toPath(), "old".getBytes());
		// The first call leaves the old jar as it was; the second, with Constants.SDK_DEX_VERSION,
		// posts the upgrade request and saves gamesdk-13.jar under the given name.
		String url = VG_GameCenterImpl.getInstance().getDexUrl();
		new CustomerHttpClient().downDex(app, url, "{\"version\":\"13\"}", dir.getPath(), "sdk.jar");
		assertArrayEquals("old".getBytes(), Files.readAllBytes(jar.toPath()));
		new CustomerHttpClient().downDex(app, url, "{\"version\":\"" + Constants.SDK_DEX_VERSION + "\"}", dir.getPath(), "sdk.jar");
		assertTrue(service.requests().contains("POST /service/sdk/upgrade"));
		assertArrayEquals(served("gamesdk-13.jar"), Files.readAllBytes(jar.toPath()));
	}

	@Test
	public void downloadErrorsLeaveNoFileAndNoInstall() throws Exception {
		GameVo missing = start("nosuch.apk");
		waitEnded(missing);
		// The port is bound and released at once, so connections through it as a proxy are
		// refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		// Clearing the shared client makes the next download build a new one that uses this proxy;
		// the finally block clears it again and restores the service as proxy.
		CustomerHttpClient.customerHttpClient = null;
		try {
			waitEnded(start(SMALL[0]));
		} finally {
			CustomerHttpClient.customerHttpClient = null;
			service.setAsProxy();
		}
		assertFalse(file("nosuch.apk").exists());
		assertFalse(file(SMALL[0]).exists());
		// Both failed downloads reported only DOWNING, with no finish state.
		for (List<String> seen : states) {
			assertEquals(Arrays.asList(STATE_DOWNING), seen);
		}
		assertTrue(downloaded.isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
