/*
 * Parses server response strings into plain arrays with org.json. It returns null when a required
 * field is missing or the text is not a JSON object.
 */
package com.valletor.newiot.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * 
	 * @Title: decodeJson
	 * @Description: 解析传过来的json数据
	 * @param json
	 *            json数据。
	 * @return 返回[status,info,data]，解析失败返回null
	 */
	public static Object[] decodeJson(String json) {
		Object[] os;
		try {
			JSONObject jo = new JSONObject(json);
			int status = jo.getInt("status");
			String info = jo.getString("info");
			// Android's getString converts non-string values to text, so a nested data object
			// comes back as JSON text for the caller to parse again.
			String data = jo.getString("data");
			System.out.println("status----->" + status + "  info------->" + info);
			os = new Object[] { status, info, data };
		} catch (JSONException e) {
			e.printStackTrace();
			os = null;
		}
		return os;
	}

	/**
	 * @Title: decodeVersion
	 * @Description: 解析当前最新版本
	 * @param responseStr
	 * @return 返回[version,url]，解析失败返回null
	 */
	public static String[] decodeVersion(String responseStr) {
		String[] ss;
		try {
			JSONObject jsonObject = new JSONObject(responseStr);
			ss = new String[] { jsonObject.getString("version"), jsonObject.getString("url") };
		} catch (JSONException e) {
			e.printStackTrace();
			ss = null;
		}
		return ss;
	}
}
