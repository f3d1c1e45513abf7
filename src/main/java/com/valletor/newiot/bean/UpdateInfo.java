/*
 * Carries a version check's result as plain fields; Serializable lets it go into an Intent or
 * Bundle extra.
 */
package com.valletor.newiot.bean;

import java.io.Serializable;

/**
 * 服务器上的版本信息：版本号、更新描述、下载地址
 */
public class UpdateInfo implements Serializable {

	/**
	 * A fixed id keeps serialized copies readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String version;
	private String description;
	private String url;
	// 下载地址有效时为true
	private boolean correct;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isCorrect() {
		return correct;
	}

	/**
	 * Starts false, so a new object counts as having no usable download until this sets true.
	 */
	public void setCorrect(boolean correct) {
		this.correct = correct;
	}
}
