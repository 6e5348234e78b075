/*
 * Maps a session JSON object through fastjson. Only service_id and expire_at are renamed by
 * @JSONField; the other keys must match the field names. Values are stored as read, with no
 * checks.
 */
package com.nd.sdp.cs.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A session as the sessions API returns it.
 */
public class SessionBean {

    private String session;
    private String path;
    @JSONField(name = "service_id")
    private String serviceId;
    /**
     * Boxed Long, so a response without a uid leaves it null rather than 0.
     */
    private Long uid;
    private String role;
    /**
     * expires and expireAt are kept side by side as sent; nothing here derives one from the other.
     */
    private Long expires;
    @JSONField(name = "expire_at")
    private Long expireAt;

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Long getExpires() {
        return expires;
    }

    public void setExpires(Long expires) {
        this.expires = expires;
    }

    public Long getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(Long expireAt) {
        this.expireAt = expireAt;
    }
}
