/*
 * Builds a signed token for a service from a NewTokenEntity. It looks up the service's access and
 * secret key in CsConfig and fills the {path} or {dentryId} placeholder in the entity's URI. It
 * then passes URI, method, path, dentry id, scope and expiry to SignatureUtils.newSign and returns
 * the token with the entity's own expiry.
 */
package com.nd.sdp.cs.bean;

import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.utils.SignatureUtils;
import com.nd.sdp.cs.utils.ValidateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * newToken 相关方法
 *
 */
public class NewToken {
	
	public static NewTokenInfo getNewToken(String serviceName,NewTokenEntity newTokenEntity) throws Exception {
		ValidateUtils.isBlank(serviceName, "serviceName");
		ValidateUtils.isBlank(newTokenEntity, "newTokenEntity");
		ValidateUtils.checkTokenKey(serviceName);
		NewTokenInfo newTokenInfo = new NewTokenInfo();
		TokenKey key = CsConfig.getTokenKeys().get(serviceName);
        // The service name must have been registered with CsConfig.addTokenKey beforehand.
        if(key==null)throw new CSSDKException("服务"+serviceName+"未配置TokenKey");
		String accessKey= key.getAccessKey();
		String secretKey= key.getSecretKey();
		ValidateUtils.isBlank(newTokenEntity.getExpireAt(), "expireAt");
		String uri = newTokenEntity.getUri();
		// Only one placeholder is filled: when the URI has {path}, any {dentryId} stays as it is.
		// Example: "/x/{path}" with path "/demo" becomes "/x//demo".
		if(uri.contains("{path}")) {
			ValidateUtils.isBlank(newTokenEntity.getPath(), "path");
			uri = uri.replace("{path}", newTokenEntity.getPath());
		}else if(uri.contains("{dentryId}")) {
			ValidateUtils.isBlank(newTokenEntity.getDentryId(), "dentryId");
			uri = uri.replace("{dentryId}", newTokenEntity.getDentryId());
		}
		// An empty scope string leaves scope null; a non-numeric one throws NumberFormatException.
		Integer scope=null;
		if(StringUtils.isNotEmpty(newTokenEntity.getScope()))
			scope = new Integer(newTokenEntity.getScope());
		String token = SignatureUtils.newSign(accessKey, secretKey, uri,
				newTokenEntity.getMethod(),newTokenEntity.getPath(),newTokenEntity.getDentryId(),
				scope,newTokenEntity.getExpireAt());
		newTokenInfo.setToken(token);
		newTokenInfo.setExpireAt(newTokenEntity.getExpireAt());
		return newTokenInfo;
	}
	
	
}
