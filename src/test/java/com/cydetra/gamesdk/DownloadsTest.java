package com.cydetra.gamesdk;

import static com.cydetra.gamesdk.vo.DownloadController.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DownloadsTest extends SdkTestBase {

	private static final String[] APKS = {"starracer-1.0.3.apk", "cydetra-quest-1.3.apk", "gemminer-2.1.apk", "v5game-5.0.apk"};
	private final List<List<String>> states = new ArrayList<>();
	private List<GameVo> downing;
	private List<GameVo> downloaded;

	@Before
	public void clearQueue() {
		downing = VG_ManagerCenter.getInstance(app).getManage_apkDowningList();
		downloaded = VG_ManagerCenter.getInstance(app).getManage_apkDownloadedList();
		downing.clear();
		downloaded.clear();
		for (String apk : APKS) {
			file(apk).delete();
		}
	}

	private GameVo start(String apk) {
		GameVo game = new GameVo();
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
		java.lang.reflect.Field f = DownloadController.class.getDeclaredField("asyTask");
		f.setAccessible(true);
		AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) f.get(game);
		waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void downloadsIntoTheFolderThenInstalls() throws Exception {
		GameVo game = start(APKS[1]);
		assertEquals(Arrays.asList(STATE_DOWNING), states.get(0));
		waitUntil(() -> downloaded.contains(game));
		assertEquals(STATE_FINISH, states.get(0).get(states.get(0).size() - 1));
		assertFalse(downing.contains(game));
		assertWhole(APKS[1]);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(file(APKS[1]).getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void noUrlGivesToastAndNoStart() {
		GameVo game = start(null);
		assertEquals("精彩游戏 即将面世！", ShadowToast.getTextOfLatestToast());
		assertTrue(states.get(0).isEmpty());
		assertFalse(downing.contains(game));
	}

	@Test
	public void threeAtOnceTheFourthWaits() throws Exception {
		service.setFileDelayMillis(300);
		for (String apk : APKS) {
			start(apk);
		}
		for (int i = 0; i < 3; i++) {
			assertEquals(Arrays.asList(STATE_DOWNING), states.get(i));
		}
		assertEquals(Arrays.asList(STATE_WAIT), states.get(3));
		waitUntil(() -> downloaded.size() == 4);
		assertEquals(Arrays.asList(STATE_WAIT, STATE_DOWNING), states.get(3).subList(0, 2));
		assertEquals(STATE_FINISH, states.get(3).get(states.get(3).size() - 1));
		for (String apk : APKS) {
			assertWhole(apk);
		}
	}

	@Test
	public void pauseThenResumeWithRange() throws Exception {
		service.setFileDelayMillis(30);
		GameVo game = start(APKS[0]);
		waitUntil(() -> game.downloadVo.downloadSize > 0);
		game.pauseDownload(app);
		waitEnded(game);
		assertEquals(STATE_PAUSE, states.get(0).get(states.get(0).size() - 1));
		long paused = game.downloadVo.downloadSize;
		assertTrue(paused < served(APKS[0]).length);
		assertEquals(paused, file(APKS[0]).length());
		service.setFileDelayMillis(0);
		game.startDownload(app);
		waitUntil(() -> downloaded.contains(game));
		assertWhole(APKS[0]);
	}

	@Test
	public void removeDeletesAndStartsAWaitingOne() throws Exception {
		service.setFileDelayMillis(300);
		List<GameVo> games = new ArrayList<>();
		for (String apk : APKS) {
			games.add(start(apk));
		}
		GameVo first = games.get(0);
		waitUntil(() -> file(APKS[0]).exists());
		first.removeDownload(app);
		assertEquals(STATE_REMOVE, states.get(0).get(states.get(0).size() - 1));
		assertEquals(STATE_DOWNING, states.get(3).get(1));
		assertFalse(downing.contains(first));
		waitEnded(first);
		assertFalse(file(APKS[0]).exists());
		waitUntil(() -> downloaded.size() == 3);
		assertFalse(downloaded.contains(first));
	}

	@Test
	public void sdkUpdateSavesTheNamedJar() throws Exception {
		File dir = Files.createTempDirectory("dex").toFile();
		File jar = new File(dir, "sdk.jar");
		Files.write(jar.toPath(), "old".getBytes());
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
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		CustomerHttpClient.customerHttpClient = null;
		try {
			waitEnded(start(APKS[1]));
		} finally {
			CustomerHttpClient.customerHttpClient = null;
			service.setAsProxy();
		}
		assertFalse(file("nosuch.apk").exists());
		assertFalse(file(APKS[1]).exists());
		for (List<String> seen : states) {
			assertEquals(Arrays.asList(STATE_DOWNING), seen);
		}
		assertTrue(downloaded.isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
