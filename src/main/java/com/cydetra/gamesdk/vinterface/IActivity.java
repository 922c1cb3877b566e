/*
 * Lifecycle hooks an SDK activity forwards to its implementation. Each hook gets the host
 * activity, except onKeyDown, which gets only the key data.
 */
package com.cydetra.gamesdk.vinterface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Activity的实现接口，Activity把生命周期交给它
 */
public interface IActivity {

	void onCreate(Activity activity, Bundle savedInstanceState);

	void onResume(Activity activity);

	void onPause(Activity activity);

	void onDestroy(Activity activity);

	void onNewIntent(Activity activity, Intent intent);

	/** 返回true时按键被消费 */
	boolean onKeyDown(int keyCode, KeyEvent event);
}
