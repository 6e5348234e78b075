/*
 * Parameters for one temporary download URL: the target, given by dentry id or path, an absolute
 * expiry time, and whether and how the link is encrypted. vaild checks them before a request is
 * made. fastjson writes dentryId under the key dentry_id.
 */
package com.nd.sdp.cs.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.nd.sdp.cs.exception.CSSDKException;

import org.apache.commons.lang3.StringUtils;

/**
 * CS8 创建临时下载临时链接
 *
 */
public class CreateTempURLParm {
    @JSONField(name="dentry_id")
    private String dentryId;
    private String path;
    /**
     * Absolute time in epoch milliseconds, compared with the current clock in vaild.
     */
    @JSONField(name="url_expire_at")
    private long url_expire_at;
    /**
     * Encryption is on by default, so encryptions must be set unless setEncrypt(false) is called.
     */
    private boolean encrypt=true;//是否加密
    private String encryptions;//添加的加密算法列表

    /**
     * Checks run in order. First, dentryId or path must be non-empty. Second, when encrypt is
     * true, encryptions must be non-empty. Third, url_expire_at must be positive and not earlier
     * than System.currentTimeMillis(); an expiry one second in the past fails.
     */
    public void vaild() throws CSSDKException {
        if (StringUtils.isEmpty(dentryId) && StringUtils.isEmpty(path)) throw new CSSDKException("dentryId与path不能同时为空");
        if (encrypt && StringUtils.isEmpty(encryptions)) throw new CSSDKException(String.format("加密时，加密算法列表不能为空,dentryId=%s,path=%s", dentryId, path));
        if (url_expire_at <= 0 || url_expire_at < System.currentTimeMillis()) throw new CSSDKException(String.format("url过期时间不能小于当前时间,dentryId=%s,path=%s", dentryId, path));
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

    public long getUrl_expire_at() {
        return url_expire_at;
    }

    public void setUrl_expire_at(long url_expire_at) {
        this.url_expire_at = url_expire_at;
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
}
