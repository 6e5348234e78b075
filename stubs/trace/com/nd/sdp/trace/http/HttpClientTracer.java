/*
 * Stand-in for the maker's tracing library, which no package registry serves. It has only the one
 * member the SDK calls and leaves the HTTP client builder as it is: no tracing is done.
 */
package com.nd.sdp.trace.http;

import org.apache.http.impl.client.HttpClientBuilder;

public class HttpClientTracer {

    public static void configHttpClientBuilder(HttpClientBuilder builder, String component) {
    }
}
