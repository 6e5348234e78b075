/*
 * Pairs a token returned in a response's Cs-Token header with the response body. getResponseToken
 * returns null when the response is null, when the header is blank, or when reading either one
 * throws. A ResponseToken therefore exists only when a token was present.
 */
package com.nd.sdp.cs.bean;

import com.nd.sdp.cs.common.cssdkhttpclient.HttpResponse;

import org.apache.commons.lang3.StringUtils;

public class ResponseToken {
    private String token;
    private String responseStr;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getResponseStr() {
        return responseStr;
    }

    public void setResponseStr(String responseStr) {
        this.responseStr = responseStr;
    }


    public static ResponseToken getResponseToken(HttpResponse httpResponse) {
        if (httpResponse == null) return null;
        try {
            String resCsToken = httpResponse.getHeader("Cs-Token");
            // Returns null when the header is null, empty or only whitespace.
            if (!StringUtils.isNotBlank(resCsToken)) return null;
            ResponseToken resToken = new ResponseToken();
            resToken.setToken(resCsToken);
            resToken.setResponseStr(httpResponse.getResponseContent());
            return resToken;
        } catch (Exception e) {
            return null;
        }
    }

}
