/*
 * Pairs a protection-service token with its expiry; it is what
 * IGetProtectionToken.getProtectionToken returns, and both fields stay null until set.
 */
package com.nd.sdp.cs.bean;

/**
 * A protection-service token and its expiry.
 */
public class NewTokenInfo {

    private String token;
    private Long expireAt;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(Long expireAt) {
        this.expireAt = expireAt;
    }
}
