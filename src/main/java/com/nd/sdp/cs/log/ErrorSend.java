/*
 * Uploads SDK error logs to the content service as files, in the background. sendErrorLog, unless
 * CsConfig turns sending off, queues an ErrorSendThread on a shared 16-thread pool. That thread
 * calls uploadFileToCs, which picks a service name and session from the configured host, names the
 * file by timestamp and a per-JVM counter, and POSTs the bytes, throwing on any reply other than
 * 200.
 */
package com.nd.sdp.cs.log;

import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.common.HttpClient;
import com.nd.sdp.cs.common.cssdkhttpclient.CsHttpClient;
import com.nd.sdp.cs.common.cssdkhttpclient.CsHttpUtils;
import com.nd.sdp.cs.common.cssdkhttpclient.CsRequestCreator;
import com.nd.sdp.cs.common.cssdkhttpclient.ErrorResponse;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpMethod;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpRequest;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpResponse;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.sdk.Dentry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpUriRequest;

public class ErrorSend {

	/** Counts the logs this JVM uploads; the count numbers their file names. */
	private final static AtomicInteger logCount = new AtomicInteger();

	// 专门dentry up到cs系统
	public static void uploadFileToCs(HttpUriRequest http, String log) throws Exception{
		// 获得服务名和session等
		String serviceName = null;
		String session = null;
		
		// The host is tested against the markers in this order, so a host containing both beta and
		// .dev. takes the beta branch; a host that matches none gets the last branch.
		if ( CsConfig.getHost().toLowerCase().contains("beta") ){
			serviceName = "preproduction_content_cscommon";	
			session = "<SESSION_BETA>";
		}else if ( CsConfig.getHost().toLowerCase().contains(".dev.") ){
			serviceName = "cscommon";
			session = "<SESSION_DEV>";
		}else if ( CsConfig.getHost().toLowerCase().contains(".debug.") ){
			serviceName = "qa_content_cscommon";
			session = "<SESSION_DEBUG>";
		}else {
			serviceName = "cscommon";
			session = "<SESSION_PRODUCTION>";
		}
		
		// 获得当前日期
		Date date=new Date();
		// Both strings come from the same Date, so the folder's day always matches the first eight
		// digits of the file name.
		SimpleDateFormat format=new SimpleDateFormat("yyyyMMdd");
		String curdate = format.format(date);
		
		SimpleDateFormat formatTime=new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String curTime = formatTime.format(date);
		
		// Names have the form yyyyMMddHHmmssSSS-000001.log; the six digits count this JVM's logs, so
		// two uploads in the same millisecond get different names.
		String name = curTime + "-" + String.format("%06d", logCount.incrementAndGet() % 1000000);
		
		// 构造request
		String uri = HttpClient.getUriPre("/upload");
		
		
		Dentry dentry = new Dentry();
		dentry.setName( name + ".log" );
		// Logs land under /<serviceName>/cs_log/java_sdk/<yyyyMMdd>, one folder per service and
		// day.
		dentry.setPath( "/" + serviceName + "/cs_log/java_sdk/" + curdate );
		dentry.setScope(1);
		
		
		// The JSON text is sent as GBK bytes, not UTF-8.
		byte[] data = log.getBytes("GBK");
		
		HttpRequest r = CsRequestCreator.getUploadCsRequest(dentry, null, data, null);
		r.setMethod(HttpMethod.METHOD_POST);
		r.setHost(CsConfig.getHost());
		r.setUri(uri);
		r.setHeader("session", session);	
		r.setServiceName(serviceName);
		r.setSendLog(false); 
		// 实施发送
		HttpResponse response = null;
        try {
        	response = CsHttpClient.getHttpClient().execute(r, 200);
            // A status other than 200 becomes a CSSDKException, built from the parsed error body
            // when there is one and otherwise from the raw content; the finally block closes the
            // response on every path.
            if (response.getStatusCode() != 200) {
            	// 获取错误信息
            	ErrorResponse errorResponse = response.getErrorResponse();
                if (errorResponse != null) {
                    throw new CSSDKException(errorResponse);
                } else {
                    throw new CSSDKException(response.getResponseContent());
                }
            }				
        } catch (Exception e) {
			throw e;		
        } finally {
            CsHttpUtils.close(response);
        }	
	}
	
	/**
	 * At most 16 uploads run at once, and further tasks wait in an unbounded queue, so queuing a
	 * log never blocks the caller.
	 */
	private final static ThreadPoolExecutor fixedThreadPool = new ThreadPoolExecutor(16, 16,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

	/**
	 * Hands the log to the pool and returns at once; the upload runs on a pool thread, and any
	 * exception from queuing is printed rather than thrown.
	 */
	public static void sendErrorLog(LogInfo log) {

		// 用于调试阶段
		if(CsConfig.getCloseSendLog() ) {
            return;
        }
        try {
    		ErrorSendThread sthread = new ErrorSendThread( log );		
    		fixedThreadPool.execute(sthread);	
        }catch(Exception e)
        {
        	if ( e != null){
            	System.out.println(e.getMessage());
        	}
        }
	}

}
