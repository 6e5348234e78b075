/*
 * Builds IGetProtectionToken callbacks that ask for a protection token for one service. Each call
 * prints its arguments to standard output, packs them into a NewTokenEntity together with the
 * expire time fixed when the callback was made, and passes that entity to NewToken.getNewToken.
 */
package com.nd.sdp.cs.inter;

import com.nd.sdp.cs.bean.NewToken;
import com.nd.sdp.cs.bean.NewTokenEntity;
import com.nd.sdp.cs.bean.NewTokenInfo;
import com.nd.sdp.cs.exception.CSSDKException;

/**
 * 用于生成IGetProtectionToken对象的工厂类。
 */
public class IGetNewTokenFactory {

	/**
	 * 用于生成IGetProtectionToken对象的工厂方法。
	 * @param serviceName your service name
	 * @return IGetProtectionToken对象
	 */
	public static IGetProtectionToken getINewToken(final String serviceName, final long lExpireAt) {
		IGetProtectionToken iGetProtectionToken = new IGetProtectionToken() {
			@Override
			public NewTokenInfo getProtectionToken(String uri, String method,
					String path, String dentryId, String scope)
					throws CSSDKException {
				try {
					// A null uri makes uri.toString() throw NullPointerException; that exception,
					// and any failure of NewToken.getNewToken, reaches the caller wrapped in
					// CSSDKException.
					System.out.println("--UtBase:uri=" + uri.toString() + ",method=" + method + ",path=" + path
							+ ",dentryId=" + dentryId + ",scope=" + scope);
					NewTokenEntity newTokenEntity = new NewTokenEntity();
					newTokenEntity.setUri(uri);
					newTokenEntity.setMethod(method);
					newTokenEntity.setPath(path);
					newTokenEntity.setDentryId(dentryId);
					newTokenEntity.setScope(scope);
					newTokenEntity.setExpireAt(lExpireAt);

					return NewToken.getNewToken(serviceName, newTokenEntity);
				} catch (Exception e) {
					throw new CSSDKException(e);
				}
			}
		};
		
		return iGetProtectionToken;
	}
}
