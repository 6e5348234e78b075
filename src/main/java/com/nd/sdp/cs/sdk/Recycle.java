/*
 * Wraps the recycle-bin calls of the content service: it lists deleted entries, restores or
 * permanently deletes chosen entries by id, and empties the whole bin. Each short overload passes
 * a null host to the longer variant. That variant checks the service name and session, builds an
 * HttpRequest bound to the service, sets the session header and sends it through the shared
 * CsHttpClient with 200 as the expected status. list turns the reply's "items" array into Dentry
 * objects. restore, delete and flush ignore the body and close the response in a finally block.
 */
package com.nd.sdp.cs.sdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nd.sdp.cs.common.HttpClient;
import com.nd.sdp.cs.common.cssdkhttpclient.CsHttpClient;
import com.nd.sdp.cs.common.cssdkhttpclient.CsHttpUtils;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpMethod;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpRequest;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpResponse;
import com.nd.sdp.cs.utils.ValidateUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * recycle
 */
public class Recycle {
	/**
	 * 查询被删除的文件
	 * @param serviceName
	 * @param filter
	 * @param orderby
	 * @param limit
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public static List<Dentry> list(String serviceName,String filter,String orderby,Integer limit,String session)
			throws Exception{
		// Delegates with a null host.
		return list(serviceName,filter,orderby,limit,session,null);
	}
	/**
	 * 查询被删除的文件
	 * @param serviceName
	 * @param filter
	 * @param orderby
	 * @param limit
	 * @param session
	 * @param host 已废弃
	 * @return
	 * @throws Exception
	 */
	@Deprecated
	public static List<Dentry> list(String serviceName,String filter,String orderby,Integer limit,String session,
			String host)
	throws Exception{		
		//check params
		ValidateUtils.isBlank(serviceName, "serviceName");
		ValidateUtils.isBlank(session, "session");
		
		// The request is bound to the host and service name; the path is set separately on it
		// below.
		HttpRequest r=new HttpRequest(host,serviceName);
		r.setMethod(HttpMethod.METHOD_GET);
		r.setHeader("session", session);
		r.setHeader("Content-Type", "application/json");
		
		// Query parameters are added to this path as raw strings with no encoding here, so filter
		// and orderby must already be in the form the server expects.
		StringBuilder uri=new StringBuilder(HttpClient.getUriPre("/recycle"));
		
		//add query params
		if(StringUtils.isNotBlank(filter)){
			// A filter is always written, falling back to createAt+gt+0 below, so '?' always comes
			// first and the later parameters can safely start with '&'.
			uri.append("?$filter="+filter);
		}else{
			uri.append("?$filter="+"createAt+gt+0");
		}
		if(StringUtils.isNotBlank(orderby)){
			uri.append("&$orderby="+orderby);
		}else{
			// With no orderby, results are sorted by createAt, newest first.
			uri.append("&$orderby="+"createAt+desc");
		}
		// A null limit leaves the parameter out; zero or negative values are sent unchecked.
		if(limit!=null){
			uri.append("&$limit="+limit);
		}
		
		r.setUri(uri.toString());

		HttpResponse response=CsHttpClient.getHttpClient().execute(r, 200);
		JSONObject jo=JSONObject.parseObject(response.getResponseContent());
		// If the reply has no "items" key, itemsJa is null and the next line throws
		// NullPointerException.
		JSONArray itemsJa=jo.getJSONArray("items");
		// The array is serialised again and then parsed into a typed List of Dentry.
		return JSONArray.parseArray(itemsJa.toJSONString(), Dentry.class);
	}
	/**
	 * 恢复dentry以及bucket
	 * @param serviceName
	 * @param dentryIds
	 * @param session
	 * @throws Exception
	 */
	public static void restore(String serviceName,List<String> dentryIds,String session)
			throws Exception{
		// Delegates with a null host.
		restore(serviceName,dentryIds,session,null);
	}
	/**
	 * 恢复dentry以及bucket
	 * @param serviceName
	 * @param dentryIds
	 * @param session
	 * @param host 已废弃
	 * @throws Exception
	 */
	@Deprecated
	public static void restore(String serviceName,List<String> dentryIds,String session,String host)
	throws Exception
	{	
		//check params
		ValidateUtils.isBlank(serviceName, "serviceName");
		ValidateUtils.isBlank(session, "session");
		// dentryIds is passed through the same ValidateUtils.isBlank check as the string
		// arguments.
		ValidateUtils.isBlank(dentryIds, "dentryIds");
		
		JSONObject body=new JSONObject();
		// The body takes the form {"dentry_ids":["id1","id2"]}.
		body.put("dentry_ids", JSONArray.toJSON(dentryIds));
		
		HttpRequest r=new HttpRequest(host,serviceName);
		// Restore and delete send the same PATCH body and differ only in the action path.
		r.setMethod(HttpMethod.METHOD_PATCH);
		r.setBody(body.toJSONString());
		String uri=HttpClient.getUriPre("/recycle/actions/restore");
		r.setUri(uri);
		r.setHeader("session", session);
		r.setHeader("Content-Type", "application/json");

		HttpResponse httpResponse=null;
		try {
			httpResponse=CsHttpClient.getHttpClient().execute(r, 200);
		} catch (Exception e) {
			throw e;
		}finally {
			// The response is closed on success and on failure; when execute throws, httpResponse
			// is still null when it reaches close.
			CsHttpUtils.close(httpResponse);
		}
	}

	/**
	 * 彻底物理删除dentry
	 * @param serviceName
	 * @param dentryIds
	 * @param session
	 * @throws Exception
	 */
	public static void delete(String serviceName,List<String> dentryIds,String session)
			throws Exception{
		// Delegates with a null host.
		delete(serviceName,dentryIds,session,null);
	}
	/**
	 * 彻底物理删除dentry
	 * @param serviceName
	 * @param dentryIds
	 * @param session
	 * @param host 已废弃
	 * @throws Exception
	 */
	@Deprecated
	public static void delete(String serviceName,List<String> dentryIds,String session,String host)
	throws Exception
	{
		//check params
		ValidateUtils.isBlank(serviceName, "serviceName");
		ValidateUtils.isBlank(session, "session");
		ValidateUtils.isBlank(dentryIds, "dentryIds");
		
		JSONObject body=new JSONObject();
		// The body has the same {"dentry_ids":[...]} shape as in restore.
		body.put("dentry_ids", JSONArray.toJSON(dentryIds));
		
		HttpRequest r=new HttpRequest(host,serviceName);
		r.setMethod(HttpMethod.METHOD_PATCH);
		r.setBody(body.toJSONString());
		String uri=HttpClient.getUriPre("/recycle/actions/delete");
		r.setUri(uri);
		r.setHeader("session", session);
		r.setHeader("Content-Type", "application/json");

		HttpResponse httpResponse=null;
		try {
			httpResponse=CsHttpClient.getHttpClient().execute(r, 200);
		} catch (Exception e) {
			throw e;
		}finally {
			CsHttpUtils.close(httpResponse);
		}
	}
	/**
	 * 删除所有回收站文件
	 * @param serviceName
	 * @param session
	 * @throws Exception
	 */
	public static void flush(String serviceName,String session)
            throws Exception{
		// Delegates with a null host.
		flush(serviceName, session, null);
    }
	/**
	 * 删除所有回收站文件
	 * @param serviceName
	 * @param session
	 * @param host 已废弃
	 * @throws Exception
	 */
	@Deprecated
	public static void flush(String serviceName,String session,String host)
            throws Exception
    {
        //check params
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(session, "session");

        HttpRequest r=new HttpRequest(host,serviceName);
        // flush sends a POST with no body, even though a JSON Content-Type is set.
        r.setMethod(HttpMethod.METHOD_POST);
        String uri=HttpClient.getUriPre("/recycle/actions/flush");
        r.setUri(uri);
        r.setHeader("session", session);
        r.setHeader("Content-Type", "application/json");

        HttpResponse httpResponse=null;
        try {
            httpResponse=CsHttpClient.getHttpClient().execute(r, 200);
        } catch (Exception e) {
            throw e;
        }finally {
            CsHttpUtils.close(httpResponse);
        }
    }
}
