/*
 * Carries the fields every source has. The type is never set here, so a bare SourceBase reads type
 * 0, the output value, until a subclass constructor or setType changes it.
 */
package com.valletor.newiot.bean;

/**
 * 源的公共属性。Type 0 output, 1 input, 2 PWM, 3 register, 4 infrared; each subclass sets its own.
 */
public class SourceBase {
	// 源类型
	private int type;
	// 名称
	private String name;
	// 状态，1为开
	private int state;
	// 图标序号，对应IotApplication.devSourceIcon
	private int sIcon;
	// 所属设备的mac
	private String mac;

	/**
	 * Every field starts at its default: type, state and sIcon 0, name and mac null.
	 */
	public SourceBase() {
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getState() {
		return state;
	}

	/**
	 * Only 1 counts as on; any other value is stored as given.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public int getsIcon() {
		return sIcon;
	}

	public void setsIcon(int sIcon) {
		this.sIcon = sIcon;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
}
