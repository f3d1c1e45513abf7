/*
 * Fixes the inherited type code at 4 when constructed.
 */
package com.valletor.newiot.bean;

/**
 * 红外线传感器
 *
 */
public class SourceInflrared extends SourceBase {

	public SourceInflrared() {
		super();
		this.setType(4);
	}

}
