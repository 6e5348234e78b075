package com.nd.sdp.cs.inter;

import com.nd.sdp.cs.bean.TokenInfo;
import com.nd.sdp.cs.constant.TokenType;
import com.nd.sdp.cs.exception.CSSDKException;

/**
 * 
 * 定义获取 token 的接口
 * 
 * 
 * 
 */
public interface IGetToken {
	
	/**
	 * 
	 * 获取调用CS服务所需要的token
	 * @param tokenType token类型
	 * @param path 文件路径
	 * @param dentryId 文件ID，
	 * @param params token扩展串
	 * @return 包含token以及过期时间为来源的TokenInfo
	 * @throws CSSDKException CSSDK异常
	 */
	TokenInfo getToken(TokenType tokenType, String path, String dentryId, String params)
			throws CSSDKException;
}
