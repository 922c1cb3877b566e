/*
 * Receives the account code picked from the drop-down list.
 */
package com.cydetra.gamesdk.vinterface;

public interface OnSelectedListener {

	void onSelected(String value);
}
