/*
 * Static helpers whose only shared state is lastClickTime. They convert hex text to bytes and
 * back, turn byte runs into big-endian ints and back, decode card text from GBK, filter repeated
 * clicks with a timestamp check, and validate mail addresses.
 */
package com.torritro.foundation.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * 通用工具：十六进制与字节的转换、整数编码、GBK解码、防重复点击、邮箱校验、版本号
 */
public class Util {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private static final Pattern MAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/**
	 * This one value is shared by every caller of isFastDoubleClick, so a click on one button can
	 * block a click on another within the window.
	 */
	private static long lastClickTime;

	/**
	 * "00 A4 00 00" and "00A40000" both give {0x00, 0xA4, 0x00, 0x00}.
	 */
	public static byte[] toByteArray(String hex) {
		// Whitespace is removed first. A trailing odd digit is ignored because of the integer
		// division, and a non-hex pair throws NumberFormatException.
		String s = hex.replaceAll("\\s", "");
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public static String toHexString(byte[] bytes) {
		return toHexString(bytes, 0, bytes.length);
	}

	/**
	 * Upper case, no spaces: {0x34, 0x01} gives "3401".
	 */
	public static String toHexString(byte[] bytes, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// The shift copies the sign bit, so the mask is needed: byte 0xA4 shifts to
			// 0xFFFFFFFA, and masking leaves 0xA, which gives 'A'.
			sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * The first length bytes, each as two upper-case digits followed by a space: "00 B0 95 ".
	 */
	public static String logBuffer(byte[] bytes, int length) {
		StringBuilder sb = new StringBuilder(length * 3);
		for (int i = 0; i < length; i++) {
			sb.append(toHexString(bytes, i, 1)).append(' ');
		}
		return sb.toString();
	}

	public static int toInt(byte[] bytes) {
		return toInt(bytes, 0, bytes.length);
	}

	/**
	 * Big-endian: {0x00, 0x00, 0x27, 0x10} gives 10000.
	 */
	public static int toInt(byte[] bytes, int offset, int length) {
		int n = 0;
		for (int i = offset; i < offset + length; i++) {
			// Each byte is masked to stay unsigned. With more than four bytes the early ones are
			// shifted out, so only the last four count.
			n = (n << 8) | (bytes[i] & 0xFF);
		}
		return n;
	}

	public static byte[] int2byteArray(int n) {
		// Gives four big-endian bytes and reverses toInt: 10000 gives 00 00 27 10.
		return new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
	}

	public static byte[] int2byteArray2(int n) {
		// Keeps only the low two bytes: 10000 gives 27 10, and bits above sixteen are dropped.
		return new byte[] { (byte) (n >> 8), (byte) n };
	}

	/**
	 * Decodes card text stored as GBK; the padding (0x00 or 0xFF, neither a GBK byte) ends it.
	 */
	public static String HexToGBK(byte[] bytes) {
		int end = 0;
		while (end < bytes.length && bytes[end] != 0x00 && bytes[end] != (byte) 0xFF) {
			end++;
		}
		return new String(bytes, 0, end, Charset.forName("GBK"));
	}

	/**
	 * The tag id as upper-case hex.
	 */
	public static String BytesToString(byte[] bytes) {
		return toHexString(bytes);
	}

	/**
	 * True for a second click within 500 ms of the last accepted one.
	 */
	public static boolean isFastDoubleClick() {
		long time = SystemClock.uptimeMillis();
		// lastClickTime 0 means there was no earlier click, so the first click always passes. A
		// rejected click does not move the window: for clicks 300 ms and 700 ms after an accepted
		// one, the first is blocked and the second passes.
		if (time - lastClickTime < 500 && lastClickTime != 0) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	public static boolean isMailAddress(String mail) {
		// The whole string must match, with at least one dot in the domain after the @; a null
		// mail throws.
		return MAIL.matcher(mail).matches();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package info is missing, the result is "0" instead of an exception.
			return "0";
		}
	}
}
