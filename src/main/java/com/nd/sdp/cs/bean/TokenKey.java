/*
 * Holds one service's key pair. CsConfig.addTokenKey builds it with the three-argument constructor
 * and stores it under the service name.
 */
package com.nd.sdp.cs.bean;

/**
 * A service's access key and secret key, which sign its tokens.
 */
public class TokenKey {

    private String serviceName;
    private String accessKey;
    private String secretKey;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public TokenKey() {
    }

    public TokenKey(String serviceName, String accessKey, String secretKey) {
        this.serviceName = serviceName;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
