/*
 * Lets the caller supply protection-service tokens. getProtectionToken receives the request's URI,
 * method and target, and returns the token with its expiry.
 */
package com.nd.sdp.cs.inter;

import com.nd.sdp.cs.bean.NewTokenInfo;
import com.nd.sdp.cs.exception.CSSDKException;

/**
 * 定义获取保护服务 token 的接口
 */
public interface IGetProtectionToken {

    /**
     * The protection service's calls that take such a token.
     */
    enum NewTokenType {
        /**
         * Each constant pairs an endpoint path with its HTTP method; both are POSTs, one for a
         * batch of temporary URLs and one for a single URL.
         */
        BATCH_TEMP_URL("/v0.1/urls/batch", "POST"),
        GET_TEMP_URL("/v0.1/urls", "POST");

        private final String uri;
        private final String method;

        NewTokenType(String uri, String method) {
            this.uri = uri;
            this.method = method;
        }

        public String getUri() {
            return uri;
        }

        public String getMethod() {
            return method;
        }
    }

    /**
     * Failures are reported through the checked CSSDKException; the scope comes in as a string.
     */
    NewTokenInfo getProtectionToken(String uri, String method, String path, String dentryId, String scope)
            throws CSSDKException;
}
