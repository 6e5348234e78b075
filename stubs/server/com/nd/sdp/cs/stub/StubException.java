/*
 * Stand-in for the content server (see ContentServerStub): a refused call, answered with its
 * status and the JSON error body that the SDK's ErrorResponse reads.
 */
package com.nd.sdp.cs.stub;

class StubException extends RuntimeException {
    final int status;
    final String code;

    StubException(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }
}
