/*
 * DES in ECB mode with PKCS5 padding, keyed from the UTF-8 bytes of a string. encrypt returns
 * Base64 without line breaks and decrypt reverses it; a new Cipher is built for each call.
 */
package com.cydetra.gamesdk.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 登录协议的DES加解密，密文为Base64文本
 */
public class DESUtil {

	private static final String ALGORITHM = "DES/ECB/PKCS5Padding";

	private final DESKeySpec keySpec;

	public DESUtil(String key) throws Exception {
		// DESKeySpec uses the first 8 bytes of the key and throws if there are fewer.
		keySpec = new DESKeySpec(key.getBytes("UTF-8"));
	}

	public String encrypt(String str) throws Exception {
		byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(str.getBytes("UTF-8"));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public String decrypt(String str) throws Exception {
		byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(str, Base64.NO_WRAP));
		return new String(data, "UTF-8");
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
		return cipher;
	}
}
