package com.valletor.newiot.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 反馈聊天记录的一条。Type 0 is a message the user sent, type 1 one from the service side.
 */
public class NotificationChat implements Serializable {

	private static final long serialVersionUID = 1L;

	// 内容
	private String msg;
	// 时间，yyyy-MM-dd HH:mm:ss
	private String date;
	// 0 用户发出，1 客服
	private int type;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Reads a JSON array of {"msg","date","type"}. "msg" must be there; a malformed string or a
	 * missing "msg" stops parsing, and the entries read so far are returned. A missing "date"
	 * gives "", a missing "type" gives 0 (the history is what the account sent).
	 */
	public static List<NotificationChat> parser(String chatsInfo) {
		List<NotificationChat> list = new ArrayList<NotificationChat>();
		try {
			JSONArray ja = new JSONArray(chatsInfo);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				NotificationChat nc = new NotificationChat();
				nc.setMsg(jo.getString("msg"));
				nc.setDate(jo.isNull("date") ? "" : jo.optString("date", ""));
				nc.setType(jo.optInt("type", 0));
				list.add(nc);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
