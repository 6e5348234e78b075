/*
 * Maps a service's direct strategy JSON through fastjson. The two switches are primitive ints, so
 * a missing key reads as 0, not 1.
 */
package com.nd.sdp.cs.bean.serviceStrategy;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A service's direct (third-party storage) strategy: 1 turns upload or download on.
 */
public class Direct {

    @JSONField(name = "upload_direct")
    private int uploadDirect;
    @JSONField(name = "download_direct")
    private int downloadDirect;
    /**
     * Primitive long, so it is 0 when the key is absent; nothing here turns it into a deadline.
     */
    private long expires;

    public int getUploadDirect() {
        return uploadDirect;
    }

    public void setUploadDirect(int uploadDirect) {
        this.uploadDirect = uploadDirect;
    }

    public int getDownloadDirect() {
        return downloadDirect;
    }

    public void setDownloadDirect(int downloadDirect) {
        this.downloadDirect = downloadDirect;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }
}
