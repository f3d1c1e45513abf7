/*
 * Fixes the inherited type code at 1 when constructed.
 */
package com.valletor.newiot.bean;

/**
 * 数字量输入
 *
 */
public class SourceIn extends SourceBase {

	public SourceIn() {
		super();
		this.setType(1);
	}
	

}
