/*
 * Sets the inherited type code to 3 and adds a float register value.
 */
package com.valletor.newiot.bean;

/**
 * 寄存器数据实体
 *
 */
public class SourceReg extends SourceBase{
	private float regValue ;
	public SourceReg() {
		super();
		this.setType(3);
	}
	
	public float getRegValue() {
		return regValue;
	}
	public void setRegValue(float regValue) {
		this.regValue = regValue;
	}

}
