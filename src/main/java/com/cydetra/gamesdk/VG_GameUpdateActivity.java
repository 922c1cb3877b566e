/*
 * Game update screen whose lifecycle is handled by a new VG_GameUpdateActivityImpl.
 */
package com.cydetra.gamesdk;

import com.cydetra.gamesdk.impl.VG_GameUpdateActivityImpl;
import com.cydetra.gamesdk.vinterface.IActivity;

public class VG_GameUpdateActivity extends VG_BaseActivity {

	@Override
	protected IActivity createImpl() {
		return new VG_GameUpdateActivityImpl();
	}
}
