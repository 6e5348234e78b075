package com.nd.sdp.cs.bean.host;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Collections;
import java.util.List;

/**
 * The hosts of a service, as /hosts returns them in "data", with how long they may be cached.
 */
public class HostBean {

    /** Seconds the hosts may be cached. */
    private long expires;
    /** When the cached hosts lapse, in epoch ms; set by the SDK. */
    private long expiresAt;
    private Hosts hosts;
    @JSONField(name = "ssl_hosts")
    private Hosts sslHosts;

    public HostBean() {
    }

    /**
     * Hosts built from the settings: every list holds host, the protection lists hold ndcesHost.
     */
    public HostBean(String host, String ndcesHost) {
        this.hosts = new Hosts();
        List<String> one = Collections.singletonList(host);
        hosts.setApi(one);
        hosts.setUpload(one);
        Download download = new Download();
        download.setPublicHost(one);
        download.setPrivateHost(one);
        hosts.setDownload(download);
        hosts.setProtectionDownload(Collections.singletonList(ndcesHost));
        hosts.setProtectionAPI(Collections.singletonList(ndcesHost));
        this.sslHosts = hosts;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public Hosts getHosts() {
        return hosts;
    }

    public void setHosts(Hosts hosts) {
        this.hosts = hosts;
    }

    public Hosts getSslHosts() {
        return sslHosts;
    }

    public void setSslHosts(Hosts sslHosts) {
        this.sslHosts = sslHosts;
    }
}
