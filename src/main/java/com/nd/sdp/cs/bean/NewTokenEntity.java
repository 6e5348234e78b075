/*
 * Holds the fields a protection-service token is signed over, as plain settable values with no
 * checks. Its fields mirror the arguments of IGetProtectionToken.getProtectionToken, with an
 * expiry added.
 */
package com.nd.sdp.cs.bean;

/**
 * What a protection-service token is signed over.
 */
public class NewTokenEntity {

    private String uri;
    private String method;
    private String path;
    private String dentryId;
    private String scope;
    /**
     * Boxed Long, so an expiry that was never set stays null rather than reading as 0.
     */
    private Long expireAt;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDentryId() {
        return dentryId;
    }

    public void setDentryId(String dentryId) {
        this.dentryId = dentryId;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Long getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(Long expireAt) {
        this.expireAt = expireAt;
    }
}
