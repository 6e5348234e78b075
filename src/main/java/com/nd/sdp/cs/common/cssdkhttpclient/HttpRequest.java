/*
 * Describes one outgoing request: a method code, a host, a URI with its query string, headers, a
 * body held as an HttpEntity, and a LogInfo tagged with a random request id. Every setUri or
 * setUrl call passes the string through getUriReqeust, which appends requestId, serviceName and
 * javaSdkVersion parameters according to the flags and type in effect at that moment, so flags
 * must be set first. setSession, addUriParam, setToken and setTokenSign only append to an existing
 * uri, so they must run after setUri. setTokenSign hands the uri as it stands to TokenSign, and
 * parameters appended later are not part of that input.
 */
package com.nd.sdp.cs.common.cssdkhttpclient;

import com.nd.sdp.cs.bean.Policy;
import com.nd.sdp.cs.bean.TokenInfo;
import com.nd.sdp.cs.bean.TokenSign;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.log.LogInfo;
import com.nd.sdp.cs.sdk.Host;
import com.nd.sdp.cs.utils.VersionInfoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;

public class HttpRequest {

	private int method;
	private HttpEntity httpEntity;
	private InputStream body;
	private Map<String, String> headers;
	private String uri;
	private String host;
	private String url;
	private boolean isSendLog = true;
	public boolean isAddUrlRequestId() {
		return isAddUrlRequestId;
	}
	public void setAddUrlRequestId(boolean isAddUrlRequestId) {
		this.isAddUrlRequestId = isAddUrlRequestId;
	}
	private boolean isAddUrlServiceName = true;
	private boolean isSendUserAgent = true;
	private boolean isAddSdkVersion = true;
	private LogInfo logInfo;
	/**
	 * When true, getUriReqeust appends requestId unless the request type is DOWNLOAD.
	 */
	private boolean isAddUrlRequestId = true;
	/**接口类型，api，上传，文件下载*/
	private int requestType = REQUEST_TYPE.API;
	private String requestId;
	private String serviceName;
	/**
	 * Of these codes, only DOWNLOAD changes behaviour in this class, by suppressing the appended
	 * requestId.
	 */
	public static final class REQUEST_TYPE{
		public static final int API = 0;
		public static final int UPLOAD = 1;
		public static final int DOWNLOAD = 2;
		public static final int THIRD_DOWNLOAD = 3;
	}
	/**
	 * Each instance gets a fresh UUID, stored both here and in logInfo; setRequestId later changes
	 * only the field.
	 */
	public HttpRequest(int requestType) throws CSSDKException{
		this.headers = new HashMap<String, String>();
		this.logInfo = new LogInfo();
		this.requestId = UUID.randomUUID().toString();
		logInfo.setRequestId(requestId);
		this.requestType = requestType;
	}
	public HttpRequest() throws CSSDKException{
		this(REQUEST_TYPE.API);
	}
	
	public HttpRequest(String host, String serviceName) throws CSSDKException{
		this(REQUEST_TYPE.API, host, serviceName);
	}
	
	/**
	 * 构建url service配置的request
	 * @param requestType
	 * @param host
	 * @param serviceName
	 */
	public HttpRequest(int requestType, String host, String serviceName)throws CSSDKException{
		this(requestType);
		logInfo.setServiceName(serviceName);
		this.serviceName = serviceName;
		List<String> hosts = Host.getApiHosts(host, serviceName);
		// Only the first resolved host is used; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		this.host = hosts.get(0);
	}
	public int getMethod() {
		return method;
	}
	public void setMethod(int method) {
		this.method = method;
	}
	
	
	public boolean isAddUrlServiceName() {
		return isAddUrlServiceName;
	}
	public void setAddUrlServiceName(boolean isAddUrlServiceName) {
		this.isAddUrlServiceName = isAddUrlServiceName;
	}
	/**
	 * The stream is kept in body as well, so isRepeatable can try to reset it before a retry.
	 */
	public void setBody(InputStream body, long streamLength) {
		this.body = body;
		httpEntity = new InputStreamEntity(body, streamLength);
	}
	
	/**
	 * Bytes are UTF-8. The entity is built without a length, so its length is reported as
	 * unknown.
	 */
	public void setBody(String bodyStr) {
		logInfo.setRequestBody(bodyStr);
		body = new ByteArrayInputStream(bodyStr.getBytes(StandardCharsets.UTF_8));
		httpEntity = new InputStreamEntity(body);
	}
	
	/**
	 * body is left untouched here; retries depend only on the FileEntity being repeatable.
	 */
	public void setBody(File file) {
		httpEntity = new FileEntity(file);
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

	public String getUri() {
		return uri;
	}
	
	/**
	 * 获取参数
	 * @return
	 */
	public String getParams() {
		return getParams(null);
	}
	
	/**
	 * 获取url中的参数列表
	 * @param key
	 * @return
	 */
	public String getParams(String key){
		// Returns null when uri is blank or has no '?'; otherwise the whole query string, or,
		// given a key, the query with that key's pair removed.
		if(StringUtils.isBlank(uri)){
			return null;
		}
		String params = null;
		if(uri.contains("?")){
			params = uri.substring(uri.indexOf("?") + 1);
			if(StringUtils.isNotBlank(key)){
				// The key is used as a regex unescaped and anchored at the start, so only a
				// first-position parameter matches; for "a?x=1&y=2" and key "x", group 0 is "x=1",
				// which is removed to leave "&y=2", then the leading '&' is cut to give "y=2".
				String rgx = "^"+key+"=(.[^&]*)";
				Pattern pattern = Pattern.compile(rgx);
				Matcher m = pattern.matcher(params);
				if(m.find()){
					for (int i = 0; i<m.groupCount(); i++){  
						params = params.replace(m.group(i), "");
			        }  
				}
			}
		}
		if (params!=null && params.startsWith("&")) {
			params = params.substring(1);
		}
		return params;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		// Decorated like the uri, but spaces are not replaced here.
		url = getUriReqeust(url);
		this.url = url;
	}
	
	public void setUri(String uri) {
		setUriSession(uri, null);
	}
	/**
	 * A blank uri is ignored and the previous uri kept; spaces become '+' only after the SDK
	 * parameters are appended.
	 */
	public void setUriSession(String uri,String session) {
		if(StringUtils.isBlank(uri)){
			return;
		}
		//设置URL
		uri = getUriReqeust(uri);
		//空格会引起错误
		uri = uri.replace(" ", "+");
		this.uri = uri;
		setSession(session);
	}
	
	/**
	 * Does nothing, header included, when no uri is set yet; otherwise the session goes both into
	 * the query and into a header of the same name.
	 */
	public void setSession(String session) {
		if(StringUtils.isBlank(uri)){
			return;
		}
		if(StringUtils.isNotBlank(session)){
			if(uri.contains("?")){
				uri += "&session=" + session;
			}else{
				uri += "?session=" + session;
			}
			setHeader("session", session);
		}
	}

	/**
	 * Key and value are appended unencoded, and the space replacement runs over the whole uri, not
	 * just the new pair.
	 */
	public void addUriParam(String key, String value) {
		if(StringUtils.isBlank(uri)){
			return;
		}
		if(uri.indexOf("?") >= 0) {
			uri += "&" + key + "=" + value;
		}else{
			uri += "?" + key + "=" + value;
		}
		//空格会引起错误
		uri = uri.replace(" ", "+");
	}
	
	public void setTokenSign(Policy policy) throws Exception{
		setTokenSign(policy, null, null);
	}
	
	/**
	 * The date is URL-encoded as UTF-8 with the raw value as fallback; a non-blank expireAt other
	 * than the literal "null" is sent instead of the date, and token and policy are appended
	 * unencoded.
	 */
	public void setToken(TokenInfo tokenInfo) throws Exception{
		String date = null;
		try{
			date = URLEncoder.encode(tokenInfo.getDateTime(), "UTF-8");
		}catch (Exception e) {
			if(e != null) {
				System.out.println("e="+e.getMessage());
			}
			date = tokenInfo.getDateTime();
		}
		
		if(StringUtils.isNotBlank(tokenInfo.getExpireAt()) && !"null".equalsIgnoreCase(tokenInfo.getExpireAt().trim())){ 
			addUriParam("expireAt", tokenInfo.getExpireAt());
		} else{ 
			addUriParam("date", date);
		}
		addUriParam("token", tokenInfo.getToken());
		addUriParam("policy", tokenInfo.getPolicy());
	}
	/**
	 * Mutates the given policy: a non-blank path wins over dentryId. Signing uses the current uri,
	 * including the requestId, serviceName and version parameters already appended.
	 */
	public void setTokenSign(Policy policy, String path, String dentryId) throws Exception{
		if(policy == null){
			return;
		}
		if(StringUtils.isNotBlank(path)){
			policy.setPath(path);
		}else if(StringUtils.isNotBlank(dentryId)){
			policy.setDentryId(dentryId);
		}
		TokenSign tokenSign = TokenSign.create(serviceName, policy, uri, method).toToken();
		String date = null;
		try{
			date = URLEncoder.encode(tokenSign.getDate(), "UTF-8");
		}catch (Exception e) {
			if(e != null) {
				System.out.println("e="+e.getMessage());
			}
			date = tokenSign.getDate();
		}
		// Download policies send expireAt from the policy; all others send the URL-encoded date
		// from the signature.
		if(policy.getPolicyType().equals("download")) {
			addUriParam("expireAt", String.valueOf(policy.getExpireAt()));
		}else{
			addUriParam("date", date);
		}
		addUriParam("token", tokenSign.getToken());
		addUriParam("policy", tokenSign.getPolicyBase64());
	}
	/**
	 * Each parameter is added only if its name followed by '=' is not already a substring, so
	 * repeated calls do not duplicate them; for "/v1/files" and service "svc" with all flags on,
	 * the result is "/v1/files?requestId=<id>&serviceName=svc&javaSdkVersion=<version>". Blank
	 * input is returned as is.
	 */
	private String getUriReqeust(String uri){
		if(StringUtils.isBlank(uri)){
			return uri;
		}
		if(this.isAddUrlRequestId && this.requestType != REQUEST_TYPE.DOWNLOAD
				&& uri.indexOf("requestId=") < 0){
			if(uri.indexOf("?") >= 0) {
				uri += "&requestId=" + this.requestId;
			}else{
				uri += "?requestId=" + this.requestId;
			}
		}
		if(this.isAddUrlServiceName && StringUtils.isNotBlank(this.serviceName)
				&& uri.indexOf("serviceName=") < 0){
			if(uri.indexOf("?") >= 0) {
				uri += "&serviceName=" + this.serviceName;
			}else{
				uri += "?serviceName=" + this.serviceName;
			}
		}
		if(this.isAddSdkVersion && uri.indexOf("javaSdkVersion=") < 0)
		{
			String sdkVersion = VersionInfoUtils.getVersion();
			if(uri.indexOf("?") >= 0) {
				uri += "&javaSdkVersion=" + sdkVersion;
			}else{
				uri += "?javaSdkVersion=" + sdkVersion;
			}
		}
		return uri;
	}
	/**
	 * The template is filled with String.format, so placeholders such as %s receive the arguments
	 * in order.
	 */
	public void setUri(String uri, String arg1) {
		setUri(String.format(uri, arg1));
	}
	public void setUri(String uri, String arg1, String arg2) {
		setUri(String.format(uri, arg1, arg2));
	}
	/**
	 * Unlike addUriParam, a blank value is skipped and spaces are not replaced.
	 */
	public void setUriParam(String key, String value) {
		if(StringUtils.isBlank(uri) || StringUtils.isBlank(value)){
			return;
		}
		if(uri.contains("?")) {
			uri += "&" + key + "=" + value;
		}else{
			uri += "?" + key + "=" + value;
		}
	}
	/**
	 * The same pair goes into the query string and the headers.
	 */
	public void setUriHeaderParam(String key, String value) {
		setUriParam(key,value);
		setHeader(key,value);
	}
	public InputStream getBody() {
		return body;
	}
	public void setBody(InputStream body) {
		this.body = body;
	}
	public void setHttpEntity(HttpEntity httpEntity) {
		this.httpEntity = httpEntity;
	}
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public boolean isSendLog() {
		return isSendLog;
	}
	public void setSendLog(boolean isSendLog) {
		this.isSendLog = isSendLog;
	}
	/**
	 * No entity or a repeatable entity means retryable. A non-repeatable entity is retryable only
	 * if body supports mark; this check rewinds body to its mark as a side effect, so for a string
	 * body it restarts the stream at the first byte.
	 */
	public boolean isRepeatable() {
		// 是否可以多次发送，重试
		if (null != this.httpEntity) {
			if(!this.httpEntity.isRepeatable()){ // 发送文件
				if(this.body != null && this.body.markSupported()){// 输入流支持缓存多次发送
					try {
						this.body.reset();
						return true ;
					} catch (IOException e) {
						if(e != null) {
							System.out.println("e="+e.getMessage());
						}
						return false ;
					}
				}else{
					return false ; // 上传文件无法缓存，不可重试
				}
			}
		}
		return true;  // 默认可以重试
	}
	public LogInfo getLogInfo() {
		// Recreated lazily because logInfo can otherwise only be replaced with null by no shown
		// setter; this keeps callers from getting null.
		if(this.logInfo == null)
		{
			this.logInfo =  new LogInfo() ;
		}
		return logInfo;
	}
	public int getRequestType() {
		return requestType;
	}
	
	
	public String getRequestId() {
		return requestId;
	}
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	public String getServiceName() {
		return serviceName;
	}
	/**
	 * Both url and uri are decorated again so the new serviceName parameter is appended; a null
	 * url or uri stays null.
	 */
	public void setServiceName(String serviceName) {
		logInfo.setServiceName(serviceName);
		this.serviceName = serviceName;
		this.url = this.getUriReqeust(this.url);
		this.uri = this.getUriReqeust(this.uri);
		
	}
	public boolean isSendUserAgent() {
		return isSendUserAgent;
	}
	public void setSendUserAgent(boolean isSendUserAgent) {
		this.isSendUserAgent = isSendUserAgent;
	}
	public boolean isAddSdkVersion() {
		return isAddSdkVersion;
	}
	public void setAddSdkVersion(boolean isAddSdkVersion) {
		this.isAddSdkVersion = isAddSdkVersion;
	}
	
	

}
