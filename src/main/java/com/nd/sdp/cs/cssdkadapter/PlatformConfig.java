/*
 * Holds string constants: platform names, of which PlatformAdapterBuilder accepts only S3, and the
 * key names used for fields of the global configuration file.
 */
package com.nd.sdp.cs.cssdkadapter;

public class PlatformConfig {
	/** 平台名称 */
	public static final class NAME {
        public static final String S3 = "s3";
		/**
		 * PlatformAdapterBuilder does not match this name, so passing it makes the builder throw.
		 */
		public static final String ALIYUN = "aliyun";
	}

	/** 全局配置文件字段名 */
	public static final class FIELD {
        /**桶 */
        public static final String BUCKET = "Bucket"; 
        /** 主域名 */
        public static final String HOST = "Host"; 
        /** 配置文件字段 */
        public static final String CONFIG = "config";
        /** 存储平台id */
        public static final String ACCESSKEY = "AccessKey";
        /** 存储平台key */
        public static final String SECRETKEY = "SecretKey";
        
	}
}
