package com.nd.sdp.cs.sdk;

/**
 * AUTO is the default in GetDownloadUrlParams and its Builder.
 */
public enum GetDownloadUrlMode {
    /**
     * 获取下载地址模式
     * 自动判断： 如果走的是第三方下载 就真实地址  CDN地址
     */
    AUTO,
    /**
     * 正常模式
     * 返回CS的地址
     */
    NORMAL,
    /**
     * 直接模式
     * 返回存储桶的真实地址
     */
    DIRECT;
}
