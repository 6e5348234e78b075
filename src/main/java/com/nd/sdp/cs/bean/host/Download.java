/*
 * Maps the download section of a service's host JSON through fastjson, with public_host and
 * private_host bound to two lists of host names.
 */
package com.nd.sdp.cs.bean.host;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * The download hosts of a service, public and private.
 */
public class Download {

    /**
     * Both lists are stored by reference and are null when their key is missing. HostBean's
     * two-argument constructor sets both to the same single-element list.
     */
    @JSONField(name = "public_host")
    private List<String> publicHost;
    @JSONField(name = "private_host")
    private List<String> privateHost;

    public List<String> getPublicHost() {
        return publicHost;
    }

    public void setPublicHost(List<String> publicHost) {
        this.publicHost = publicHost;
    }

    public List<String> getPrivateHost() {
        return privateHost;
    }

    public void setPrivateHost(List<String> privateHost) {
        this.privateHost = privateHost;
    }
}
