/*
 * Sends NdsRequest objects through a shared pooled HTTP client and tries a list of endpoints in
 * turn until one answers with the expected status. The constructor builds the pool, the client and
 * a daemon thread that prunes stale connections. Each public execute call turns the request into a
 * library request, then loops round the endpoint list from a chosen start index. Status failures
 * travel as InnerResponseException and network failures as other exceptions; both are gathered
 * into one NdsException when the call gives up.
 */
package com.nd.sdp.cs.nds.service;

import com.nd.sdp.cs.nds.NdsException;
import com.nd.sdp.cs.nds.config.ConnConfig;
import com.nd.sdp.cs.nds.model.NdsRequest;
import com.nd.sdp.cs.nds.model.NdsResponse;
import com.nd.sdp.cs.nds.tools.Util;
import com.nd.sdp.trace.http.HttpClientTracer;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.CodingErrorAction;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.MessageConstraints;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.apache.http.util.EntityUtils;

public class NdsHttpClient {
  private PoolingHttpClientConnectionManager connectionPooling;
  private CloseableHttpClient httpClient;
  private final RequestConfig requestConfig;
  private final ArrayList<String> endPoints;



  /**
   * The weak reference keeps this thread from holding the client alive, and the loop ends once get
   * returns null.
   */
  public static class IdleConnectionMonitorThread extends Thread {

    private final HttpClientConnectionManager connMgr;
    private final WeakReference<HttpClient> httpClientWeakReference;

    public IdleConnectionMonitorThread(HttpClientConnectionManager connMgr, HttpClient httpClient) {
      super();
      this.connMgr = connMgr;
      this.httpClientWeakReference = new WeakReference<>(httpClient);
    }

    @Override
    public void run() {
      // Every 5 seconds it drops expired connections and those idle for more than 30 seconds; an
      // interrupt only shortens one sleep.
      while (httpClientWeakReference.get() != null) {
        connMgr.closeExpiredConnections();
        connMgr.closeIdleConnections(30, TimeUnit.SECONDS);
        try {
          Thread.sleep(5000);
        } catch (InterruptedException ignore) {
        }
      }
    }

  }

  /**
   * poolSize caps both the total and each route, so a single endpoint may use the whole pool.
   */
  private void createHttpPool(int poolSize) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
    // a null trust store selects the JVM's default trusted certificates
    SSLContext sslContext = SSLContexts.custom().useTLS().loadTrustMaterial((KeyStore) null)
        .build();
    // Allows TLS 1.0 to 1.2 and checks host names against the certificate.
    LayeredConnectionSocketFactory sslSF = new SSLConnectionSocketFactory(
        sslContext,
        new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" },
        null,
        SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);


    // Maps URL schemes to socket factories; an endpoint with any other scheme has no factory to
    // connect with.
    Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
        .register("http", PlainConnectionSocketFactory.INSTANCE)
        .register("https", sslSF)
        .build();

    connectionPooling = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
    HttpClientBuilder httpClientBuilder = HttpClients.custom();
    // Configured before build so its settings reach the built client.
    HttpClientTracer.configHttpClientBuilder(httpClientBuilder, "s3");
    httpClient = httpClientBuilder.setConnectionManager(connectionPooling).build();

    // These pool defaults are set after the client is built; the client holds this same manager
    // object, so they still apply.
    SocketConfig socketConfig = SocketConfig.custom().setTcpNoDelay(true).build();
    connectionPooling.setDefaultSocketConfig(socketConfig);

    // Limits each response to 200 header lines of at most 2000 characters.
    MessageConstraints messageConstraints = MessageConstraints.custom()
        .setMaxHeaderCount(200)
        .setMaxLineLength(2000)
        .build();
    // Decodes header text as UTF-8 and drops input that is malformed or unmappable.
    ConnectionConfig connectionConfig = ConnectionConfig.custom()
        .setMalformedInputAction(CodingErrorAction.IGNORE)
        .setUnmappableInputAction(CodingErrorAction.IGNORE)
        .setCharset(Consts.UTF_8)
        .setMessageConstraints(messageConstraints)
        .build();
    connectionPooling.setDefaultConnectionConfig(connectionConfig);
    connectionPooling.setMaxTotal(poolSize);
    connectionPooling.setDefaultMaxPerRoute(poolSize);

    // A daemon thread, so it does not keep the JVM alive.
    IdleConnectionMonitorThread monitor = new IdleConnectionMonitorThread(connectionPooling, httpClient);
    monitor.setDaemon(true);
    monitor.start();
  }

  /**
   * endPoints must be non-empty, because the retry loop indexes it and takes indexes modulo its
   * size.
   */
  public NdsHttpClient(ArrayList<String> endPoints, int poolSize) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
    this.endPoints = endPoints;
    createHttpPool(poolSize);
    requestConfig = RequestConfig.custom().setSocketTimeout(ConnConfig.socketTimeout)
        .setConnectTimeout(ConnConfig.connectionTimeout)
        .build();
  }

  /**
   * Only PUT and POST carry the request's entity; every request gets the shared timeouts and its
   * headers, each name set once.
   */
  private HttpRequestBase createHttpRequest(NdsRequest r) {
      HttpRequestBase requestBase = null;
      if (r.getMethod() == HttpMethod.METHOD_GET) {
          requestBase = new HttpGet();
      } else if (r.getMethod() == HttpMethod.METHOD_PUT) {
          requestBase = new HttpPut();
          ((HttpPut) requestBase).setEntity(r.getHttpEntity());
      } else if (r.getMethod() == HttpMethod.METHOD_HEAD) {
          requestBase = new HttpHead();
      } else if (r.getMethod() == HttpMethod.METHOD_DELETE) {
          requestBase = new HttpDelete();
      } else if (r.getMethod() == HttpMethod.METHOD_POST) {
          requestBase = new HttpPost();
          ((HttpPost) requestBase).setEntity(r.getHttpEntity());
      }
      assert requestBase != null;
      requestBase.setConfig(requestConfig);
      Set<Map.Entry<String, String>> h_sets = r.getHeaders().entrySet();
      for (Map.Entry<String, String> h : h_sets) {
          requestBase.setHeader(h.getKey(), h.getValue());
      }
      return requestBase;
  }

  /**
   * Returns the response only on the exact expected status. On any other status the body is read
   * into the exception text. On any failure the response is closed before rethrowing, so its
   * connection returns to the pool.
   */
  private NdsResponse execute(HttpRequestBase httpRequestBase, int expectHttpCode) throws Exception {
      CloseableHttpResponse response = null;
      try {
          response = httpClient.execute(httpRequestBase);
          StatusLine statusLine = response.getStatusLine();
          if (statusLine.getStatusCode() != expectHttpCode) {
              HttpEntity entity = response.getEntity();
              throw new InnerResponseException(statusLine.getStatusCode(), statusLine.toString(),  entity != null ?
                  EntityUtils.toString(entity) : "" );
          }
          NdsResponse rs = new NdsResponse();
          rs.setResponse(response);
          rs.setRequest(httpRequestBase);
          return rs;
      } catch (Exception e) {
          if (null != response)
              try {
                  response.close();
              } catch (Exception ignored) {
              }
          throw e;
      }
  }

  /**
   * With needStream false, the body is drained and the connection released before returning, so
   * only the status and headers stay usable.
   */
  public NdsResponse execute(NdsRequest request, int expectHttpCode, boolean needStream) throws NdsException {
    NdsResponse rs = null;
    ArrayList<String> fails = new ArrayList<>();
    HttpRequestBase requestBase = createHttpRequest(request);
    // Start index; e.g. with three endpoints mark may be 1, and the order tried is then 1, 2, 0.
    int mark = (endPoints.size() > 1) ? (Util.getRandomNum(0, endPoints.size() - 1)) : 0;
    int idx = mark;
    boolean innerExcept = false;
    while (true) {
      try {
          // The same request object is reused for every attempt; only its URI changes for each
          // endpoint.
          requestBase.setURI(URI.create(endPoints.get(idx) + request.getUri()));
          rs = execute(requestBase, expectHttpCode);
          break;
      } catch (InnerResponseException e) {
        fails.add("host: " + endPoints.get(idx) + " ,msg(s3): " + e.getMessage());
        // only 408 and 500 are retried on the next endpoint
        if (e.getHttpCode() != 408 && e.getHttpCode() != 500) {
          innerExcept = true;
          break;
        }
      } catch (Exception e) {
        // Network errors record the exception class and always move on to the next endpoint.
        fails.add("host: " + endPoints.get(idx) + " ,msg(net): " +
            e.getClass().getName() + " , " +
            e.getMessage());
      }
      // Advances round the list; reaching mark again means every endpoint has been tried once.
      idx++;
      idx %= endPoints.size();
      if (mark == idx)
        break;
      // Checked only before a further attempt. A stream body is reset here so it can be sent
      // again, and one that cannot be reset ends the loop.
      if (!request.isRepeatable()) {
        fails.add("InputStream can't support repeat, give up retry!!!");
        innerExcept = true;
        break;
      }
    }
    // fails holds one entry per endpoint tried, so equal sizes mean no attempt succeeded.
    if (fails.size() == endPoints.size() || innerExcept) {
      throw new NdsException(request.getUri(), fails);
    } else {
      if (!needStream && null != rs) {
        try {
          // read to the end first: closing an unread body aborts the request, and a server may
          // answer before its work is done (S3 completes a multipart upload while it streams)
          EntityUtils.consume(rs.getResponse().getEntity());
          rs.close();
        } catch (Exception ignored) {
        }
      }
      return rs;
    }
  }

  /**
   * Counts slots not currently leased, e.g. a max of 50 with 12 leased gives 38; it returns 0 when
   * there is no pool.
   */
  public int getPoolAvailableSize() {
    if (connectionPooling != null) {
      PoolStats poolStats = connectionPooling.getTotalStats();
      return poolStats.getMax() - poolStats.getLeased();
    }
    return 0;
  }
}
