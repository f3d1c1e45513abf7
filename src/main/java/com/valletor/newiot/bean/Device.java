/*
 * Holds one device's connection and display data, filled either from a received byte packet
 * through decode or from a server JSON list through parser. Devices from decode are local and keep
 * the constructor's default port and password. Parsed devices are remote, with a fixed IP and port
 * 8900. Devices are equal by MAC, ignoring dashes and letter case, and sort with online devices
 * first.
 */
package com.valletor.newiot.bean;

import com.valletor.iotcommunication.util.DeviceInfoUtil;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备类
 */
public class Device implements Serializable, Comparable<Device>{

	// 名称
	private String name;
	// 地址
	private String mac;
	// ip
	private String ip;
	// 设备类型
	private int type;
	// 密码
	private String pasd;
	// 端口号
	private int port;
	// 是否在线
	private int state;
	// 是否是局域网设备
	private boolean isLocal;
	// 设备图标地址
	private String iconNPath ;
	// 设备uid
	private int uid ;
	private boolean isDelete ;
	

	/**
	 * Defaults to state 0, which sorts last, plus local, not deleted, port 8899 and a default
	 * password; decode leaves the port and password untouched.
	 */
	public Device() {
		this.pasd = "admin";
		this.port = 8899;
		this.state = 0;
		this.isLocal = true ;
		this.isDelete = false ;
	}

	/**
	 * Overwrites ip, name, mac and type from fixed offsets in the packet and marks the device
	 * local; password, port, state and uid keep their current values. The name is read as 16 bytes
	 * from offset 19 and trimmed.
	 */
	public void decode(byte[] rev) {
		this.ip = DeviceInfoUtil.getIpFromByte(rev, 5);
		this.name = DeviceInfoUtil.byteToNameStr(rev, 19, 16).trim();
		this.mac = DeviceInfoUtil.getMacFromByte(rev, 9);
		this.type = DeviceInfoUtil.getTypeFromByte(rev);
		this.isLocal = true ;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPasd() {
		return pasd;
	}

	public void setPasd(String pasd) {
		this.pasd = pasd;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public String getIconNPath() {
		return iconNPath;
	}

	public void setIconNPath(String iconNPath) {
		this.iconNPath = iconNPath;
	}


	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}


	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public boolean isDelete() {
		return isDelete;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Device) {
			Device dev = (Device) o;
			// Dashes are stripped before a case-insensitive match, so "AA-BB-CC" equals "aabbcc";
			// a non-Device argument falls back to identity comparison.
			return mac.replace("-", "").equalsIgnoreCase(dev.getMac().replace("-", ""));
		}
		return super.equals(o);
	}

	// 在线设备排在前面
	@Override
	public int compareTo(Device another) {
		// State 1 sorts first, state 0 last, and any other state between them.
		int flag = 0 ;
		// Worked: this state 1 against another state 0 gives -1 - 1 = -2, and the reverse gives 1
		// + 1 = 2. Equal states give 0, and state 2 against state 0 gives 0 - 1 = -1.
		if (this.state == 1) {
			flag =-1 ;
		} else if (this.state == 0) {
			flag = 1;
		}
		if (another.state == 1) {
			flag += 1;
		} else if (another.state == 0) {
			flag -= 1;
		}
		return flag;
	}

	public static List<Device> parser(String devsInfo) {
		List<Device> list = new ArrayList<Device>();
		// A JSON error at any element stops the loop, so the list keeps only the devices parsed
		// before it; unparseable input yields an empty list.
		try {
			JSONArray ja = new JSONArray(devsInfo);
			for (int i = 0; i < ja.length(); i++) {
				Device dev = new Device();
				JSONObject jo = ja.getJSONObject(i);
				dev.setName(jo.getString("name"));
				// Absolute image URLs are kept as they are; relative ones get the shared image
				// prefix.
				if (jo.getString("img").startsWith("http")) {
					dev.setIconNPath(jo.getString("img"));
				}else {
					dev.setIconNPath(UrlUtil.URL_IMG_PREFFIX+jo.getString("img"));
				}
				dev.setType(jo.getInt("type"));
				dev.setUid(jo.getInt("uid"));
				dev.setMac(StringUtil.formatMac(jo.getString("mac")));
				dev.setPasd(jo.getString("pass"));
				// Every parsed device is reached through the shared remote IP and port 8900; its
				// state stays at the default 0.
				dev.setIp(UrlUtil.REMOTE_IP);
				dev.setPort(8900) ;
				dev.setLocal(false);
				list.add(dev);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("dev to String--------->");
		sb.append("mac");
		sb.append(mac);
		sb.append(" iocon_path:");
		sb.append(iconNPath);
		sb.append(" name:");
		sb.append(name);
		sb.append(" state:");
		sb.append(state);
		sb.append(" ip:");
		sb.append(ip);
		sb.append(" port:");
		sb.append(port);
		return sb.toString();
	}

}
