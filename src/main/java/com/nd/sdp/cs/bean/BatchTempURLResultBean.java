/*
 * Result of a batch temporary-URL request, split into the entries that succeeded and the entries
 * that failed with their error detail.
 */
package com.nd.sdp.cs.bean;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class BatchTempURLResultBean {
	private List<TempURLBean> success;
	private List<TempURLFailBean> fail;
	public List<TempURLFailBean> getFail() {
		return fail;
	}
	public void setFail(List<TempURLFailBean> fail) {
		this.fail = fail;
	}
	public List<TempURLBean> getSuccess() {
		return success;
	}
	public void setSuccess(List<TempURLBean> success) {
		this.success = success;
	}
	@Override
	public String toString() {
		// Serializes the bean to JSON through its getters, prefixed with the class name, so both
		// lists show in logs.
		return "BatchTempURLResultBean:"+JSONObject.toJSONString(this);
	}
	
	
}
