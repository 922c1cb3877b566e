/*
 * Password change screen whose lifecycle is handled by a new VG_ModifyUserPwdActivityImpl.
 */
package com.cydetra.gamesdk;

import com.cydetra.gamesdk.impl.VG_ModifyUserPwdActivityImpl;
import com.cydetra.gamesdk.vinterface.IActivity;

public class VG_ModifyUserPwdActivity extends VG_BaseActivity {

	@Override
	protected IActivity createImpl() {
		return new VG_ModifyUserPwdActivityImpl();
	}
}
