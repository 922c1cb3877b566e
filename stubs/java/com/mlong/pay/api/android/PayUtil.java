/*
 * Stand-in for the billing service's SDK (not rebuilt here): no billing can be had, so every
 * pay request is answered unpaid through the listener.
 */
package com.mlong.pay.api.android;

import android.app.Activity;

import com.mlong.pay.mobile.mlongsecservice.activity.bean.OrderBean;
import com.mlong.pay.mobile.mlongsecservice.callback.OnPayCallbackListener;

public class PayUtil {

	public static void startPay(PayRequest request, Activity activity, OnPayCallbackListener<OrderBean> listener) {
		OrderBean order = new OrderBean();
		order.orderId = request.orderId;
		order.price = request.price;
		order.paid = false;
		listener.onPayFailure(order, "unpaid");
	}
}
