package com.nd.sdp.cs.nds.service;

import com.amazonaws.SignableRequest;
import com.amazonaws.auth.AWS4Signer;

/**
 * A V4 signer for S3 that leaves the payload out of the signature ("UNSIGNED-PAYLOAD"), because the
 * body is attached to the request after signing. Paths are encoded once, as S3 expects.
 */
public class AWS4UnsignedPayloadSignerEx extends AWS4Signer {

    private static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";

    public AWS4UnsignedPayloadSignerEx() {
        super(false);
    }

    @Override
    protected String calculateContentHash(SignableRequest<?> request) {
        request.addHeader("x-amz-content-sha256", UNSIGNED_PAYLOAD);
        return UNSIGNED_PAYLOAD;
    }
}
