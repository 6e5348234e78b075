/*
 * Runnable that runs on ErrorSend's pool: it turns its LogInfo into JSON with fastjson, uploads it
 * through ErrorSend.uploadFileToCs, and prints the message of any failure instead of throwing.
 */
package com.nd.sdp.cs.log;

import com.alibaba.fastjson.JSONObject;

import org.apache.http.client.methods.HttpUriRequest;

public class ErrorSendThread implements Runnable{
	private LogInfo log = null;
	private HttpUriRequest http = null;
	
	public ErrorSendThread( LogInfo log ){
		this.log = log;
	}

    @Override
    public void run() {
    	
    	// 转换成json
    	String logStr = JSONObject.toJSONString(this.log);
    	
    	
    	try{
    		ErrorSend.uploadFileToCs(this.http, logStr);
    	}catch(Exception e )
    	{
        	if ( e != null){
            	System.out.println(e.getMessage());
        	}
    	}
    }
}
