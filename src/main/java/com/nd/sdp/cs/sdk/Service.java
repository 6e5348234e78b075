/*
 * Fetches service metadata from the content service and caches it by host and service name, then
 * uses the service's direct strategy to decide whether uploads and downloads go direct. getService
 * returns a cached entry while curTime plus expires has not passed; otherwise getServiceReal
 * fetches it again, stamps the time, and sets a 24-hour lifetime. getServiceReal also converts the
 * direct strategy's expires from seconds to milliseconds. getDirect checks that separate, shorter
 * window and fetches fresh strategies once it ends. The cache is a static map shared by every
 * caller.
 */
package com.nd.sdp.cs.sdk;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.nd.sdp.cs.bean.serviceStrategy.Direct;
import com.nd.sdp.cs.bean.serviceStrategy.Strategies;
import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.common.HttpClient;
import com.nd.sdp.cs.common.cssdkhttpclient.CsHttpClient;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpMethod;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpRequest;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpResponse;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.utils.ValidateUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * service
 */
public class Service {
	private String serviceName;
	private String host;
	private String platform;
	@JSONField(name="bucket_name")
	private String bucketName;
	/**
	 * Lifetime of the cached entry in milliseconds, counted from curTime.
	 */
	private long expires;//缓存时间
	/**
	 * Time of the fetch in epoch milliseconds; set by getServiceReal and used by both the cache
	 * check and getDirect.
	 */
	private long curTime;//当前时间
	private Strategies strategies;
	/**
	 * Keys have the form host_serviceName; ConcurrentHashMap allows lookups from several threads
	 * at once.
	 */
	private static Map<String,Service> serviceCaches=new ConcurrentHashMap<>();
	
	/**
	 * get service by name
	 * @param serviceName
	 * @param host
	 * @return
	 * @throws CSSDKException 
	 */
	public static Service getService(String serviceName,String host) throws CSSDKException{
		// Every exception, including validation failures and CSSDKException itself, leaves wrapped
		// in a new CSSDKException.
		try{
			ValidateUtils.isBlank(serviceName, "serviceName");
			if(StringUtils.isBlank(host)){
				// A blank host is replaced by the configured host, so a null host and the
				// configured host share one cache key.
				host=CsConfig.getHost();
			}
			String serviceKey=host+"_"+serviceName;
			Service resService=serviceCaches.get(serviceKey);
			if(resService!=null){
				// Example: fetched at t with expires 86,400,000, the entry is reused up to and
				// including t+86,400,000 ms.
				if(resService.getCurTime()+resService.getExpires()>=System.currentTimeMillis()){
					return resService;
				}else{
					// The stale entry is removed first, so a failed fetch that returns null leaves
					// nothing cached.
					serviceCaches.remove(serviceKey);
				}
			}
			Service service=getServiceReal(serviceName,host);
			// A null result is not cached, so the next call tries the fetch again.
			if(service==null){
				return null;
			}
			// Two threads that miss at the same time may both fetch; the later put replaces the
			// earlier entry.
			serviceCaches.put(serviceKey, service);
			return service;
		}catch(Exception e){
			throw new CSSDKException(e);
		}
	}
	
	private static Service getServiceReal(String serviceName,String host) throws CSSDKException{
		try {
			HttpRequest r=new HttpRequest(host,serviceName);
			r.setMethod(HttpMethod.METHOD_GET);
			String uri = HttpClient.getUriPre("/services/serviceName/%1$s");
			// serviceName fills the %1$s placeholder in the path.
			r.setUri(uri,serviceName);
			HttpResponse response=CsHttpClient.getHttpClient().execute(r, 200);
			Service service= JSONObject.parseObject(response.getResponseContent(), Service.class);
			service.setCurTime(System.currentTimeMillis());
			// 24*60*60*1000 = 86,400,000 ms; the l suffix keeps the product long.
			service.setExpires(24*60*60*1000l);
			service.setServiceName(serviceName);
			service.setHost(host);
			
			if(service.getStrategies()!=null&&service.getStrategies().getDirect()!=null){
				// The direct expires comes in seconds and is stored in milliseconds: 60 becomes
				// 60,000, and zero or a negative value becomes 300,000 (five minutes).
				if(service.getStrategies().getDirect().getExpires()<=0){
					service.getStrategies().getDirect().setExpires(5*60*1000);
				}else{
					service.getStrategies().getDirect().setExpires(service.getStrategies().getDirect().getExpires()*1000);
				}
			}
			
			return service;
		} catch (Exception e) {
			// Only a SERVICE_NOT_FOUND error is rethrown; any other failure is printed and null is
			// returned, which callers treat as no service.
			if(e instanceof CSSDKException){
				CSSDKException cssdkException=(CSSDKException)e;
				if(cssdkException.getErrorResponse()!=null&&"CS/SERVICE_NOT_FOUND".equals(cssdkException.getErrorResponse().getCode())){
					//locate service error
					throw cssdkException;
				}				
			}
			e.printStackTrace();
			System.out.println("getServiceReal error!serviceName="+serviceName+",host="+host);
			return null;
		}
	}
	
	public static boolean isThridUpload(String serviceName,String host) throws CSSDKException{
		// When the force flag is set, the answer is true without fetching the service.
		if(CsConfig.getIsForceDirectUpload()){
			return true;
		}
		
		Service service=getService(serviceName,host);
		if(service==null)return false;
		// getDirect may fetch the service again if the direct window has passed.
		if(service.getDirect()==null)return false;
		// Only the value 1 counts as direct upload; any other value means false.
		if(service.getDirect().getUploadDirect()==1){
			return true;
		}else{
			return false;
		}
	}
	
	public static boolean isThridDownload(String serviceName,String host) throws CSSDKException
	{
		if(CsConfig.getIsForceDirectDownload()){
			return true;
		}
		
		Service service=getService(serviceName,host);
		if(service==null)return false;
		if(service.getDirect()==null)return false;
		// Only the value 1 counts as direct download.
		if(service.getDirect().getDownloadDirect()==1){
			return true;
		}else{
			return false;
		}
	}
	

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public long getCurTime() {
		return curTime;
	}

	public void setCurTime(long curTime) {
		this.curTime = curTime;
	}

	public void setStrategies(Strategies strategies) {
		this.strategies = strategies;
	}

	public static Map<String, Service> getServiceCaches() {
		return serviceCaches;
	}

	/**
	 * Replaces the one static cache used by every getService call.
	 */
	public static void setServiceCaches(Map<String, Service> serviceCaches) {
		Service.serviceCaches = serviceCaches;
	}

	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Strategies getStrategies() {
		return strategies;
	}

	public Direct getDirect() throws CSSDKException {
		if(strategies==null)return null;
		Direct direct=strategies.getDirect();
		if(direct==null)return null;
		// Example: with curTime t and a direct expires of 300,000, the cached direct strategy is
		// used up to t+300,000 ms.
		if(getCurTime()+direct.getExpires()>=System.currentTimeMillis()){
			return direct;
		}else{
			Service serviceRes=getServiceReal(serviceName, host);
			// If the fetch fails, the old direct strategy is still returned.
			if(serviceRes==null) return direct;
			// Only strategies is replaced; curTime keeps its old value.
			strategies=serviceRes.getStrategies();
			return strategies==null?null:strategies.getDirect();
		}
	}
}
