package com.valletor.newiot.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * Plain HTTP helpers for the calls that do not go through Volley: form posts, multipart uploads
 * and image downloads. They block, so callers run them off the main thread.
 */
public class NetTool {

	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 10 * 1000;
	private static final String CHARSET = "UTF-8";
	private static final String LINE_END = "\r\n";

	/**
	 * Posts params as an application/x-www-form-urlencoded form (UTF-8) and returns the response
	 * body. A null value is sent as an empty field. An answer other than 200 throws.
	 */
	public static String doPost(String url, Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET));
				sb.append('=');
				sb.append(URLEncoder.encode(value, CHARSET));
			}
		}
		byte[] body = sb.toString().getBytes(CHARSET);

		HttpURLConnection conn = open(url);
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + CHARSET);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.flush();
			os.close();
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Posts a multipart/form-data request: every entry of params as a text field, then every
	 * entry of files as a file field named by its key (the server reads the icon as "img").
	 * Files that do not exist are left out. Returns the response body; an answer other than 200
	 * throws.
	 */
	public static String uploadFile2(String url, Map<String, String> params,
			Map<String, File> files) throws IOException {
		String boundary = "----NetTool" + UUID.randomUUID().toString().replace("-", "");
		String twoHyphens = "--";

		HttpURLConnection conn = open(url);
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			// The body is built first so it goes with a Content-Length; icons are small.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					String value = entry.getValue() == null ? "" : entry.getValue();
					StringBuilder sb = new StringBuilder();
					sb.append(twoHyphens).append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
							.append("\"").append(LINE_END);
					sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
					sb.append(LINE_END);
					sb.append(value).append(LINE_END);
					out.write(sb.toString().getBytes(CHARSET));
				}
			}
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					File file = entry.getValue();
					if (file == null || !file.isFile()) {
						continue;
					}
					String type = URLConnection.guessContentTypeFromName(file.getName());
					if (type == null) {
						type = "application/octet-stream";
					}
					StringBuilder sb = new StringBuilder();
					sb.append(twoHyphens).append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
							.append("\"; filename=\"").append(file.getName()).append("\"")
							.append(LINE_END);
					sb.append("Content-Type: ").append(type).append(LINE_END);
					sb.append(LINE_END);
					out.write(sb.toString().getBytes(CHARSET));
					InputStream is = new FileInputStream(file);
					try {
						byte[] buffer = new byte[4096];
						int len;
						while ((len = is.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					} finally {
						is.close();
					}
					out.write(LINE_END.getBytes(CHARSET));
				}
			}
			out.write((twoHyphens + boundary + twoHyphens + LINE_END).getBytes(CHARSET));
			byte[] body = out.toByteArray();
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.flush();
			os.close();
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Downloads the bytes at path, or returns null when the download fails. A path that is not a
	 * full URL is taken under the server's image folder, as Device.parser does with icons.
	 */
	public static byte[] getImageByteArray(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		String fullPath = path.startsWith("http") ? path : UrlUtil.URL_IMG_PREFFIX + path;
		HttpURLConnection conn = null;
		try {
			conn = open(fullPath);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			try {
				return readAll(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code + " from " + conn.getURL());
		}
		InputStream is = conn.getInputStream();
		try {
			return new String(readAll(is), CHARSET);
		} finally {
			is.close();
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return bos.toByteArray();
	}
}
