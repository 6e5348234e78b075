/*
 * Pairs a bucket and key with metadata parsed from a response's headers, and keeps that response
 * open so the caller can stream the object's content. The constructor reads the headers at once,
 * while the content stays on the connection until close.
 */
package com.nd.sdp.cs.nds.model;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.CloseableHttpResponse;

public class S3Object {
  private String bucketName;
  private String key;
  private ObjectMetadata objectMetadata = new ObjectMetadata();
  private CloseableHttpResponse response;

  public String getBucketName() {
    return bucketName;
  }

  public String getKey() {
    return key;
  }

  /**
   * Reads from the held response, so it must be used before close.
   */
  public InputStream getObjectContent() throws IOException {
    return response.getEntity().getContent();
  }

  public ObjectMetadata getObjectMetadata() {
    return objectMetadata;
  }

  public S3Object(String bucketName, String key, NdsResponse ndsResponse) {
    this.bucketName = bucketName;
    this.key = key;
    objectMetadata.initByHeaders(ndsResponse.getHeaders());
    this.response = ndsResponse.getResponse();
  }

  //注意不使用时务需调用close方法以释放http连接
  public void close() {
    try {
      response.close();
    } catch (Exception ignore){
    }
  }

  @Override
  public String toString() {
    return "{bucket: " + bucketName + " , object: " + key + " ,metadata:" +
        objectMetadata.toString() + " }";
  }

}
