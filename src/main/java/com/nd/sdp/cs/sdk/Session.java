package com.nd.sdp.cs.sdk;

import com.alibaba.fastjson.JSONObject;
import com.nd.sdp.cs.bean.SessionBean;
import com.nd.sdp.cs.bean.UcTokenBean;
import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.common.cssdkhttpclient.CsHttpClient;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpMethod;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpRequest;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpResponse;
import com.nd.sdp.cs.utils.ValidateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * session
 */
public class Session {
	/**生成session接口
	 * 
	 * @param path cs上的文件路径
	 * @param serviceId 业务模块id
	 * @param uid 当前用户
	 * @param role 角色(OWNER,CO_OWNER,EDITOR,AUDITOR or NONE)
	 * @param expires (optional) session的生效时长，超时时间
	 * @return 
	 * @throws Exception
	 */
	public static SessionBean getSession(String path,String serviceId,Long uid,String role,Long expires)throws Exception
	{
		// type defaults to 0.
		return getSession(path , serviceId , uid,role,expires , 0);
	}
	
	/**生成session接口
	 * 
	 * @param path cs上的文件路径
	 * @param serviceId 业务模块id
	 * @param uid 当前用户
	 * @param role 角色(OWNER,CO_OWNER,EDITOR,AUDITOR or NONE)
	 * @param expires (optional) session的生效时长，超时时间
	 * @param type (optional) 证书的默认路由
	 * @return 
	 * @throws Exception
	 */
	public static SessionBean getSession(String path,String serviceId,Long uid,
			String role,Long expires, int type)throws Exception
	{
		return getSession(CsConfig.getHostUrl(), path, serviceId, uid, role, expires, type);
	}
	
	/**生成session接口
	 * 
	 * @param hostUrl cs文件服务地址
	 * @param path cs上的文件路径
	 * @param serviceId 业务模块id
	 * @param uid 当前用户
	 * @param role 角色(OWNER,CO_OWNER,EDITOR,AUDITOR or NONE)
	 * @param expires (optional) session的生效时长，超时时间
	 * @param type (optional) 证书的默认路由
	 * @return 
	 * @throws Exception
	 */
	private static SessionBean getSession(String hostUrl,String path,
			String serviceId,Long uid,String role,
			Long expires, int type) throws Exception
	{
		//check params
		ValidateUtils.isBlank(hostUrl, "hostUrl");
		ValidateUtils.isBlank(path, "path");
		ValidateUtils.isBlank(serviceId, "serviceId");
		ValidateUtils.isBlank(uid, "uid");
		ValidateUtils.isBlank(role, "role");

		JSONObject body=new JSONObject();
		body.put("path", path);
		body.put("service_id", serviceId);
		body.put("uid", uid);
		body.put("role", role);
		// expires is left out of the body when null. type is always sent.
		if(expires!=null){
			body.put("expires", expires);
		}
		body.put("type", type);
		
		String url=hostUrl+"/sessions";
		UcTokenBean tb = UcManager.getUcToken();

		HttpRequest r=new HttpRequest();
		r.setMethod(HttpMethod.METHOD_POST);
		r.setAddUrlRequestId(false);
		r.setAddUrlServiceName(false);
		r.setSendLog(false);
		r.setServiceName("sdktest");
		r.setUrl(url);
		r.setBody(body.toJSONString());
		// The access token is wrapped in double quotes inside the header, as in Bearer "abc".
		r.setHeader("Authorization", "Bearer \""+tb.getAccessToken()+"\"");
		r.setHeader("Content-Type", "application/json");
		
		List<Integer> expectCodes=new ArrayList<>();
		expectCodes.add(200);
		// 401 is listed as expected, so it comes back as a response and can trigger one retry with
		// a fresh token.
		expectCodes.add(401);
		HttpResponse res = CsHttpClient.getHttpClient().execute(r,expectCodes);
		//refresh uc token
		if(res.getStatusCode() == 401){
			tb = UcManager.refreshUcToken();
			// A new request is built with the same fields, differing only in the refreshed token.
			r=new HttpRequest();
			r.setMethod(HttpMethod.METHOD_POST);
			r.setAddUrlRequestId(false);
			r.setAddUrlServiceName(false);
			r.setSendLog(false);
			r.setServiceName("sdktest");
			r.setUrl(url);
			r.setBody(body.toJSONString());
			r.setHeader("Authorization", "Bearer \""+tb.getAccessToken()+"\"");
			r.setHeader("Content-Type", "application/json");
			// The retry expects 200 alone, so a second 401 is thrown rather than read as a session.
			expectCodes.remove(Integer.valueOf(401));
			res = CsHttpClient.getHttpClient().execute(r,expectCodes);
		}
		return JSONObject.parseObject(res.getResponseContent(),SessionBean.class);
	}
}
