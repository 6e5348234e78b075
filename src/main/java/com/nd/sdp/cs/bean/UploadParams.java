/*
 * Maps a direct-upload parameter JSON through fastjson, with each field bound to its snake_case
 * key by @JSONField. getMapValue repacks six of the eight fields under those same key names for
 * the storage client. uploadHost and chunkSize are left out of that map and are read through their
 * getters.
 */
package com.nd.sdp.cs.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a direct upload to object storage, as the CS server gives them: where the
 * object goes and the signed headers of the one request they are for.
 */
public class UploadParams {

    /**
     * Not in getMapValue, so anything that reads only the map never sees the host.
     */
    @JSONField(name = "upload_host")
    private String uploadHost;
    @JSONField(name = "upload_bucket")
    private String uploadBucket;
    @JSONField(name = "object_name")
    private String objectName;
    /**
     * Primitive int, so a missing chunk_size reads as 0; it is also left out of getMapValue.
     */
    @JSONField(name = "chunk_size")
    private int chunkSize;
    /**
     * Kept as the string the server sent; it is not parsed into a date here.
     */
    @JSONField(name = "upload_date")
    private String uploadDate;
    @JSONField(name = "upload_token")
    private String uploadToken;
    /**
     * The signed headers for the single request these parameters are for; null when the key is
     * absent.
     */
    @JSONField(name = "upload_headers")
    private Map<String, String> uploadHeaders;
    @JSONField(name = "upload_url")
    private String uploadUrl;

    /**
     * The values by the keys that the storage client reads.
     */
    public Map<String, Object> getMapValue() {
        // A new HashMap is built on each call, so adding or removing keys does not touch this
        // bean. Null fields go in as null values, which HashMap accepts.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("upload_bucket", uploadBucket);
        map.put("object_name", objectName);
        map.put("upload_date", uploadDate);
        map.put("upload_token", uploadToken);
        // The header map goes in by reference, not as a copy, so changes to it through the
        // returned map also change this bean's uploadHeaders.
        map.put("upload_headers", uploadHeaders);
        map.put("upload_url", uploadUrl);
        return map;
    }

    public String getUploadHost() {
        return uploadHost;
    }

    public void setUploadHost(String uploadHost) {
        this.uploadHost = uploadHost;
    }

    public String getUploadBucket() {
        return uploadBucket;
    }

    public void setUploadBucket(String uploadBucket) {
        this.uploadBucket = uploadBucket;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public String getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(String uploadDate) {
        this.uploadDate = uploadDate;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    public Map<String, String> getUploadHeaders() {
        return uploadHeaders;
    }

    public void setUploadHeaders(Map<String, String> uploadHeaders) {
        this.uploadHeaders = uploadHeaders;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }
}
