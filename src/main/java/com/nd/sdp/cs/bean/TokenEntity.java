/*
 * Request for a token: the token type name, which Policy.getPolicy resolves through TokenType, the
 * target path or dentry id, and an extra params string.
 */
package com.nd.sdp.cs.bean;

public class TokenEntity {
    private String tokenType;
    private String path;
    private String dentryId;
    private String params;

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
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

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

}
