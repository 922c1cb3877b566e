/*
 * Game detail screen whose lifecycle is handled by a new VG_GameDetailActivityImpl.
 */
package com.cydetra.gamesdk;

import com.cydetra.gamesdk.impl.VG_GameDetailActivityImpl;
import com.cydetra.gamesdk.vinterface.IActivity;

public class VG_GameDetailActivity extends VG_BaseActivity {

	@Override
	protected IActivity createImpl() {
		return new VG_GameDetailActivityImpl();
	}
}
