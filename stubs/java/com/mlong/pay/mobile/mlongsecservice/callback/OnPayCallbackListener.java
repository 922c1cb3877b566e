/*
 * Stand-in for the billing service's SDK: the game's pay result listener.
 */
package com.mlong.pay.mobile.mlongsecservice.callback;

public interface OnPayCallbackListener<T> {

	void onPaySuccess(T result);

	void onPayFailure(T result, String message);
}
