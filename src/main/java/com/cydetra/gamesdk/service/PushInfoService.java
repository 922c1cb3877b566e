/*
 * Service that passes onStart and onBind, together with itself, to one PushInfoServiceImpl created
 * with the service object.
 */
package com.cydetra.gamesdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cydetra.gamesdk.impl.PushInfoServiceImpl;
import com.cydetra.gamesdk.vinterface.IService;

/**
 * 推送轮询服务，交给PushInfoServiceImpl处理
 */
public class PushInfoService extends Service {

	private IService impl = new PushInfoServiceImpl();

	@Override
	public void onStart(Intent intent, int startId) {
		// onStart is the older start hook; the default onStartCommand calls it for each start
		// request.
		impl.onStart(this, intent, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return impl.onBind(this, intent);
	}
}
