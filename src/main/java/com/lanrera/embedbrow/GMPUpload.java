/*
 * Builds a multipart body by hand on an HttpURLConnection: one part per name/value pair, then a
 * part named file, then the closing boundary. The status then decides the result, and the response
 * or error body is read into sb. The finally block disconnects the connection on every path.
 */
package com.lanrera.embedbrow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Sends name/value fields and one file as a single multipart/form-data POST.
 */
public class GMPUpload {

	/**
	 * The file part carries file, or data when file is null. Returns true on HTTP 200; the
	 * response, or the error text, is appended to sb.
	 */
	public boolean upload(String url, ArrayList<String> names, ArrayList<String> values, String fileName, File file, StringBuffer sb, byte[] data) {
		// The boundary carries the current time, which makes a clash with the content unlikely.
		String boundary = "GoDBBoundary" + System.currentTimeMillis();
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = con.getOutputStream();
			// names and values are parallel lists, so values needs at least as many entries as
			// names.
			for (int i = 0; i < names.size(); i++) {
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + names.get(i) + "\"\r\n\r\n" + values.get(i) + "\r\n");
			}
			// The file part is written even when file and data are both null, and it then has an
			// empty body.
			write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			if (file != null) {
				InputStream in = new FileInputStream(file);
				copy(in, out);
				in.close();
			} else if (data != null) {
				out.write(data);
			}
			// The leading CRLF ends the file content before the closing boundary.
			write(out, "\r\n--" + boundary + "--\r\n");
			out.close();
			int code = con.getResponseCode();
			// For a non-200 status, the status line goes first and then the error stream, which
			// may be null.
			InputStream in = (code == 200) ? con.getInputStream() : con.getErrorStream();
			if (code != 200) {
				sb.append("HTTP STATUS CODE " + code + ", HTTP STATUS MESSAGE " + con.getResponseMessage() + " ");
			}
			if (in != null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				copy(in, body);
				in.close();
				sb.append(body.toString("UTF-8"));
			}
			return code == 200;
		} catch (Exception e) {
			sb.append(e.toString());
			return false;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private static void write(OutputStream out, String str) throws java.io.IOException {
		out.write(str.getBytes("UTF-8"));
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buf = new byte[5120];
		int rd;
		// The loop stops when read returns 0 or -1.
		while ((rd = in.read(buf)) > 0) {
			out.write(buf, 0, rd);
		}
	}
}
