package com.nd.sdp.cs.constant;

import java.util.Arrays;
import java.util.List;

/**
 * Fixed values of the SDK.
 */
public class ConfigConstant {

    /** Files from this size on are uploaded in chunks. */
    public static final long chunkMax = 5L * 1024 * 1024;

    /** The size of one upload chunk. */
    public static final long chunkSize = 5L * 1024 * 1024;

    /** Query names left out when a download URL's token is signed (CsUrlUtils). */
    public static final List<String> USELESS_QUERY = Arrays.asList("requestId", "javaSdkVersion", "attachment",
            "name", "date", "expireAt", "token", "policy");
}
