/*
 * Holds the code and message from a CS error body. The code is kept as a string, and both fields
 * are null until set.
 */
package com.nd.sdp.cs.common.cssdkhttpclient;

/**
 * The JSON body of a CS error.
 */
public class ErrorResponse {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
