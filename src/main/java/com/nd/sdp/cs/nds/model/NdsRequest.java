/*
 * Collects the parts of one HTTP call: a method code, headers, an optional body entity, and the
 * bucket, object and query pieces that generateUri joins into a path. generateUri must run before
 * getUri is read, since uri is set only there. isRepeatable tells a retrying caller whether the
 * body can be sent again, and it resets a markable stream while checking.
 */
package com.nd.sdp.cs.nds.model;

import com.amazonaws.util.SdkHttpUtils;
import com.nd.sdp.cs.nds.NdsException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;

public class NdsRequest {
  /**
   * Index into HttpMethod.METHOD, e.g. METHOD_PUT is 1.
   */
  private int method;
  private HttpEntity httpEntity;
  private InputStream body;
  private Map<String, String> headers = new HashMap<>();
  private String bucket;
  private String object;
  private String args;
  private String uri;

  public int getMethod() {
    return method;
  }

  public void setMethod(int method) {
    this.method = method;
  }


  /**
   * Keeps the stream as well so isRepeatable can reset it; the entity reports streamLength as its
   * length.
   */
  public void setBody(InputStream body, long streamLength) {
    this.body = body;
    this.httpEntity = new InputStreamEntity(body, streamLength);
  }

  public void setBody(File file) {
    this.httpEntity = new FileEntity(file);
  }

  public HttpEntity getHttpEntity() {
    return httpEntity;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setHeader(String k, String v) {
    headers.put(k, v);
  }

  public void setBucket(String bucket) {
    this.bucket = bucket;
  }

  public void setObject(String object) {
    this.object = object;
  }

  public void setArgs(String args) {
    this.args = args;
  }

  /**
   * Example: bucket "b", object "a b" and args "?acl" give "/b/a%20b?acl"; args must carry their
   * own "?".
   */
  public void generateUri() throws NdsException {
    uri = "/";
    if (null != bucket)
      uri += bucket;
    if (null != object) {
      try {
        uri += "/" + SdkHttpUtils.urlEncode(object, true);
      } catch (Exception e) {
        throw new NdsException(uri + "/" + object, "can't encode: " + object);
      }
    }
    if (null != args)
      uri += args;
  }

  public String getUri() {
    return uri;
  }

  public boolean isRepeatable() {
    if (null != httpEntity && !httpEntity.isRepeatable()) {
      if (null != body && body.markSupported()) {
        try {
          body.reset();
          return true;
        } catch (IOException e) {
          return false;
        }
      } else
        return false;
    }
    return true;
  }
}
