/*
 * Gets a UC bearer token by logging in with the configured URI and credentials, and keeps it in a
 * volatile static field. getUcToken logs in only when no token is held or the token reports it has
 * expired. refreshUcToken always logs in again. Two threads that both find the token expired may
 * each log in, and the last write wins.
 */
package com.nd.sdp.cs.sdk;

import com.alibaba.fastjson.JSONObject;
import com.nd.sdp.cs.bean.UcTokenBean;
import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.common.cssdkhttpclient.CsHttpClient;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpMethod;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpRequest;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpResponse;
import com.nd.sdp.cs.utils.DateUtils;

/**
 * uc
 * 
 */
public class UcManager {
	private static volatile UcTokenBean ucTokenBean;

	/**
	 * Only turns on debug mode in the configuration.
	 */
	public static void main(String[] args) {
		CsConfig.setDebug(true);
	}

	private static UcTokenBean ucServiceLogin() throws Exception {
		return ucServiceLogin(CsConfig.getUcUri(), CsConfig.getUcUsername(), CsConfig.getUcPassword());
	}

	/**
	 * 获取uc token
	 * 
	 * @return
	 * @throws Exception
	 */
	public static UcTokenBean getUcToken() throws Exception {
		if (ucTokenBean == null || ucTokenBean.isExpire()) {
			ucTokenBean = ucServiceLogin();
		}

		return ucTokenBean;
	}
	
	/**
	 * 强制更新uc token
	 * @return
	 * @throws Exception
	 */
	public static UcTokenBean refreshUcToken() throws Exception{
		ucTokenBean = ucServiceLogin();
		return ucTokenBean;
	}

	/**
	 * uc login
	 * 
	 * @param ucUri
	 * @param loginName
	 * @param passwrod
	 * @return
	 * @throws Exception
	 */
	private static UcTokenBean ucServiceLogin(String ucUri, String loginName, String passwrod) throws Exception {
		JSONObject body = new JSONObject();
		body.put("login_name", loginName);
		body.put("password", passwrod);

		// The base URI is joined to bearer_tokens directly, so ucUri must end with a slash.
		String url = ucUri + "bearer_tokens";

		HttpRequest r = new HttpRequest();
		r.setMethod(HttpMethod.METHOD_POST);
		r.setAddUrlRequestId(false);
		r.setAddUrlServiceName(false);
		r.setAddSdkVersion(false);
		r.setSendLog(false);
		r.setSendUserAgent(false);
		r.setUrl(url);
		r.setBody(body.toJSONString());
		
		r.setHeader("Content-Type", "application/json");
		// A successful login is expected to return 201.
		HttpResponse res = CsHttpClient.getHttpClient().execute(r, 201);
		UcTokenBean ucTokenBean = JSONObject.parseObject(res.getResponseContent(), UcTokenBean.class);
		// expiresAt arrives as an ISO 8601 string and is also stored in converted form through
		// setExpiresAtL.
		ucTokenBean.setExpiresAtL(DateUtils.iSO8601StringToDate(ucTokenBean.getExpiresAt()));

		return ucTokenBean;
	}
}
