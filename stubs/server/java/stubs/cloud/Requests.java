/*
 * Part of the cloud STAND-IN (see CloudStandIn): reads a request's fields the three ways the app
 * posts them. Volley's JsonObjectRequest sends a JSON object body (or none at all), NetTool.doPost
 * an application/x-www-form-urlencoded form, NetTool.uploadFile2 a multipart/form-data body whose
 * file field is "img".
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Requests {

	/** An uploaded file of a multipart body. */
	static class FilePart {
		final String fileName;
		final String contentType;
		final byte[] bytes;

		FilePart(String fileName, String contentType, byte[] bytes) {
			this.fileName = fileName;
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	/** The fields of one request. */
	static class Params {
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		final Map<String, FilePart> files = new LinkedHashMap<String, FilePart>();

		String get(String key) {
			return fields.get(key);
		}

		/** The field trimmed, or "" when it is missing. */
		String text(String key) {
			String v = fields.get(key);
			return v == null ? "" : v.trim();
		}

		boolean has(String key) {
			return fields.containsKey(key);
		}
	}

	static Params read(HttpExchange ex) throws IOException {
		Params p = new Params();
		byte[] body = readAll(ex.getRequestBody());
		if (body.length == 0) {
			return p;
		}
		String boundary = null;
		List<String> types = ex.getRequestHeaders().get("Content-Type");
		if (types != null) {
			for (String t : types) {
				if (t.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
					boundary = param(t, "boundary");
				}
			}
		}
		if (boundary != null) {
			parseMultipart(body, boundary, p);
			return p;
		}
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (text.startsWith("{")) {
			try {
				JSONObject jo = new JSONObject(text);
				Iterator<String> keys = jo.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					p.fields.put(k, jo.isNull(k) ? null : String.valueOf(jo.get(k)));
				}
			} catch (JSONException e) {
				throw new IOException("malformed JSON body: " + e.getMessage());
			}
		} else {
			parseForm(text, p);
		}
		return p;
	}

	private static void parseForm(String text, Params p) throws UnsupportedEncodingException {
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.fields.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	/** The value of name=value (quotes removed) in a header such as Content-Type, or null. */
	static String param(String header, String name) {
		for (String part : header.split(";")) {
			String s = part.trim();
			int eq = s.indexOf('=');
			if (eq > 0 && s.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String v = s.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static void parseMultipart(byte[] body, String boundary, Params p) throws IOException {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		if (pos < 0) {
			throw new IOException("multipart body without its boundary");
		}
		while (true) {
			int start = pos + delim.length;
			// "--" after the boundary closes the body
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				return;
			}
			// skip the line end after the boundary
			start += 2;
			int next = indexOf(body, delim, start);
			if (next < 0) {
				throw new IOException("multipart body not closed");
			}
			// the part ends with a line end before the next boundary
			readPart(body, start, next - 2, p);
			pos = next;
		}
	}

	private static void readPart(byte[] body, int start, int end, Params p)
			throws UnsupportedEncodingException {
		int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		if (headerEnd < 0 || headerEnd > end) {
			return;
		}
		// header bytes are UTF-8 so file and field names keep their letters
		String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
		String name = null;
		String fileName = null;
		String type = "application/octet-stream";
		String charset = "UTF-8";
		for (String line : headers.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String h = line.substring(0, colon).trim();
			String v = line.substring(colon + 1).trim();
			if (h.equalsIgnoreCase("Content-Disposition")) {
				name = param(v, "name");
				fileName = param(v, "filename");
			} else if (h.equalsIgnoreCase("Content-Type")) {
				type = v;
				String cs = param(v, "charset");
				if (cs != null) {
					charset = cs;
				}
			}
		}
		if (name == null) {
			return;
		}
		int dataStart = headerEnd + 4;
		byte[] data = new byte[Math.max(0, end - dataStart)];
		System.arraycopy(body, dataStart, data, 0, data.length);
		if (fileName != null) {
			p.files.put(name, new FilePart(fileName, type, data));
		} else {
			p.fields.put(name, new String(data, charset));
		}
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
