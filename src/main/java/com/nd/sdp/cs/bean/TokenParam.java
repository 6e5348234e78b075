/*
 * Token data as returned for a newToken request: date, token, Base64 policy, expiry and the string
 * that was signed. toTokenInfo copies all of these except stringToSign into a TokenInfo, keeping
 * each value as a string.
 */
package com.nd.sdp.cs.bean;

/**
 * newToken 返回的token
 *
 */
public class TokenParam {
    private String dateTime;
    private String token;
    private String policy;
    private String expireAt;
    private String stringToSign;

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(String expireAt) {
        this.expireAt = expireAt;
    }

    public String getStringToSign() {
        return stringToSign;
    }

    public void setStringToSign(String stringToSign) {
        this.stringToSign = stringToSign;
    }

    /**
     * stringToSign is not copied. expireAt is set only when non-null, so otherwise TokenInfo keeps
     * whatever expiry it starts with.
     */
    public TokenInfo toTokenInfo(){
        TokenInfo tokenInfo = new TokenInfo();
        tokenInfo.setDateTime(dateTime);
        if(expireAt!=null)
            tokenInfo.setExpireAt(expireAt + "");
        tokenInfo.setPolicy(policy);
        tokenInfo.setToken(token);
        return tokenInfo;
    }

    /**
     * Lists every field, token included, in declaration order.
     */
    @Override
    public String toString() {
        return "TokenParam{" +
                "dateTime='" + dateTime + '\'' +
                ", token='" + token + '\'' +
                ", policy='" + policy + '\'' +
                ", expireAt='" + expireAt + '\'' +
                ", stringToSign='" + stringToSign + '\'' +
                '}';
    }
}
