package com.nd.sdp.cs.bean;

/**
 * A signed token as a request carries it: the date or expiry it was signed with, the policy (URL-safe Base64) and the token.
 */
public class TokenInfo {

    private String dateTime;
    private String expireAt;
    private String policy;
    private String token;

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(String expireAt) {
        this.expireAt = expireAt;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
