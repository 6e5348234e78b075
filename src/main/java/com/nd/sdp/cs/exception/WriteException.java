package com.nd.sdp.cs.exception;

/**
 * A failure while a download is copied to its destination; the download is tried again.
 */
public class WriteException extends Exception {

    private static final long serialVersionUID = 1L;

    public WriteException(Exception cause) {
        super(cause);
    }
}
