package com.valletor.newiot.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品条目，来自Index/productlist
 */
public class InfoDevice implements Serializable {

	private static final long serialVersionUID = 1L;

	// 产品名称
	private String name;
	// 简介
	private String description;
	// 图片地址，可为null
	private String imgPath;
	// 详情页地址
	private String detailUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	/**
	 * Reads a JSON array of {"name","desc","img","url"}. "name" and "url" must be there; a
	 * malformed string or a missing one stops parsing, and the products read so far are returned.
	 * "desc" and "img" may be missing. Relative paths are completed as News.parser does.
	 */
	public static List<InfoDevice> parser(String productsInfo) {
		List<InfoDevice> list = new ArrayList<InfoDevice>();
		try {
			JSONArray ja = new JSONArray(productsInfo);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				InfoDevice dev = new InfoDevice();
				dev.setName(jo.getString("name"));
				dev.setDetailUrl(News.fullUrl(jo.getString("url")));
				dev.setDescription(jo.isNull("desc") ? "" : jo.optString("desc", ""));
				dev.setImgPath(News.imgUrl(jo));
				list.add(dev);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
