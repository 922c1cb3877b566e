/*
 * Stand-in for the billing service's SDK: the game's pay request.
 */
package com.mlong.pay.api.android;

public class PayRequest {

	public String orderId;

	public String productName;

	public int price;
}
