package com.cydetra.gamesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.cydetra.gamesdk.impl.VG_GameCenterImpl;
import com.cydetra.gamesdk.net.CustomerHttpClient;
import com.cydetra.gamesdk.standin.PlatformProviderStandIn;
import com.cydetra.gamesdk.standin.ServiceStandIn;
import com.cydetra.gamesdk.utils.Constants;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * One setup for every test: the service stand-in, a connected mobile network whose proxy points at it,
 * mounted external storage, and a fresh SDK singleton.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

	protected ServiceStandIn service;
	protected Application app;

	@Before
	public void setUpSdk() throws Exception {
		service = ServiceStandIn.shared();
		service.reset();
		service.setAsProxy();
		app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Tests of the offline path replace this with a null active network, as
		// SecurityTest.errorViewRefreshesAndOpensSettings does.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The field name must match the SDK's private static field exactly, or getDeclaredField
		// throws NoSuchFieldException and every test fails in setup.
		Field instance = VG_GameCenterImpl.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// These statics outlive a test in the same JVM; a test that needs a logged-in user sets
		// Constants.lkey itself.
		Constants.lkey = "";
		CustomerHttpClient.cookie = null;
		CustomerHttpClient.sessionId = null;
		// delete simply returns false when the file is absent, so a first run does not fail here.
		new File(Constants.CONFIG_USER_TEMP_PATH + "us.data").delete();
		// The download folder outlives a test: the platform APK left there would change the next one.
		File[] downloads = new File(Constants.CONFIG_DOWNLOADPATH).listFiles();
		// listFiles gives null when the folder does not exist yet, for example before any
		// download.
		if (downloads != null) {
			for (File file : downloads) {
				file.delete();
			}
		}
	}

	/** The platform app com.cydetra.v5game installed, with its account provider. */
	protected void installPlatform() {
		PackageInfo platform = new PackageInfo();
		platform.packageName = "com.cydetra.v5game";
		platform.applicationInfo = new ApplicationInfo();
		platform.applicationInfo.packageName = platform.packageName;
		shadowOf(app.getPackageManager()).installPackage(platform);
		Robolectric.setupContentProvider(PlatformProviderStandIn.class, PlatformProviderStandIn.AUTHORITY);
	}

	/** Runs the main looper until the condition holds (requests finish on background threads). */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds with a 20 ms sleep each bound the wait at about 10 seconds plus looper work
		// before the AssertionError.
		for (int i = 0; i < 500; i++) {
			// Idling first runs callbacks that background work posted to the main thread, such as
			// UI updates, so the condition sees their effect.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	protected static Intent nextStarted(Activity activity) {
		// Pops the next Intent recorded by startActivity on that activity, or null if none was
		// started.
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup drives the activity through create, start and resume, so its views are laid out
		// when it is returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}
}
