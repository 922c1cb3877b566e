/*
 * Stand-in for the billing service's SDK (not rebuilt here): it only keeps the product id
 * that the login screen hands it.
 */
package com.mlong.pay.api.android;

import android.content.Context;

public class PayConnect {

	private static PayConnect instance;

	private String productId;

	public static synchronized PayConnect getInstance(Context context) {
		if (instance == null) {
			instance = new PayConnect();
		}
		return instance;
	}

	public void init(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}
}
