/*
 * Copies selected response headers into a map keyed by header name and exposes them through typed
 * getters. initByHeaders must run first, since the getters read only what it stored; before that
 * the map is empty and toString returns an empty string.
 */
package com.nd.sdp.cs.nds.model;

import com.nd.sdp.cs.nds.service.HttpHeader;

import java.util.HashMap;
import java.util.Map;

public class ObjectMetadata {
  private Map<String, Object> metadata = new HashMap<>();

  public ObjectMetadata initByHeaders(Map<String, String> headers) {
    String length = headers.get(HttpHeader.CONTENT_LENGTH);
    // A missing Content-Length is stored as 0L, so after this getContentLength has a Long to
    // unbox.
    if (null != length) {
      metadata.put(HttpHeader.CONTENT_LENGTH, Long.parseLong(length));
    } else {
      metadata.put(HttpHeader.CONTENT_LENGTH, 0L);
    }
    metadata.put(HttpHeader.CONTENT_TYPE, headers.get(HttpHeader.CONTENT_TYPE));
    String etag = headers.get(HttpHeader.ETAG);
    // Drops the first and last characters, e.g. a value wrapped in quotes, "abc", becomes abc.
    metadata.put(HttpHeader.ETAG, etag.substring(1, etag.length() - 1));
    metadata.put(HttpHeader.DATE, headers.get(HttpHeader.DATE));
    metadata.put(HttpHeader.LAST_MODIFIED, headers.get(HttpHeader.LAST_MODIFIED));
    return this;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }

  public long getContentLength() {
    return (Long) metadata.get(HttpHeader.CONTENT_LENGTH);
  }

  public String getContentType() {
    return (String) metadata.get(HttpHeader.CONTENT_TYPE);
  }

  public String getETag() {
    return (String) metadata.get(HttpHeader.ETAG);
  }

  public String getCreateDate() {
    return (String) metadata.get(HttpHeader.DATE);
  }

  public String getLastModified() {
    return (String) metadata.get(HttpHeader.LAST_MODIFIED);
  }

  /**
   * Builds a brace-wrapped summary line from the getters; the keys and values are not quoted, so
   * it is not strict JSON.
   */
  @Override
  public String toString() {
    if (metadata.isEmpty()) {
      return "";
    }
    String formatJson = "{";
    formatJson += "ContentLength: " + getContentLength();
    formatJson += " ,ContentType: " + getContentType();
    formatJson += " ,ETag: " + getETag();
    formatJson += " ,CreateDate: " + getCreateDate();
    formatJson += " ,LastModified: " + getLastModified();
    formatJson += " }";
    return formatJson;
  }
}
