/*
 * Command-line upload that takes six arguments instead of seven and builds the remote path itself
 * as "/" + service name + "/" + name. It registers host and key pair, uploads synchronously and
 * pretty-prints the returned Dentry as JSON.
 */
import com.alibaba.fastjson.JSON;
import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.core.CSClient;
import com.nd.sdp.cs.inter.IGetTokenFactory;
import com.nd.sdp.cs.sdk.Dentry;

public class Main1 {
	public static void main(String[] args) throws Exception {
		String csHost = args[0];
		String csServiceName = args[1];
		String csServiceAccessKey = args[2];
		String csServiceSecretKey = args[3];
		String localFilePath = args[4];
		
		String path = "/"+csServiceName;
		String name = args[5];
		// Example: service "demo" and name "a.txt" give the remote path "/demo/a.txt".
		String remotePath = path+"/"+name;
		Dentry d = new Dentry();
		d.setPath(path);
		d.setName(name);
		d.setScope(1);
		
		CsConfig.setHost(csHost);
		CsConfig.addTokenKey(csServiceName,csServiceAccessKey,csServiceSecretKey);//1.添加sdk对服务token的管理
		Dentry rst = CSClient.uploadSync(csServiceName, localFilePath, remotePath
				, null//CheckSum文件校验方式,如果是分片文件，必须为null
				, 1
				, IGetTokenFactory.getIToken(0,csServiceName)
				, null//UploadFileInfo 要上传的 文件和数据流
				);
		// The true flag makes fastjson indent the JSON output.
		System.out.println(JSON.toJSONString(rst,true));
		
	}
}
