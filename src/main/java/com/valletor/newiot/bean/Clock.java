/*
 * Holds one output-source timer as plain fields. The setters store values without checks, so
 * ranges such as enable 0/1 or option 1..3 depend on the code that parses the reply.
 */
package com.valletor.newiot.bean;

/**
 * 输出源的定时器，由设备的0xD0回复解析得到
 */
public class Clock {
	// 定时器序号
	private int index;
	// 1启用，0停用
	private int enable;
	// 执行时间，yyyy-MM-dd HH:mm
	private String time;
	// 动作：1关，2开，3取反
	private int option;
	// 重复的星期
	private String week;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public String getTime() {
		return time;
	}

	/**
	 * The format is not checked here; the text is kept as given.
	 */
	public void setTime(String time) {
		this.time = time;
	}

	public int getOption() {
		return option;
	}

	public void setOption(int option) {
		this.option = option;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}
}
