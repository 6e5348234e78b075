/*
 * Maps a platform name to an adapter: null or the S3 name yields a new S3Adapter, and any other
 * name throws CSSDKException.
 */
package com.nd.sdp.cs.cssdkadapter;

import com.nd.sdp.cs.exception.CSSDKException;

/**
 * @describe 平台适配器生产类
 */
public class PlatformAdapterBuilder {
	public static PlatformAdapter builder(String platform) throws CSSDKException{
		if(platform==null||PlatformConfig.NAME.S3.equals(platform)) {
			return new S3Adapter();
		} else {
			throw new CSSDKException("存储平台未定义:" + platform);
		}
		
	}
}
