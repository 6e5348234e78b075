/*
 * Groups a service's host lists by purpose, bound from JSON by fastjson, with protection_download
 * and protection_api renamed. HostBean holds two of these, plain and SSL. Its two-argument
 * constructor fills every list with one host and uses the same Hosts object for both.
 */
package com.nd.sdp.cs.bean.host;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * The host lists of a service.
 */
public class Hosts {

    /**
     * Each list is stored as given, not copied, and is null when its key is absent from the JSON.
     */
    private List<String> api;
    private List<String> upload;
    /**
     * Unlike the others, download is a nested object that splits its hosts into public and private
     * lists.
     */
    private Download download;
    @JSONField(name = "protection_download")
    private List<String> protectionDownload;
    @JSONField(name = "protection_api")
    private List<String> protectionAPI;

    public List<String> getApi() {
        return api;
    }

    public void setApi(List<String> api) {
        this.api = api;
    }

    public List<String> getUpload() {
        return upload;
    }

    public void setUpload(List<String> upload) {
        this.upload = upload;
    }

    public Download getDownload() {
        return download;
    }

    public void setDownload(Download download) {
        this.download = download;
    }

    public List<String> getProtectionDownload() {
        return protectionDownload;
    }

    public void setProtectionDownload(List<String> protectionDownload) {
        this.protectionDownload = protectionDownload;
    }

    public List<String> getProtectionAPI() {
        return protectionAPI;
    }

    public void setProtectionAPI(List<String> protectionAPI) {
        this.protectionAPI = protectionAPI;
    }
}
