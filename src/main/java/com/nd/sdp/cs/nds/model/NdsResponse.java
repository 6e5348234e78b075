/*
 * Wraps a received response together with the request that produced it, so callers can read the
 * body stream and headers and later release both. close must be called once the body is no longer
 * needed, to hand the pooled connection back.
 */
package com.nd.sdp.cs.nds.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class NdsResponse {
  private HttpRequestBase request;
  private CloseableHttpResponse response;

  public void setRequest(HttpRequestBase request) { this.request = request; }

  public CloseableHttpResponse getResponse() {
    return response;
  }

  public void setResponse(CloseableHttpResponse response) {
    this.response = response;
  }

  public InputStream getStreamBody() throws IOException {
    return response.getEntity().getContent();

  }

  /**
   * Headers with the same name collapse into one entry, and the last one read wins.
   */
  public Map<String, String> getHeaders() {
    Map<String, String> allHeader = new HashMap<String, String>();
    Header[] headers = response.getAllHeaders();
    for (Header header : headers) {
      allHeader.put(header.getName(), header.getValue());
    }
    return allHeader;
  }

  public void close() {
    request.releaseConnection();
    try {
      response.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
