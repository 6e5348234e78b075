/*
 * Wraps a pooled Apache HttpClient as a process-wide singleton. It turns the SDK's HttpRequest
 * objects into Apache requests, sends them and retries failures. The public execute builds the
 * request with createHttpRequest, sets its URI and User-Agent, and fills the request's log info.
 * It then loops over attempts, calling the private execute, which sets Host, sends the request and
 * wraps the live response. A status outside the expected list becomes a CSSDKException; statuses
 * above 500 and transport errors are retried up to CsConfig.getHttpTryTimes() attempts. The pool,
 * the client and the request config are built once in the constructor and shared by all calls.
 */
package com.nd.sdp.cs.common.cssdkhttpclient;

import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.exception.ClientException;
import com.nd.sdp.cs.log.ErrorSend;
import com.nd.sdp.cs.utils.VersionInfoUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.CodingErrorAction;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.MessageConstraints;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于连接池的 http 客户端
 * 
 */
public class CsHttpClient {
    public static final Logger logger = LoggerFactory.getLogger(CsHttpClient.class);
    
    /**
     * Created lazily by getHttpClient; volatile so other threads see the published instance fully
     * built.
     */
    private static volatile CsHttpClient csHttpClient = null;
    /**
     * Kept so getPoolAvailableSize can read lease counts; the same manager is wired into
     * httpClient.
     */
    private PoolingHttpClientConnectionManager connectionPooling;
    private CloseableHttpClient httpClient;
    /**
     * Shared by every request built in createHttpRequest and fixed at construction, so later
     * changes to the CsConfig timeouts do not reach an existing client.
     */
    private final RequestConfig  requestConfig;
    
    /**
     * Synchronized on the class, so only one instance is built. The pool size comes from
     * CsConfig.getClientLinks() on the first call only, and each TLS setup exception is wrapped in
     * CSSDKException.
     */
    public static synchronized CsHttpClient getHttpClient() throws CSSDKException {
        if (csHttpClient == null) {
            try {
                csHttpClient = new CsHttpClient(CsConfig.getClientLinks());
            } catch (KeyManagementException e) {
                throw new CSSDKException(e);
            } catch (KeyStoreException e) {
                throw new CSSDKException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new CSSDKException(e);
            }
        }
        return csHttpClient;
    }
    
    public CsHttpClient(int poolSize) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException{
         createHttpPool(poolSize);
        // Redirects are disabled, so 3xx responses come back to execute and are judged against the
        // expected codes like any other status.
        this.requestConfig = RequestConfig.custom().setRedirectsEnabled(false).setSocketTimeout(CsConfig.getSocketTimeout()).setConnectTimeout(CsConfig.getConnectTimeout()).build();
    }
    
    
    /**
     * Builds TLS and plain socket factories, then a pooling manager over them, then the client
     * that uses that manager.
     */
    private void createHttpPool(int poolSize)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException{
        
        //使用系统默认的证书校验
        SSLContext sslContext = SSLContexts
                .custom()
                .useTLS()
                .build();
        //sslSF继承LayeredConnectionSocketFactory, 用于https
        LayeredConnectionSocketFactory sslSF = null;    
        // Null cipher suites leave the platform defaults. Only TLS 1.0 to 1.2 are offered, and the
        // browser-compatible verifier checks the host name against the certificate.
        sslSF = new SSLConnectionSocketFactory(sslContext,
                        new String[] { "TLSv1", "TLSv1.1", "TLSv1.2"},null, 
                        SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            
        // Maps each URI scheme to its factory; a URI with any other scheme has no factory and
        // fails when connecting.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.INSTANCE)  
                .register("https", sslSF)  
                .build();
        
        this.connectionPooling = new PoolingHttpClientConnectionManager(socketFactoryRegistry);

        HttpClientBuilder httpClientBuilder = HttpClients.custom();
        // The client holds the manager itself, so the defaults set on connectionPooling below
        // still apply to connections it opens later.
        this.httpClient = httpClientBuilder.setConnectionManager(connectionPooling).build();
        
        //设置 socket 与连接属性
        SocketConfig socketConfig = SocketConfig.custom().setTcpNoDelay(true).build();
        connectionPooling.setDefaultSocketConfig(socketConfig);
        
        // Responses with more than 200 headers or a header line longer than 2000 characters fail
        // to parse; malformed or unmappable bytes are dropped while decoding as UTF-8.
        MessageConstraints messageConstraints = MessageConstraints.custom().setMaxHeaderCount(200).setMaxLineLength(2000).build();
        ConnectionConfig connectionConfig =  ConnectionConfig.custom().setMalformedInputAction(CodingErrorAction.IGNORE)
                        .setUnmappableInputAction(CodingErrorAction.IGNORE).setCharset(Consts.UTF_8)
                        .setMessageConstraints(messageConstraints).build();
        connectionPooling.setDefaultConnectionConfig(connectionConfig);
        connectionPooling.setMaxTotal(poolSize);   // 客户端总并行链接最大数
        // The per-route limit equals the total, so requests to a single host can lease the whole
        // pool.
        connectionPooling.setDefaultMaxPerRoute(poolSize);
        
        
    }
    
    
    
    

    /**
     * 创建httprequest
     * @param r
     */
    private HttpRequestBase createHttpRequest(HttpRequest r) throws CSSDKException{
        // Only PUT, POST and PATCH carry r's entity; GET, HEAD and DELETE are sent without a body.
        HttpRequestBase requestBase = null;
        if(r.getMethod() == HttpMethod.METHOD_GET){
            requestBase = new HttpGet();
        }else if(r.getMethod() == HttpMethod.METHOD_PUT){
            requestBase = new HttpPut();
            ((HttpPut) requestBase).setEntity(r.getHttpEntity());
        }else if(r.getMethod() == HttpMethod.METHOD_HEAD){
            requestBase = new HttpHead();
        }else if(r.getMethod() == HttpMethod.METHOD_DELETE){
            requestBase = new HttpDelete();
        }else if(r.getMethod() == HttpMethod.METHOD_POST){
            requestBase = new HttpPost();
            ((HttpPost) requestBase).setEntity(r.getHttpEntity());
        }else if(r.getMethod() == HttpMethod.METHOD_PATCH){
            requestBase = new HttpPatch();
            ((HttpPatch) requestBase).setEntity(r.getHttpEntity());
        }
        // Reached when the method code is none of the six HttpMethod constants.
        if(requestBase == null){
            throw new CSSDKException("request method 未定义!" + r.getMethod());
        }
        
        requestBase.setConfig(requestConfig);
        
        //添加头信息
        Set<Map.Entry<String, String>> h_sets = r.getHeaders().entrySet();
        // setHeader replaces any header of the same name; r.getHeaders() must be non-null.
        for(Map.Entry<String, String> h: h_sets){
            requestBase.setHeader(h.getKey(), h.getValue());
        }
        return requestBase;
        
        
    }
   
    
    /**
     * 执行http请求
     * @param httpRequestBase
     * @return
     * @throws Exception
     */
    private HttpResponse execute(HttpRequestBase httpRequestBase,HttpRequest r) throws Exception{
        
        //请求返回
        CloseableHttpResponse response = null;
        
        try {
            //将Host头设为请求地址的authority
            String host = httpRequestBase.getURI().getAuthority();
            // Any Host header copied from r is dropped and replaced with the URI authority, e.g.
            // host:port for a URI with a port.
            httpRequestBase.removeHeaders("Host");
            httpRequestBase.addHeader("Host", host);
            
            // In debug mode the URL, method, request body and every header are logged before
            // sending.
            if(CsConfig.getDebug()){
                logger.info("----------------------");
                logger.info("url="+httpRequestBase.getURI());
                logger.info("method="+httpRequestBase.getMethod());
                logger.info("isSendLog="+r.isSendLog());
                logger.info("requestType="+r.getRequestType());
                logger.info("requestBody=" + r.getLogInfo().getRequest().getBody());
                Header[] headers = httpRequestBase.getAllHeaders();
                if(headers != null){
                    for(int i = 0; i < headers.length; i++){
                        logger.info("header("+(i+1)+")="+headers[i].getName()+"-->"+headers[i].getValue());
                    }
                }
            }
            // On success the response is not closed here. It is handed to the returned
            // HttpResponse, so its pooled connection stays leased until that wrapper is closed.
            response = httpClient.execute(httpRequestBase);
            
          
            
            //构造返回信息
            HttpResponse rs = new HttpResponse();
            rs.setResponse(response);
            rs.setRequest(httpRequestBase);
            
            rs.setStatusCode(response.getStatusLine().getStatusCode());
            if(CsConfig.getDebug()){
                logger.info("responseStatusCode=" + response.getStatusLine().getStatusCode());
            }
            
            return rs;
        } catch (Exception e) {
            // Closing the response on failure returns its connection to the pool before the
            // exception goes back to the retry loop.
            closeQuietly(response);
            throw e;
        }
       
        
    }
    
    /**
     * Closes a response if one is present; an IOException is swallowed and its message printed to
     * standard output.
     */
    private void closeQuietly(CloseableHttpResponse response){
        if(response != null){
            try {
                response.close();
            } catch (IOException e) {
                if(e!=null){
                    System.out.println("e="+e.getMessage());
                }
            }
        }
    }
    
    /**
     * Convenience form for a single expected status, e.g. 200 becomes the list [200].
     */
    public HttpResponse execute(HttpRequest r, int expectCode) throws Exception{
        List<Integer> expectCodes = new ArrayList<Integer>();
        expectCodes.add(expectCode);
        return execute(r, expectCodes);
    }
    
    public HttpResponse execute(HttpRequest r, List<Integer> expectCode) throws Exception{
        // A null list is treated as empty, so every status counts as unexpected and raises
        // CSSDKException.
        if(expectCode == null){
            expectCode = new ArrayList<Integer>();
        }
        HttpResponse rs = new HttpResponse();
        //构造HttpRequestBase
        HttpRequestBase requestBase = createHttpRequest(r);
        if(StringUtils.isNotBlank(r.getUrl())){
            requestBase.setURI(URI.create(r.getUrl()));
        }else{
            String host = r.getHost();
            String httpHead = CsConfig.getUrlProtocol() + "://";
            requestBase.setURI(URI.create(httpHead + host + r.getUri()));
        }
        
        // User-Agent becomes CS/ followed by the service name, a semicolon and the default agent
        // string; it is added, not set, on top of the headers from r.
        if(r.isSendUserAgent()){
            //设置User-Agent=CS/服务名;默认UA
            String ua = "CS/"+r.getServiceName()+";"+VersionInfoUtils.getDefaultUserAgent();
            requestBase.addHeader("User-Agent", ua);
            
        }
        
        //记录 session
        String session = r.getHeaders().get("session");
        if(StringUtils.isNotBlank(session)){
            r.getLogInfo().setSession(session);
        }
        
        
        // Logged headers are taken here, before the private execute replaces Host, so the log
        // shows the headers as built from r.
        r.getLogInfo().setRequestUrl(requestBase.getURI().toString());
        r.getLogInfo().setRequestMethod(requestBase.getMethod());
        r.getLogInfo().setRequestHeader(requestBase.getAllHeaders());
        
        
       
        
        // The loop runs tryTimes attempts on the same requestBase. With tryTimes of zero or less
        // no request is sent, and the empty HttpResponse created above is returned.
        int tryTimes = CsConfig.getHttpTryTimes();
        //客户端 与服务端出现问题
        for(int i = 0;i<tryTimes;i++){
            //出现问题会再尝试n次
            r.getLogInfo().setRetryTimes(i);
            long time1 = System.currentTimeMillis();
            try {
                rs = execute(requestBase,r);
                
                r.getLogInfo().setResponseHeader(rs.getHeaders());
                r.getLogInfo().setResponseStatusCode(rs.getStatusCode());
                //判断返回结果是否为 正确的请求
                if(!expectCode.contains(rs.getStatusCode())){
                    ErrorResponse errorResponse = rs.getErrorResponse();
                    r.getLogInfo().setResponseBody(rs.getResponseContent());
                    if(errorResponse == null){
                        throw new CSSDKException(rs.getResponseContent(), rs.getStatusCode());
                    }else{
                        throw new CSSDKException(errorResponse, rs.getStatusCode());
                    }
                    
                }
                
                long time2 = System.currentTimeMillis();
                r.getLogInfo().setElapseTtime(time2 - time1);
                r.getLogInfo().setStatusSuccess();
                
                
                //请求类型为2的不发送错误日志
                if(r.isSendLog() && r.getRequestType()!=HttpRequest.REQUEST_TYPE.DOWNLOAD){
                    // A success that comes after a failed attempt (i > 0) with a status of 500 or
                    // more, e.g. an expected 503, is still reported as an error log.
                    if (i > 0 && rs.getStatusCode()>=500) {
                        ErrorSend.sendErrorLog(r.getLogInfo());
                    }
                }
               
                
                
                return rs;
            } catch (CSSDKException e) {
                r.isRepeatable();
                
                r.getLogInfo().setStatusFail();
                r.getLogInfo().setError(e);
                
                //请求类型为2的不发送错误日志
                if(r.isSendLog() && r.getRequestType()!=HttpRequest.REQUEST_TYPE.DOWNLOAD){
                    // Failures with status 500 or more are reported on every attempt, not only the
                    // last, unless sendLog is off or the request is a download.
                    if (e.getStatusCode()>=500) {
                        ErrorSend.sendErrorLog(r.getLogInfo());
                    }
                }
                
                //状态码大于500的继续请求
                if(e.getStatusCode()>500){
                    if(i < tryTimes-1){
                        continue;
                    }else{
                        throw e;
                    }
                }else{
                    throw e;
                }
                
            } catch(Exception e){
                
                r.isRepeatable();
                r.getLogInfo().setStatusFail();
                r.getLogInfo().setError(e);
                // Transport and other errors are retried on every attempt but the last. The last
                // attempt reports the log and wraps the cause in ClientException with the URL
                // appended.
                if (i < tryTimes-1) {
                    continue;
                }else{
                    //请求类型为2的不发送错误日志
                    if(r.isSendLog() && r.getRequestType()!=HttpRequest.REQUEST_TYPE.DOWNLOAD){
                        ErrorSend.sendErrorLog(r.getLogInfo());
                    }
                	
                    throw new ClientException(e.getMessage()+","+requestBase.getURI().toString(),e);
                }
            } finally{
                // Runs for every attempt, including a successful one, so the elapsed time recorded
                // is always that of the latest attempt, measured after its handling.
                long time2 = System.currentTimeMillis();
                r.getLogInfo().setElapseTtime(time2 - time1);
            }
        }

        
        return rs;
    }
    
    
    /**
     * 获取连接池可用链接
     * 
     * @return int
     */
    public int getPoolAvailableSize() {
        // Free slots are the pool maximum minus leased connections, e.g. a pool of 50 with 12
        // leased gives 38; idle connections count as free, and 0 is returned when no pool exists.
        int avaliableSize = 0;
        if (null != this.connectionPooling) {
            PoolStats poolStats = this.connectionPooling.getTotalStats();
            avaliableSize = poolStats.getMax() - poolStats.getLeased();
        }

        return avaliableSize;
    }
    

}
