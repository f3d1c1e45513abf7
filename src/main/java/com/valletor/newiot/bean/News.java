package com.valletor.newiot.bean;

import com.valletor.newiot.net.UrlUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻条目，来自Index/newslist
 */
public class News implements Serializable {

	private static final long serialVersionUID = 1L;

	// 标题
	private String title;
	// 发布日期
	private String date;
	// 配图地址，可为null
	private String imgPath;
	// 详情页地址
	private String detailUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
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
	 * Reads a JSON array of {"title","date","img","url"}. "title" and "url" must be there; a
	 * malformed string or a missing one stops parsing, and the news read so far are returned.
	 * "date" and "img" may be missing. A relative "img" gets the server's image prefix and
	 * a relative "url" the server's home, as Device.parser does with device icons.
	 */
	public static List<News> parser(String newsInfo) {
		List<News> list = new ArrayList<News>();
		try {
			JSONArray ja = new JSONArray(newsInfo);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				News news = new News();
				news.setTitle(jo.getString("title"));
				news.setDetailUrl(fullUrl(jo.getString("url")));
				news.setDate(jo.isNull("date") ? "" : jo.optString("date", ""));
				news.setImgPath(imgUrl(jo));
				list.add(news);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** Null for a missing or empty "img"; full URLs kept; other paths under URL_IMG_PREFFIX. */
	static String imgUrl(JSONObject jo) {
		if (jo.isNull("img")) {
			return null;
		}
		String img = jo.optString("img", "");
		if (img.length() == 0) {
			return null;
		}
		if (img.startsWith("http")) {
			return img;
		}
		return UrlUtil.URL_IMG_PREFFIX + img;
	}

	/** Full URLs kept; other paths are taken from the root of the server setting's host. */
	static String fullUrl(String url) {
		if (url.startsWith("http")) {
			return url;
		}
		if (url.startsWith("/")) {
			url = url.substring(1);
		}
		return "http://" + UrlUtil.REMOTE_IP + "/" + url;
	}
}
