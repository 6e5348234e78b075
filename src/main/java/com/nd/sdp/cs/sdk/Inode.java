/*
 * Holds the content fields behind a dentry: MD5, size, MIME type and a free-form meta map.
 * CSClient.uploadSync sets md5 on a new Dentry's inode before it uploads.
 */
package com.nd.sdp.cs.sdk;

import java.util.Map;

/**
 * The stored content behind a dentry.
 */
public class Inode {

    private String md5;
    /**
     * Boxed Long, so an unknown size stays null rather than 0.
     */
    private Long size;
    private String mime;
    /**
     * Stored by reference as given; values may be of any type.
     */
    private Map<String, Object> meta;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, Object> meta) {
        this.meta = meta;
    }
}
