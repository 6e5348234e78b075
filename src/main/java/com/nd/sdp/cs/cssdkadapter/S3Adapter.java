/*
 * Uploads a file or byte array to S3-compatible storage in two stages: for each step it first asks
 * the content service (POST /upload/actions/direct, built in getUploadData) for upload parameters,
 * then sends the data with an NdsClient. Payloads whose declared size is at most chunkSize go up
 * in one putObject call. Larger ones use a multipart upload: init, then one parameter request and
 * one part upload per chunk in order, then complete. NdsClient instances are cached per upload
 * host in a static map shared by every adapter instance, and failures are rethrown as
 * CSSDKException.
 */
package com.nd.sdp.cs.cssdkadapter;

import com.alibaba.fastjson.JSONObject;
import com.nd.sdp.cs.bean.Policy;
import com.nd.sdp.cs.bean.UploadParams;
import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.common.HttpClient;
import com.nd.sdp.cs.common.cssdkhttpclient.CsHttpClient;
import com.nd.sdp.cs.common.cssdkhttpclient.CsRequestCreator;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpMethod;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpRequest;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpResponse;
import com.nd.sdp.cs.constant.TokenType;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.nds.NdsClient;
import com.nd.sdp.cs.sdk.Dentry;
import com.nd.sdp.cs.sdk.ExtendUploadData;
import com.nd.sdp.cs.sdk.Host;
import com.nd.sdp.cs.sdk.UploadProgressCallBack;
import com.nd.sdp.cs.utils.ChunkUtils;
import com.nd.sdp.cs.utils.MD5Util;
import com.nd.sdp.cs.utils.ValidateUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class S3Adapter extends PlatformAdapter {

	public static final long chunkMax = 5L * 1024 * 1024;
	/** 分片大小 */
	public static final long chunkSize = 5L * 1024 * 1024;

	/**
	 * Keyed by the upload host string exactly as the server returns it; read and written only
	 * inside the synchronized getNdsClient, which serialises access across threads.
	 */
	private static Map<String, NdsClient> ndsClients = new HashMap<String, NdsClient>();

	@Override
	public Dentry upload(String serviceName,File file,Dentry dentryParams,ExtendUploadData extendUploadData,String session,UploadProgressCallBack uploadCallBack,String tokenSource,Policy policy) throws CSSDKException {
		ValidateUtils.isBlank(file,"file");
		// Passing null for bytes makes the shared overload and its helpers take the file branch;
		// the byte-array overload below does the reverse.
		return upload( serviceName, file, null, dentryParams, extendUploadData,session,uploadCallBack,tokenSource,policy);
	}

	@Override
	public Dentry upload(String serviceName,byte[] bytes,Dentry dentryParams,ExtendUploadData extendUploadData,String session,UploadProgressCallBack uploadCallBack,String tokenSource,Policy policy) throws CSSDKException {
		ValidateUtils.isBlank(bytes,"file");
		return upload( serviceName, null, bytes, dentryParams, extendUploadData,session,uploadCallBack,tokenSource,policy);
	}

	/**
	 * 上传文件，不超过分片大小时整体上传，否则分片上传
	 * 
	 * @return
	 * @throws CSSDKException
	 */
	public Dentry upload(String serviceName,File file,byte[] bytes,Dentry dentryParams,ExtendUploadData extendUploadData,String session, UploadProgressCallBack uploadCallBack,String tokenSource,Policy policy) throws CSSDKException {
		// The choice uses the size declared in dentryParams, not the real length of file or bytes.
		// Example: 5,242,880 bytes (exactly 5 MiB) goes single; 5,242,881 goes chunked.
		if (dentryParams.getInode().getSize() <= chunkSize) {
			return this.uploadSingle(serviceName, file, bytes, dentryParams, extendUploadData, session, uploadCallBack,tokenSource,policy);
		} else {
			return this.uploadChunk(serviceName, file, bytes, dentryParams,extendUploadData,session,uploadCallBack,tokenSource,policy);
		}
	}

	/** 初始化ndsclient */
	private static synchronized NdsClient getNdsClient(String host) throws Exception {
		// 根据host缓存client
		NdsClient ndsClient = ndsClients.get(host);
		// Created once per host and then reused, so the aws flag and link count read from CsConfig
		// at first use stay fixed for that host.
		if (ndsClient == null) {
			if (CsConfig.getAws()) { // aws类型
				String awsHost = host;
				// Hosts without a scheme get plain http; a host already starting with http,
				// including https, is kept as is.
				if (!awsHost.startsWith("http")) {
					awsHost = "http://" + awsHost;
				}
                ndsClient = new NdsClient(new NdsClient.AwsS3(awsHost, CsConfig.getClientLinks()));
    		} else {
    	          ndsClient = new NdsClient(new NdsClient.NdsS3(host, CsConfig.getClientLinks()));

    		}
			ndsClients.put(host, ndsClient);
		}
		return ndsClient;
	}

	/** 分片 */
	public Dentry uploadChunk(String serviceName,File file,byte[] bytes,Dentry dentryParams,ExtendUploadData extendUploadData,String session, UploadProgressCallBack uploadCallBack,String tokenSource,Policy policy)  throws CSSDKException{
		NdsClient ndsClient = null;
		Dentry resDentry=null;
		try {
			long fileSize = dentryParams.getInode().getSize();
			
			//获取参数
	        resDentry=getUploadData(NdsClient.TOKEN_PARAMS_TYPE.INIT_CHUNK,dentryParams, extendUploadData,session, tokenSource,  serviceName, null, null, 0,policy);    
	        // Without upload parameters nothing is uploaded and the init response is handed back
	        // unchanged, possibly null.
	        if(resDentry==null||resDentry.getUploadParams()==null) {
	        	  return resDentry;
	        }
			// A positive chunk size from the server overrides the local 5 MiB default, and that
			// size drives both the chunk count and the offsets below.
			int finalChunkSize = (resDentry.getUploadParams().getChunkSize()>0)?resDentry.getUploadParams().getChunkSize():Long.valueOf(chunkSize).intValue();
			int chunks = ChunkUtils.countChunks(fileSize, finalChunkSize);
			//ndsClient
			ndsClient = getNdsClient(resDentry.getUploadParams().getUploadHost());
			//分片初始化
			String uploadId = ndsClient.initiateMultipartUpload(resDentry.getUploadParams().getMapValue());
			String objectName = resDentry.getUploadParams().getObjectName();
			ArrayList<String> etags = new ArrayList<String>();
			for (int i = 0; i < chunks; i++) {
				int startIndexInclusive = (int) ChunkUtils.countStartIndex(finalChunkSize, i);
				int endIndexExclusive = (int) ChunkUtils.countEndIndex(fileSize, finalChunkSize, i);
				//定位写入块儿
				byte[] chunkBytes = null;
				if(file != null) {
					// Each chunk opens a fresh stream on the file and copies only the range from
					// start to end, so the whole file is never held in memory.
					chunkBytes = ChunkUtils.toByteArray(FileUtils.openInputStream(file), startIndexInclusive, endIndexExclusive);
				} else {
					 chunkBytes=ArrayUtils.subarray(bytes, startIndexInclusive,endIndexExclusive);
				} 
		
				// Every part needs its own parameters from the server; part numbers sent are
				// 1-based (i + 1), while i stays 0-based for offsets.
				Dentry dentryn = getUploadData(NdsClient.TOKEN_PARAMS_TYPE.CHUNK_N, dentryParams, extendUploadData,session, tokenSource,  serviceName, uploadId, objectName, i + 1,policy);    
				//分片写入
		        String etag = ndsClient.multipartUploadPartByStream(dentryn.getUploadParams().getMapValue(),uploadId, new ByteArrayInputStream(chunkBytes), chunkBytes.length);
				//记录相应
				etags.add(etag);
				//最后一片不回调进度
				if (uploadCallBack != null && i<chunks-1) {
					uploadCallBack.onUploadProgressCallBack((long) chunkBytes.length, fileSize, (long) endIndexExclusive);
				}
			}
			//分片完成
			Dentry dentryCom = getUploadData(NdsClient.TOKEN_PARAMS_TYPE.COMPLETE_CHUNK, dentryParams, extendUploadData,session, tokenSource,  serviceName, uploadId, objectName, 0,policy);    
        	ndsClient.completeMultipartUpload(dentryCom.getUploadParams().getMapValue(),uploadId, etags);
        	
		} catch (Exception e) {
			// Any failure, including IO while reading chunks, is rethrown as CSSDKException with
			// the original as cause.
			throw new CSSDKException(e);
		}
		// The result is the dentry from the init request, not the one from the completion request.
		return resDentry;

	}

	// md5(md5+chunk数量+path+文件名+chunkSize)+"_"+文件名
	private String getUploadTempFilename(String md5, int chunks, long chunkSize, String path, String name) {
		return MD5Util.md5(md5 + chunks + path + name + chunkSize) + "_" + name;
	}

	/**
	 * Requests upload parameters from the content service for one upload step. The host argument
	 * takes the caller's tokenSource and only picks the service host through Host.getUploadHost.
	 */
	private Dentry getUploadData(int chunkType, Dentry dentryParams, ExtendUploadData extendUploadData,String session, String host, String serviceName, String uploadId, String objectName, int chunkNum,Policy policy) throws Exception {
		Map<String, Object> tokenParams = new HashMap<String, Object>();
		// CHUNK_N sends upload id, object name and part number; COMPLETE_CHUNK sends only id and
		// name; init and single steps send an empty JSON object.
		switch (chunkType) {
		case NdsClient.TOKEN_PARAMS_TYPE.CHUNK_N:
			tokenParams.put("uploadId", uploadId);
			tokenParams.put("objectName", objectName);
			tokenParams.put("chunkNum", chunkNum);
			break;
		case NdsClient.TOKEN_PARAMS_TYPE.COMPLETE_CHUNK:
			tokenParams.put("uploadId", uploadId);
			tokenParams.put("objectName", objectName);
			break;
		default:
			break;
		}
		HttpRequest r = CsRequestCreator.getUploadCsRequest(dentryParams, extendUploadData, null, null, chunkType, JSONObject.toJSONString(tokenParams));
		r.setMethod(HttpMethod.METHOD_POST);
		String uploadHost = Host.getUploadHost(host,serviceName);
		r.setHost(uploadHost);
		String uri = HttpClient.getUriPre("/upload/actions/direct");
		// rename is always the first query parameter, so the optional ones after it can all start
		// with "&".
		uri += "?rename=" + extendUploadData.isRename();
		if (extendUploadData.getRegionName() != null)
			uri += "&regionName=" + extendUploadData.getRegionName();
		if (extendUploadData.getBucketName() != null)
			uri += "&bucketName=" + extendUploadData.getBucketName();
		// A non-blank session is sent both as a query parameter and as a header.
		if (StringUtils.isNotBlank(session)) {
			uri += "&session=" + session;
			r.setHeader("session", session);
		}

		r.setUri(uri);
		r.setServiceName(serviceName);
		// With a policy that supplies tokens itself, the token is built from the request params
		// already set on r; otherwise, including when policy is null, setTokenSign signs the
		// request.
		if(policy!=null&&policy.haveIGetToken()) {
			String params = r.getParams();
			r.setToken(policy.getTokenInfo(TokenType.UPLOAD_DIRECT, dentryParams.toPolicyPath(extendUploadData), dentryParams.toPolicyDentryId(), params));
		} else {
			r.setTokenSign(policy, dentryParams.toPolicyPath(extendUploadData), dentryParams.toPolicyDentryId());
		}
		HttpResponse response = CsHttpClient.getHttpClient().execute(r, 200);
		Dentry resDentry;
		switch (chunkType) {
			case NdsClient.TOKEN_PARAMS_TYPE.CHUNK_N:
			case NdsClient.TOKEN_PARAMS_TYPE.COMPLETE_CHUNK:
				// Per-part and completion responses may hold the upload parameters at top level
				// rather than nested, so the same body is parsed again as UploadParams when the
				// nested field is missing.
				Dentry upa = JSONObject.parseObject(response.getResponseContent(), Dentry.class);
				if (upa.getUploadParams() == null) {
					UploadParams up = JSONObject.parseObject(response.getResponseContent(), UploadParams.class);
					upa.setUploadParams(up);
				}
				return upa;
			default:
				resDentry = JSONObject.parseObject(response.getResponseContent(), Dentry.class);
		}
		return resDentry;
	}

	public Dentry uploadSingle(String serviceName,File file,byte[] bytes,Dentry dentryParams,ExtendUploadData extendUploadData,String session,UploadProgressCallBack uploadCallBack,String tokenSource,Policy policy) throws CSSDKException {
		Dentry resDentry=null;
		try {
			resDentry=getUploadData(NdsClient.TOKEN_PARAMS_TYPE.SINGLE,dentryParams, extendUploadData,session, tokenSource,  serviceName, null, null, 0,policy);
			// As with chunked uploads, a response without upload parameters is returned without
			// sending any data.
			if(resDentry!=null&&resDentry.getUploadParams()!=null) {
				NdsClient ndsClient=getNdsClient(resDentry.getUploadParams().getUploadHost());
				if(file!=null) {
					// A file is handed to the client directly; byte arrays are wrapped in a stream
					// with their exact length.
					ndsClient.putObject(resDentry.getUploadParams().getMapValue(), file);
				} else {
					ndsClient.putObject(resDentry.getUploadParams().getMapValue(), new ByteArrayInputStream(bytes), bytes.length);
				}
			}
		} catch (Exception e) {
			throw new CSSDKException(e);
		}
		return resDentry;
	}

}
