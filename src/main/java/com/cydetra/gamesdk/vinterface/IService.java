/*
 * Service hooks that receive the host service, matching onStart and onBind.
 */
package com.cydetra.gamesdk.vinterface;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service的实现接口
 */
public interface IService {

	void onStart(Service service, Intent intent, int startId);

	IBinder onBind(Service service, Intent intent);
}
