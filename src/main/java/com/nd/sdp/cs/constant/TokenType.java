package com.nd.sdp.cs.constant;

import com.nd.sdp.cs.bean.Policy;

/**
 * The requests a token can be signed for: the URI the request is sent to (a download's
 * {dentryId} or {path} filled in), its HTTP method and the policy type it needs.
 */
public enum TokenType {
    UPLOAD_NORMAL("/v0.1/upload", "POST", Policy.POLICY_TYPE.UPLOAD),
    UPLOAD_DIRECT("/v0.1/upload/actions/direct", "POST", Policy.POLICY_TYPE.UPLOAD),
    QUICK("/v0.1/dentries/actions/quick", "POST", Policy.POLICY_TYPE.UPLOAD),
    DOWNLOAD_ID("/v0.1/download/actions/direct?dentryId={dentryId}", "GET", Policy.POLICY_TYPE.DOWNLOAD),
    DOWNLOAD_PATH("/v0.1/download/actions/direct?path={path}", "GET", Policy.POLICY_TYPE.DOWNLOAD),
    DOWNLOAD_NORMAL_ID("/v0.1/download?dentryId={dentryId}", "GET", Policy.POLICY_TYPE.DOWNLOAD),
    DOWNLOAD_NORMAL_PATH("/v0.1/download?path={path}", "GET", Policy.POLICY_TYPE.DOWNLOAD),
    COPY("/v0.1/dentries/actions/copy/url", "POST", Policy.POLICY_TYPE.MANAGE),
    HEAD_DOWNLOAD("/v0.1/download", "HEAD", Policy.POLICY_TYPE.DOWNLOAD);

    private final String uri;
    private final String method;
    private final String policyType;

    TokenType(String uri, String method, String policyType) {
        this.uri = uri;
        this.method = method;
        this.policyType = policyType;
    }

    /**
     * The type of that name, or null when there is none.
     */
    public static TokenType getTokenType(String name) {
        for (TokenType tokenType : values()) {
            if (tokenType.name().equals(name)) {
                return tokenType;
            }
        }
        return null;
    }

    public String getUri() {
        return uri;
    }

    public String getMethod() {
        return method;
    }

    public String getPolicyType() {
        return policyType;
    }

    public boolean isDownloadType() {
        return Policy.POLICY_TYPE.DOWNLOAD.equals(policyType);
    }
}
