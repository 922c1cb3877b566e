/*
 * Receives the account code whose remove label was tapped in the drop-down.
 */
package com.cydetra.gamesdk.vinterface;

public interface OnRemoveListener {

	void remove(String code);
}
