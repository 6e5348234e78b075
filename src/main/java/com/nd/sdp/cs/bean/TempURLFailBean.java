/*
 * One failed entry of a batch temporary-URL result: the request's service, target, encryption
 * settings and expiry, plus the error message for it. JSONField maps the snake_case keys
 * service_name, dentry_id, error_message and url_expire_at onto the fields; the other fields keep
 * their own names.
 */
package com.nd.sdp.cs.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class TempURLFailBean {
    @JSONField(name="service_name")
	private String serviceName;
    @JSONField(name="dentry_id")
	private String dentryId;
	private String path;
	private boolean encrypt;
	private String encryptions;
	@JSONField(name="error_message")
	private String errorMessage;
	/**
	 * Boxed Long, so a missing expiry stays null, unlike the primitive long in CreateTempURLParm.
	 */
	@JSONField(name="url_expire_at")
	private Long url_expire_at;
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getDentryId() {
		return dentryId;
	}
	public void setDentryId(String dentryId) {
		this.dentryId = dentryId;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public boolean isEncrypt() {
		return encrypt;
	}
	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}
	public String getEncryptions() {
		return encryptions;
	}
	public void setEncryptions(String encryptions) {
		this.encryptions = encryptions;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public Long getUrl_expire_at() {
		return url_expire_at;
	}
	public void setUrl_expire_at(Long url_expire_at) {
		this.url_expire_at = url_expire_at;
	}

	
}
