/*
 * Small string helpers: a lowercase hex MD5 digest, a URL-safe Base64 string of display and model
 * details as JSON, and a check for null, empty or the text null.
 */
package de.d360.android.sdk.v2.utils;

import android.util.Base64;

import de.d360.android.sdk.v2.infoUtils.DeviceInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class D360String {

	public static String md5(String str) {
		MessageDigest messageDigest = null;
		String messageDigestStr = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes());
			byte[] resultByte = messageDigest.digest();
			// Each digest byte becomes two lowercase hex characters, high nibble first, so the
			// 16-byte MD5 digest gives 32 characters; a byte 0xA5 becomes a5.
			final char[] hex = new char[resultByte.length << 1];
			for (int i = 0, j = 0; i < resultByte.length; i++) {
				hex[j++] = Character.forDigit((resultByte[i] & 0xf0) >> 4, 16);
				hex[j++] = Character.forDigit(resultByte[i] & 0x0f, 16);
			}
			messageDigestStr = new String(hex);
		} catch (NoSuchAlgorithmException e) {
			D360Log.handleException(e);
		}
		// Null only when the MD5 algorithm is unavailable.
		return messageDigestStr;
	}
    
	public static String getBase64DeviceInfo() {

		DeviceInfo deviceInfo = new DeviceInfo();

		JSONObject res = new JSONObject();
		try {
			res
				.put("width", deviceInfo.getDisplayWidth())
				.put("height", deviceInfo.getDisplayHeight())
				.put("doubleResolution", false)
				.put("deviceName", deviceInfo.getModel());
		} catch (JSONException e) {
			D360Log.e("(D360String#getBase64DeviceInfo()) Invalid JSON");
		}
		
		String jsonString = res.toString();

		// URL_SAFE, NO_PADDING and NO_WRAP produce a string with no plus, slash, equals or newline
		// characters, so it can be placed in a URL.
		return Base64.encodeToString(jsonString.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		
	}

	public static boolean isNotNullOrEmpty(String k) {
		// The literal text null, in any case, counts as empty too.
		return k != null && !k.equalsIgnoreCase("") && !k.equalsIgnoreCase("null");
	}
}
