package com.valletor.newiot.bean;

import com.valletor.newiot.util.StringUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录用户。IotApplication saves it as "login_user", so it stays Serializable.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	// 用户id
	private int id;
	// 账号
	private String account;
	// 密码的MD5值，服务器接口使用
	private String pasd;
	// 明文密码，自动登录和远程连接使用
	private String pasdNormal;
	// 昵称
	private String nickName;
	// 真实姓名
	private String name;
	// 电话
	private String tel;
	// 邮箱
	private String email;
	// 地址
	private String address;
	// 备注
	private String remark;
	// 上次登录时间，秒
	private long lastLoginTime;
	// 未读反馈数
	private int feedBackCount;
	// 未读新闻数
	private int newCount;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * The MD5 of the password that the server calls take. A user made on the device with only the
	 * plain password (LoginActivity before the server answers) gives the MD5 of that password.
	 */
	public String getPasd() {
		if (pasd == null && pasdNormal != null) {
			return StringUtil.MD5(pasdNormal.trim());
		}
		return pasd;
	}

	public void setPasd(String pasd) {
		this.pasd = pasd;
	}

	public String getPasdNormal() {
		return pasdNormal;
	}

	public void setPasdNormal(String pasdNormal) {
		this.pasdNormal = pasdNormal;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public int getFeedBackCount() {
		return feedBackCount;
	}

	public void setFeedBackCount(int feedBackCount) {
		this.feedBackCount = feedBackCount;
	}

	public int getNewCount() {
		return newCount;
	}

	public void setNewCount(int newCount) {
		this.newCount = newCount;
	}

	/**
	 * Reads the data object of the login answer. "id" and "account" must be there; a malformed
	 * string or a missing one throws. The other fields are optional: missing or null text fields
	 * give "", missing numbers give 0. "password", when present, is the stored MD5; the plain
	 * password is set by the caller.
	 */
	public static User parser(String userInfo) throws JSONException {
		JSONObject jo = new JSONObject(userInfo);
		User user = new User();
		user.setId(jo.getInt("id"));
		user.setAccount(jo.getString("account"));
		String pasd = optText(jo, "password");
		if (!"".equals(pasd)) {
			user.setPasd(pasd);
		}
		user.setNickName(optText(jo, "nickname"));
		user.setName(optText(jo, "name"));
		user.setTel(optText(jo, "tel"));
		user.setEmail(optText(jo, "email"));
		user.setAddress(optText(jo, "address"));
		user.setRemark(optText(jo, "remark"));
		user.setLastLoginTime(jo.optLong("last_login_time", 0));
		user.setFeedBackCount(jo.optInt("feedback_count", 0));
		user.setNewCount(jo.optInt("news_count", 0));
		return user;
	}

	private static String optText(JSONObject jo, String key) {
		if (jo.isNull(key)) {
			return "";
		}
		return jo.optString(key, "");
	}

	@Override
	public String toString() {
		return "user--------->id:" + id + " account:" + account + " nickname:" + nickName;
	}
}
