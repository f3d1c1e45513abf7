/*
 * Turns a JSON array of objects with type and img fields into Icon instances, keeping the img
 * value as given.
 */
package com.valletor.newiot.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Icon implements Serializable {
	private String imgPath;
	private int type;

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public void setType(int type) {
		this.type = type;
	}


	public String getImgPath() {
		return imgPath;
	}
	
	public int getType() {
		return type;
	}

	public static List<Icon> parser(String jsonStr) {
		List<Icon> list = new ArrayList<Icon>();
		try {
			// A missing key or bad element aborts the loop and returns the icons parsed so far;
			// unparseable input returns an empty list.
			JSONArray array = new JSONArray(jsonStr);
			for (int i = 0; i < array.length(); i++) {
				Icon icon = new Icon();
				JSONObject jo = array.getJSONObject(i);
				icon.setType(jo.getInt("type"));
				icon.setImgPath(jo.getString("img"));
				list.add(icon);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
