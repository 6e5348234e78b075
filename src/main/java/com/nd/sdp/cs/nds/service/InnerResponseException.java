/*
 * Carries an unexpected HTTP status and the response body from one attempt, so the retry loop can
 * decide by status code.
 */
package com.nd.sdp.cs.nds.service;

class InnerResponseException extends Exception {
    private int httpCode;
    private String statusLine;
    private String body;

    public InnerResponseException(int httpCode, String statusLine, String body) {
        this.httpCode = httpCode;
        this.statusLine = statusLine;
        this.body = body;
    }

    public int getHttpCode() {
        return httpCode;
    }

    @Override
    public String getMessage() {
        return statusLine + "\n" + body;
    }

}
