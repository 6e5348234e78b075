package com.nd.sdp.cs.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A sign-in service token: the access token and its ISO 8601 expiry, with the expiry in epoch ms
 * once parsed.
 */
public class UcTokenBean {

    @JSONField(name = "access_token")
    private String accessToken;
    @JSONField(name = "expires_at")
    private String expiresAt;
    private long expiresAtL;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public long getExpiresAtL() {
        return expiresAtL;
    }

    public void setExpiresAtL(long expiresAtL) {
        this.expiresAtL = expiresAtL;
    }

    public boolean isExpire() {
        return System.currentTimeMillis() >= expiresAtL;
    }
}
