package com.nd.sdp.cs.common;

/**
 * URI helpers shared by the API calls.
 */
public class HttpClient {

    /**
     * Puts the API version in front of a URI: "/dentries" becomes "/v0.1/dentries".
     */
    public static String getUriPre(String uri) {
        return "/" + CsConfig.getVersion() + uri;
    }
}
