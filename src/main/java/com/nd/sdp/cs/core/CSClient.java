package com.nd.sdp.cs.core;

import com.nd.sdp.cs.bean.Policy;
import com.nd.sdp.cs.bean.UploadEntity;
import com.nd.sdp.cs.inter.IGetToken;
import com.nd.sdp.cs.sdk.Dentry;
import com.nd.sdp.cs.sdk.ExtendUploadData;
import com.nd.sdp.cs.utils.ValidateUtils;

/**
 * One-call uploads by token.
 */
public class CSClient {

    /**
     * Uploads a local file to remotePath, e.g. "/demo/a.txt", and returns the server's dentry.
     * checkSum, when given, is sent as the file's MD5.
     */
    public static Dentry uploadSync(String serviceName, String localFilePath, String remotePath, String checkSum,
                                    int scope, IGetToken iGetToken, ExtendUploadData uploadFileInfo) throws Exception {
        UploadEntity target = new UploadEntity();
        target.setPath(remotePath);
        ValidateUtils.checkUploadPath(target);
        Dentry dentry = new Dentry();
        dentry.setPath(target.getPath());
        dentry.setName(target.getName());
        dentry.setScope(scope);
        dentry.getInode().setMd5(checkSum);
        return dentry.uploadByToken(serviceName, localFilePath, uploadFileInfo, null, Policy.getPolicy(iGetToken));
    }
}
