/*
 * Signs one API request. create captures the policy, the current time as a GMT date string, the
 * URI with '+' turned into spaces, the HTTP method name and the service's key pair from CsConfig.
 * toToken then signs these through SignatureUtils.sign and stores the token and a URL-safe Base64
 * copy of the policy JSON. The service's key must be registered before create, or toToken fails on
 * a null key.
 */
package com.nd.sdp.cs.bean;

import com.alibaba.fastjson.JSONObject;
import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpMethod;
import com.nd.sdp.cs.utils.Base64Utils;
import com.nd.sdp.cs.utils.DateUtils;
import com.nd.sdp.cs.utils.SignatureUtils;

/**
 * newToken 接口的Token签名信息
 *
 */
public class TokenSign {

	private Policy policy;//Object信息
	private String date;
	private String uri;//dentry接口URI
	private String method;
	private TokenKey key;//服务 AK,SK
	
	private String token;
	private String policyBase64;
	/**
	 * Private, so instances come only from create.
	 */
	private TokenSign(){}
	
	public static TokenSign create(String apiServiceName,Policy policy,String uri,int method){
	    TokenSign tokenSign = new TokenSign();
	    tokenSign.setPolicy(policy);
	    tokenSign.setDate(DateUtils.timestampToGTM(System.currentTimeMillis()));
	    // Example: "/a+b" becomes "/a b" before signing.
	    uri = uri.replace("+", " ");
	    tokenSign.setUri(uri);
	    // method indexes HttpMethod.METHOD; an index outside the array throws
	    // ArrayIndexOutOfBoundsException.
	    tokenSign.setMethod(HttpMethod.METHOD[method]);
	    // Null when apiServiceName has no registered key.
	    tokenSign.setKey(CsConfig.getTokenKeys().get(apiServiceName));
	    return tokenSign;
    }

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public TokenKey getKey() {
		return key;
	}

	public void setKey(TokenKey key) {
		this.key = key;
	}


	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPolicyBase64() {
		return policyBase64;
	}

	public void setPolicyBase64(String policyBase64) {
		this.policyBase64 = policyBase64;
	}

	public TokenSign toToken() throws Exception{
		// Prints the signing inputs when debug mode is on in CsConfig.
		if(CsConfig.getDebug()) {
			System.out.println("-token-------------------------------------");
			System.out.println("policy="+JSONObject.toJSONString(policy));
			System.out.println("date="+date);
			System.out.println("uri="+uri);
			System.out.println("method="+method);
			System.out.println("key="+JSONObject.toJSONString(key));
		}
		// Download tokens sign the policy's expiry in epoch milliseconds as text instead of the
		// date; expireAt 5000 signs "5000", and a null expireAt signs "null".
		String dateOrExpireAt=null;
		if(policy.getPolicyType().equals("download")) {
			dateOrExpireAt = String.valueOf(policy.getExpireAt());
		}else {
			dateOrExpireAt = date;
		}
		SignatureUtils.SignRet signRet = SignatureUtils.sign(key.getServiceName(),key.getAccessKey(), key.getSecretKey(), dateOrExpireAt, uri, method, policy.toPolicyString());
		this.token = signRet.getToken();
		// toPolicyString runs again here, so the signed policy and this encoded copy are built
		// from the same fields.
		this.policyBase64 = Base64Utils.encodeUrlSafe(policy.toPolicyString());
		return this;
	}
	
}
