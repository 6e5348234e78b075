/*
 * Collects the details of one request as it runs. The URL, method, headers and body go into a
 * nested Request made with the record. The response's parts go into a Response that is created
 * only when the first response setter runs. Status takes one of two constants through
 * setStatusSuccess or setStatusFail. The error is kept as class name plus message.
 */
package com.nd.sdp.cs.log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * The record of one request, sent as JSON by ErrorSend when the request fails.
 */
public class LogInfo {

    /**
     * The only values the status setters write; status stays null until one of them runs.
     */
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAIL = "fail";

    private String requestId;
    private String serviceName;
    private String session;
    /**
     * Created eagerly, so getRequest never returns null.
     */
    private Request request = new Request();
    /**
     * Null until a response setter runs, so getResponse returns null for a request that got no
     * response.
     */
    private Response response;
    private int retryTimes;
    private long elapseTtime;
    private String status;
    private String error;
    /**
     * failoverTimes is a boxed Long and stays null until set, unlike the primitive retryTimes,
     * which starts at 0.
     */
    private List<String> failoverHosts;
    private Long failoverTimes;

    /**
     * The request as it was sent; the body is the JSON text or the upload form's fields.
     */
    public static class Request {
        /**
         * Private, with getters only; they are written by LogInfo's setters, which nested-class
         * access allows.
         */
        private String url;
        private String method;
        private Map<String, String> header;
        private Object body;

        public String getUrl() {
            return url;
        }

        public String getMethod() {
            return method;
        }

        public Map<String, String> getHeader() {
            return header;
        }

        public Object getBody() {
            return body;
        }
    }

    /**
     * The response as it was received.
     */
    public static class Response {
        /**
         * Filled field by field through LogInfo's setters, so a record may hold a status code with
         * no body or headers.
         */
        private Map<String, String> header;
        private int statusCode;
        private String body;

        public Map<String, String> getHeader() {
            return header;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }
    }

    /**
     * Creates the Response lazily, so the three response setters share one object whatever order
     * they run in.
     */
    private Response response() {
        if (response == null) {
            response = new Response();
        }
        return response;
    }

    public void setRequestUrl(String url) {
        request.url = url;
    }

    public void setRequestMethod(String method) {
        request.method = method;
    }

    public void setRequestHeader(Header[] headers) {
        // Copies into a new map, so a repeated header name keeps only its last value: two
        // Set-Cookie headers leave one. A null array throws NullPointerException.
        Map<String, String> map = new HashMap<String, String>();
        for (Header header : headers) {
            map.put(header.getName(), header.getValue());
        }
        request.header = map;
    }

    public void setRequestBody(Object body) {
        request.body = body;
    }

    /**
     * The map is stored as given, not copied.
     */
    public void setResponseHeader(Map<String, String> header) {
        response().header = header;
    }

    public void setResponseStatusCode(int statusCode) {
        response().statusCode = statusCode;
    }

    public void setResponseBody(String body) {
        response().body = body;
    }

    public void setStatusSuccess() {
        status = STATUS_SUCCESS;
    }

    public void setStatusFail() {
        status = STATUS_FAIL;
    }

    public void setError(Exception e) {
        // Example: an IOException with message "reset" gives "java.io.IOException: reset"; a null
        // message gives the text "null".
        error = e.getClass().getName() + ": " + e.getMessage();
    }

    public Request getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public long getElapseTtime() {
        return elapseTtime;
    }

    public void setElapseTtime(long elapseTtime) {
        this.elapseTtime = elapseTtime;
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public List<String> getFailoverHosts() {
        return failoverHosts;
    }

    public void setFailoverHosts(List<String> failoverHosts) {
        this.failoverHosts = failoverHosts;
    }

    public Long getFailoverTimes() {
        return failoverTimes;
    }

    public void setFailoverTimes(Long failoverTimes) {
        this.failoverTimes = failoverTimes;
    }
}
