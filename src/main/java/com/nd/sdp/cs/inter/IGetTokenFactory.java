/*
 * Builds IGetToken callbacks that get a token straight from DentryDirect. Each call prints its
 * arguments, fills a TokenEntity, wraps it in a Policy with the scope fixed when the callback was
 * made, and converts the resulting TokenParam to TokenInfo.
 */
package com.nd.sdp.cs.inter;

import com.nd.sdp.cs.bean.Policy;
import com.nd.sdp.cs.bean.TokenEntity;
import com.nd.sdp.cs.bean.TokenInfo;
import com.nd.sdp.cs.bean.TokenParam;
import com.nd.sdp.cs.constant.TokenType;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.sdk.DentryDirect;

/**
 * 用于生成IGetToken对象的工厂类。
 */
public class IGetTokenFactory {

	/**
	 * 用于生成IGetToken对象的工厂方法。
	 * @param serviceName your service name
	 * @return IGetToken对象
	 */
	public static IGetToken getIToken(final int scope, final String serviceName) {
		IGetToken iGetToken = new IGetToken() {
			@Override
			public TokenInfo getToken(TokenType tokenType, String path,
					String dentryId, String params) throws CSSDKException {
				try {
					//for test start
				    System.out.println("--UtBase:tokenType=" + tokenType.toString() + ",path=" + path + ",dentryId=" + dentryId + ",params=" + params);
			        TokenEntity tokenEntity = new TokenEntity();
					tokenEntity.setTokenType(tokenType.name());
				    tokenEntity.setPath(path);
				    tokenEntity.setDentryId(dentryId);
				    tokenEntity.setParams(params);						
			        // Every token is issued for the same uid 100000 and role admin, and it expires
			        // 86,400,000 ms (24 hours) after the call.
			        long uid = 100000L;
			        String role = "admin";          
			        long expiresAt = System.currentTimeMillis() + 86400000l;
				    Policy policy = Policy.getPolicy(tokenEntity, uid, role, scope, expiresAt);							
                    TokenParam param = DentryDirect.getToken(serviceName, tokenEntity, policy);
					return param.toTokenInfo();
				} catch (Exception e) {
					// Any failure reaches the caller wrapped in CSSDKException, including the
					// NullPointerException from a null tokenType.
					throw new CSSDKException(e);
				}
			}
		};
		
		return iGetToken;
	}
}
