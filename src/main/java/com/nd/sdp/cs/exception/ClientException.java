package com.nd.sdp.cs.exception;

/**
 * A failure below the HTTP status, such as a refused connection; not a CSSDKException.
 */
public class ClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
