package com.valletor.newiot.bean;

/**
 * PWM输出
 *
 */
public class SourcePWM extends SourceBase {
	// 占空比
	private int zkb;
	// 频率，HZ
	private int frequency;

	/**
	 * Type 2 marks a PWM channel among SourceBase subclasses.
	 */
	public SourcePWM() {
		super();
		this.setType(2);
	}

	public int getZkb() {
		return zkb;
	}

	public void setZkb(int zkb) {
		this.zkb = zkb;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
}
