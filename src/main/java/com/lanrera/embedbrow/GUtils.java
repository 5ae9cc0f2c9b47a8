package com.lanrera.embedbrow;

import com.lanrera.activity.GoDBVMActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GUtils {
	private static GoDBVMActivity goDBActivity = null;

	/**
	 * Splits on the literal separator and keeps empty fields, so "a||b|" gives a, "", b, "".
	 */
	public static String[] csv2Array(String str, String sep) {
		ArrayList<String> list = new ArrayList<String>();
		int start = 0;
		int idx;
		while ((idx = str.indexOf(sep, start)) >= 0) {
			list.add(str.substring(start, idx));
			start = idx + sep.length();
		}
		list.add(str.substring(start));
		return list.toArray(new String[list.size()]);
	}

	/** Replaces every occurrence of the literal from. */
	public static String replace(String str, String from, String to) {
		return str.replace(from, to);
	}

	public static String convertDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * Printable bytes 0x20-0x7e but the backslash stay as they are; every other byte becomes
	 * \xHH. A negative len gives "".
	 */
	public static String escapeGoDBStringBin(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++) {
			int c = b[i] & 0xff;
			if (c >= 0x20 && c <= 0x7e && c != '\\') {
				sb.append((char) c);
			} else {
				sb.append(String.format("\\x%02X", c));
			}
		}
		return sb.toString();
	}

	/**
	 * Stores a non-null activity, and returns the stored one while it runs, else null.
	 */
	public static GoDBVMActivity handleGoDBActivity(GoDBVMActivity activity) {
		if (activity != null) {
			goDBActivity = activity;
		}
		if (goDBActivity == null || goDBActivity.isDestroyed()) {
			return null;
		}
		return goDBActivity;
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
