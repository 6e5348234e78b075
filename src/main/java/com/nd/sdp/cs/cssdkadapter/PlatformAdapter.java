package com.nd.sdp.cs.cssdkadapter;

import com.nd.sdp.cs.bean.Policy;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.sdk.Dentry;
import com.nd.sdp.cs.sdk.ExtendUploadData;
import com.nd.sdp.cs.sdk.UploadProgressCallBack;

import java.io.File;

/**
 * 
 * @describe 对外平台适配接口类
 */
public abstract class PlatformAdapter {
	/** 上传文件 */
	public abstract Dentry upload(String serviceName,File file,Dentry dentryParams,ExtendUploadData extendUploadData,String session,UploadProgressCallBack uploadCallBack,String tokenSource,Policy policy) throws CSSDKException ;

	/** 上传字节数据 */
	public abstract Dentry upload(String serviceName,byte[] bytes,Dentry dentryParams,ExtendUploadData extendUploadData,String session,UploadProgressCallBack uploadCallBack,String tokenSource,Policy policy) throws CSSDKException ;
}
