/*
 * Game news screen whose lifecycle is handled by a new VG_GameNewsActivityImpl.
 */
package com.cydetra.gamesdk;

import com.cydetra.gamesdk.impl.VG_GameNewsActivityImpl;
import com.cydetra.gamesdk.vinterface.IActivity;

public class VG_GameNewsActivity extends VG_BaseActivity {

	@Override
	protected IActivity createImpl() {
		return new VG_GameNewsActivityImpl();
	}
}
