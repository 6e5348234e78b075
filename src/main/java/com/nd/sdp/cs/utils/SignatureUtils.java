package com.nd.sdp.cs.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs CS tokens: an HMAC-SHA256 of the request's fields, keyed by the service's secret key. A
 * token is "accessKey:signature", the signature in URL-safe Base64, so it can go into a query
 * string as it is and a server can find the key by the access key.
 */
public class SignatureUtils {

    public static class SignRet {
        private final String token;
        private final String stringToSign;

        SignRet(String token, String stringToSign) {
            this.token = token;
            this.stringToSign = stringToSign;
        }

        public String getToken() {
            return token;
        }

        public String getStringToSign() {
            return stringToSign;
        }
    }

    /**
     * dateOrExpireAt is the request date, or a download policy's expiry; uri holds the query that
     * is signed.
     */
    public static SignRet sign(String serviceName, String accessKey, String secretKey, String dateOrExpireAt,
                               String uri, String method, String policyJson) throws Exception {
        String stringToSign = join(method, uri, serviceName, dateOrExpireAt, policyJson);
        return new SignRet(accessKey + ":" + hmac(secretKey, stringToSign), stringToSign);
    }

    /**
     * The token of the protection service's calls (temporary URLs).
     */
    public static String newSign(String accessKey, String secretKey, String uri, String method, String path,
                                 String dentryId, Integer scope, long expireAt) throws Exception {
        String stringToSign = join(method, uri, path, dentryId, scope == null ? null : scope.toString(),
                String.valueOf(expireAt));
        return accessKey + ":" + hmac(secretKey, stringToSign);
    }

    private static String join(String... values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : "\n").append(values[i] == null ? "" : values[i]);
        }
        return sb.toString();
    }

    private static String hmac(String secretKey, String stringToSign) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64Utils.encodeUrlSafe(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
    }
}
