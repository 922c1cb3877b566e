/*
 * Reads the SIM serial number, device ID and Wi-Fi MAC address and caches them in public static
 * fields. getDeviceInfo does nothing once imei is non-empty. The two lookups sit in separate try
 * blocks, so a failing telephony call does not stop the MAC lookup.
 */
package com.cydetra.gamesdk.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class SimResolve {
	private static final String TAG = "SimResolve";
	public static String simsNum = "";
	public static  String imei = "";
	public static String macAddress = "";// MAC地址

	public static void getDeviceInfo(Context context) {
		if (TextUtils.isEmpty(imei)) {
			TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				simsNum = telMgr.getSimSerialNumber();
				imei = telMgr.getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					macAddress = wifiInfo.getMacAddress();
				}
				if (!TextUtils.isEmpty(macAddress)) {
					// Removing separators turns six colon- or dash-separated pairs into one
					// 12-character string.
					macAddress = macAddress.replaceAll(":", "");
					macAddress = macAddress.replaceAll("-", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
