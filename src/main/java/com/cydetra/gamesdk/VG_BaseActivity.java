/*
 * Base for the SDK activities: onCreate asks the subclass for an IActivity through createImpl and
 * keeps it. Every lifecycle callback then runs the Android super method first and passes this
 * activity on to that object.
 */
package com.cydetra.gamesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cydetra.gamesdk.vinterface.IActivity;

/**
 * SDK的Activity都把生命周期交给各自的IActivity实现
 */
public abstract class VG_BaseActivity extends Activity {

	private IActivity impl;

	protected abstract IActivity createImpl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// createImpl runs after super.onCreate and before any other forwarded call, so impl is set
		// by the time onResume is forwarded.
		impl = createImpl();
		impl.onCreate(this, savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		impl.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		impl.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		impl.onDestroy(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		impl.onNewIntent(this, intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The implementation sees the key first; the default handling runs only when it returns
		// false.
		return impl.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
