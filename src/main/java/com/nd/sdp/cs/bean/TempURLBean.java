/*
 * Maps one temporary-URL entry from JSON through fastjson. The @JSONField names bind the
 * snake_case keys; uri, path and encryptions match the field names as they are.
 */
package com.nd.sdp.cs.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One temporary protected URL; its uri is what Dentry.downloadByURI takes.
 */
public class TempURLBean {

    @JSONField(name = "service_name")
    private String serviceName;
    @JSONField(name = "dentry_id")
    private String dentryId;
    private String path;
    private String uri;
    /**
     * The field and its accessors keep the JSON key's own spelling (getUrl_expire_at); it is
     * boxed, so an absent key leaves null.
     */
    @JSONField(name = "url_expire_at")
    private Long url_expire_at;
    /**
     * Primitive boolean, so a missing encrypt key reads as false; encryptions is kept as a raw
     * string and is not parsed here.
     */
    private boolean encrypt;
    private String encryptions;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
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

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Long getUrl_expire_at() {
        return url_expire_at;
    }

    public void setUrl_expire_at(Long url_expire_at) {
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
