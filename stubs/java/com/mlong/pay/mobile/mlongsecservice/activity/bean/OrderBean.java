/*
 * Stand-in for the billing service's SDK: the order that a pay request answers.
 */
package com.mlong.pay.mobile.mlongsecservice.activity.bean;

public class OrderBean {

	public String orderId;

	public int price;

	public boolean paid;
}
