package com.nd.sdp.cs.inter;

/**
 * 
 * 定义获取 session 的接口
 * 
 * 
 * 
 */
public interface IGetSession {

	/**
	 * 获取保存在云平台的session信息
	 * 
	 * @return session
	 */
	String getSession();

}
