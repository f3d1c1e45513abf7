/*
 * Sets the inherited type code to 0 and adds a lock flag, false by default.
 */
package com.valletor.newiot.bean;

/**
 * 继电器输出
 *
 */
public class SourceOut extends SourceBase {
	// 是否锁定
	private boolean isLocked;

	public SourceOut() {
		super();
		setType(0);
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public boolean isLocked() {
		return isLocked;
	}

}
