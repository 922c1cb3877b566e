/*
 * Login screen whose lifecycle is handled by a new VG_LoginActivityImpl.
 */
package com.cydetra.gamesdk;

import com.cydetra.gamesdk.impl.VG_LoginActivityImpl;
import com.cydetra.gamesdk.vinterface.IActivity;

public class VG_LoginActivity extends VG_BaseActivity {

	@Override
	protected IActivity createImpl() {
		return new VG_LoginActivityImpl();
	}
}
