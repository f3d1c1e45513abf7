package com.valletor.iotcommunication.bean;

import java.io.Serializable;

/**
 * A device IOTComm knows: from the LAN search (MAC, IP, name) or from a connect call, with the
 * connection to it once there is one.
 */
public class UsrDevice implements Serializable {
	private static final long serialVersionUID = 1L;

	private String devMac;
	private String devIp;
	private String devName;
	/** A live socket thread: not serialized, so a copy from a broadcast carries none. */
	private transient BaseConnect baseConnect;

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}

	public void setDevIp(String devIp) {
		this.devIp = devIp;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public BaseConnect getBaseConnect() {
		return baseConnect;
	}

	public void setBaseConnect(BaseConnect baseConnect) {
		this.baseConnect = baseConnect;
	}
}
