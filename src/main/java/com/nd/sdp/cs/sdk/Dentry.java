/*
 * Models one content-service entry as a fastjson-mapped bean and holds the SDK calls that create,
 * upload, fetch, list, move, copy and delete entries. Instance methods read the bean's own fields
 * as request data, while static methods take every value as an argument. Overloads funnel into
 * workers that validate input, build an HttpRequest, authenticate by session or Policy, run it
 * through CsHttpClient against an expected status and parse the JSON reply. Uploads go through a
 * platform adapter or straight to the service in resumable chunks. Downloads walk host lists,
 * follow redirects with failover and resume local files from temp files.
 */
package com.nd.sdp.cs.sdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.nd.sdp.cs.bean.BatchCreateTempURLParm;
import com.nd.sdp.cs.bean.BatchTempURLResultBean;
import com.nd.sdp.cs.bean.NewTokenInfo;
import com.nd.sdp.cs.bean.Policy;
import com.nd.sdp.cs.bean.ResponseToken;
import com.nd.sdp.cs.bean.TempURLBean;
import com.nd.sdp.cs.bean.UploadParams;
import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.common.HttpClient;
import com.nd.sdp.cs.common.cssdkhttpclient.CsHttpClient;
import com.nd.sdp.cs.common.cssdkhttpclient.CsHttpUtils;
import com.nd.sdp.cs.common.cssdkhttpclient.CsRequestCreator;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpMethod;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpRequest;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpResponse;
import com.nd.sdp.cs.constant.ConfigConstant;
import com.nd.sdp.cs.constant.TokenType;
import com.nd.sdp.cs.cssdkadapter.PlatformAdapter;
import com.nd.sdp.cs.cssdkadapter.PlatformAdapterBuilder;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.exception.ClientException;
import com.nd.sdp.cs.exception.WriteException;
import com.nd.sdp.cs.inter.IGetProtectionToken;
import com.nd.sdp.cs.inter.IGetSession;
import com.nd.sdp.cs.inter.IGetToken;
import com.nd.sdp.cs.log.ErrorSend;
import com.nd.sdp.cs.log.LogInfo;
import com.nd.sdp.cs.utils.ChunkUtils;
import com.nd.sdp.cs.utils.CsUrlUtils;
import com.nd.sdp.cs.utils.MD5Util;
import com.nd.sdp.cs.utils.SdkFileUtils;
import com.nd.sdp.cs.utils.ValidateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.utils.URIBuilder;

/**
 * Dentry对应文件
 */
public class Dentry {
    /**
     * Mapped to the JSON key dentry_id. When set, it is the id that toPolicyDentryId hands to
     * policy signing, ahead of parentId. The edit call requires it, and the deprecated
     * quick-upload overloads clear it before sending.
     */
    @JSONField(name = "dentry_id")
    private String dentryId;
    @JSONField(name = "service_id")
    private String serviceId;
    /**
     * Parent locator used by create and uploadStats. When it is not blank it is sent instead of
     * path, and it is the fallback id for policy signing when dentryId is blank.
     */
    @JSONField(name = "parent_id")
    private String parentId;
    /**
     * Directory part of the entry's location. Joined with name as path + "/" + name for policy
     * signing, for example "/docs" and "a.txt" give "/docs/a.txt".
     */
    private String path;
    private Integer type;
    @JSONField(name = "inode_id")
    private String inodeId;
    private String name;
    /**
     * Sent by edit only when non-null, so leaving it null keeps the server value unchanged in that
     * request.
     */
    @JSONField(name = "other_name")
    private String otherName;
    /**
     * Free-form metadata. Edit converts it with JSONObject.toJSON and sends it only when non-null.
     */
    private Map<String, Object> info;
    private Integer scope;
    private Long uid;
    private Integer hits;
    @JSONField(name = "create_at")
    private Long createAt;
    @JSONField(name = "update_at")
    private Long updateAt;
    @JSONField(name = "expire_at")
    private Long expireAt;
    private Integer flag;
    /**
     * Created eagerly so the upload paths can store the computed md5 and size on it without a null
     * check. The direct upload path still recreates it if setInode(null) left it empty.
     */
    private Inode inode = new Inode();
    /**
     * Filled when a platform-adapter upload needs a confirming step. uploadThrid calls
     * updateDentry only when this is non-null, and then clears it on the object it returns.
     */
    @JSONField(name = "upload_params")
    private UploadParams uploadParams;
    /**
     * Set from the HTTP response after uploads, quick uploads, the confirm step and copyBySrcUrl,
     * so callers can read what the server returned alongside the entry.
     */
    private ResponseToken responseToken;

    /**
     * Confirms an adapter upload by sending PUT /dentries/actions/valid with the entry path and
     * inode id, signed with the given policy, and parses the reply into a new Dentry. It is called
     * only from uploadThrid. A null result means the server answered that nothing needed updating,
     * and uploadThrid passes that null on to its caller.
     */
    private Dentry updateDentry(String serviceName, String session, String path, String host, String inodeId, Policy policy) throws CSSDKException {
        try {
            ValidateUtils.isBlank(path, "path");
            HttpRequest r = new HttpRequest(host, serviceName);
            r.setMethod(HttpMethod.METHOD_PUT);
            r.setServiceName(serviceName);
            String uri = HttpClient.getUriPre("/dentries/actions/valid");
            // Path and inodeId are appended to the query exactly as given; no encoding happens
            // here. A path with "&" or spaces would therefore reach the server in that raw form.
            uri = uri + "?" + "path=" + path + "&inodeId=" + inodeId;
            r.setHeader("Content-Type", "application/json");
            r.setUriSession(uri, session);
            r.setTokenSign(policy);
            HttpResponse httpResponse = null;
            try {
                httpResponse = CsHttpClient.getHttpClient().execute(r, 200);
                // The body is parsed before the finally block closes the response, so the content
                // must be read here and not after the try.
                Dentry resDentry = JSONObject.parseObject(httpResponse.getResponseContent(), Dentry.class);
                resDentry.setResponseToken(ResponseToken.getResponseToken(httpResponse));
                return resDentry;
            } catch (CSSDKException e) {
                // 服务端返回“无需更新”时返回null
                if (e.getMessage().contains("无需更新")) {
                    // Only an SDK error whose message contains that text becomes null; any other
                    // CSSDKException is rethrown unchanged on the next line.
                    return null;
                } else {
                    throw e;
                }
            } catch (Exception e) {
                // Parsing or transport failures that are not SDK exceptions are wrapped, so
                // callers see only CSSDKException from this method.
                throw new CSSDKException(e);
            } finally {
                // Closing runs for success and failure alike, which is why the response content is
                // consumed inside the try.
                CsHttpUtils.close(httpResponse);
            }
        } catch (CSSDKException e) {
            // The outer handler covers validation and request setup, rethrowing SDK errors as they
            // are and wrapping the rest.
            throw e;
        } catch (Exception e) {
            throw new CSSDKException(e);
        }
    }

    /**
     * Chooses the path that an upload policy or token is computed over. An explicit filePath in
     * the extra data wins; otherwise the bean's path and name are joined. A null extendUploadData
     * behaves like one with no filePath.
     */
    public String toPolicyPath(ExtendUploadData extendUploadData) {
        String filePath = null;
        if (extendUploadData != null) {
            filePath = extendUploadData.getFilePath();
        }
        return toPolicyPath(filePath);
    }

    /**
     * Blank means null, empty or whitespace, so a filePath of "  " falls through. With path "/a"
     * and name "b.txt" the result is "/a/b.txt"; if either is blank the result is null.
     */
    private String toPolicyPath(String filePath) {
        if (StringUtils.isNotBlank(filePath)) {
            return filePath;
        }
        if (StringUtils.isNotBlank(path) && StringUtils.isNotBlank(name)) {
            return path + "/" + name;
        }
        return null;
    }

    /**
     * Picks the id for policy signing: dentryId first, then parentId, else null. A quick upload
     * that cleared dentryId is therefore signed against the parent.
     */
    public String toPolicyDentryId() {
        if (StringUtils.isNotBlank(dentryId)) {
            return dentryId;
        }
        if (StringUtils.isNotBlank(parentId)) {
            return parentId;
        }
        return null;
    }

    /**
     * Sends one POST to /upload on the upload host, with a body built by CsRequestCreator from
     * this bean, the extra data and either bytes or file. Called only by uploadCs, once for a
     * small payload or once per chunk, and the caller reads and parses the returned response.
     * extendUploadData must be non-null here because isRename is read from it.
     */
    private HttpResponse uploadFileToCs(String serviceName, byte[] bytes, File file, ExtendUploadData extendUploadData,
                                        String session, String host, Policy policy) throws Exception {
        String uri = HttpClient.getUriPre("/upload");

        HttpRequest r = CsRequestCreator.getUploadCsRequest(this, extendUploadData, bytes, file);
        r.setMethod(HttpMethod.METHOD_POST);
        r.setHost(Host.getUploadHost(host, serviceName));
        // The rename flag is added before the session so it is part of the final URI that the
        // token or signature covers.
        uri = uri + "?rename=" + extendUploadData.isRename();
        r.setUriSession(uri, session);

        r.setServiceName(serviceName);
        // A policy with a token provider gets a freshly requested UPLOAD_NORMAL token over the
        // request's current parameters; otherwise setTokenSign is used, which is also the path
        // taken for session-only calls where policy is null.
        if (policy != null && policy.haveIGetToken()) {
            String params = r.getParams();
            r.setToken(policy.getTokenInfo(TokenType.UPLOAD_NORMAL, toPolicyPath(extendUploadData), toPolicyDentryId(), params));
        } else {
            r.setTokenSign(policy, toPolicyPath(extendUploadData), toPolicyDentryId());
        }
        // Any status other than 200 surfaces as an exception from CsHttpClient, so callers only
        // ever parse successful replies.
        return CsHttpClient.getHttpClient().execute(r, 200);
    }

    /**
     * Uploads a local file through the platform adapter chosen from the service's platform. It
     * validates input, stores md5 and size on the inode, lets the adapter upload, optionally
     * confirms the result through updateDentry and then reports completion once to the callback.
     * The result is the server's entry, or null when the confirm step says nothing needed
     * updating.
     */
    private Dentry uploadThrid(String serviceName, File file, ExtendUploadData extendUploadData, String session,
                               UploadProgressCallBack uploadCallBack, String host, Policy policy) throws CSSDKException {
        Dentry dentry = null;
        try {
            // A missing extra-data object is replaced with an empty one so later getFilePath calls
            // and the adapter never see null.
            if (extendUploadData == null) {
                extendUploadData = new ExtendUploadData();
            }
            ValidateUtils.isBlank(serviceName, "serviceName");
            ValidateUtils.sessionOrToken(serviceName, session, policy);
            ValidateUtils.isBlank(file, "file");
            // Checked against this bean, so path and name, or an explicit filePath, must be
            // acceptable before any network work starts.
            ValidateUtils.checkUploadPath(this, extendUploadData.getFilePath());
            Service service = Service.getService(serviceName, host);
            PlatformAdapter pa = PlatformAdapterBuilder.builder(service.getPlatform());
            // The digest is computed over the whole file before uploading; a blank result aborts
            // with an SDK error instead of sending an entry without a checksum.
            String md5 = MD5Util.md5(file);
            if (StringUtils.isBlank(md5)) {
                throw new CSSDKException("文件md5计算出错！");
            }
            // Stored on the inode before the adapter call because the adapter receives this bean
            // and can read these values from it.
            inode.setMd5(md5);
            inode.setSize(file.length());

            dentry = pa.upload(serviceName, file, this, extendUploadData, session, uploadCallBack, host, policy);
            Policy resPolicy = null;
            // Token callers get a new manage policy with the same uid and role, limited to the
            // path the adapter returned; session callers keep resPolicy null and updateDentry
            // signs without a policy.
            if (policy != null) {
                resPolicy = Policy.getManagePolicy(policy.getUid(), policy.getRole());
                resPolicy.setPath(dentry.getPath());
            }
            // The adapter's result is used without a null check, so this line relies on the
            // adapter returning an entry.
            if (dentry.getUploadParams() != null) {
                dentry = updateDentry(serviceName, session, dentry.getPath(), host, dentry.getInodeId(), resPolicy);
            }
            if (dentry != null) {
                // Clearing uploadParams means callers never receive the adapter's intermediate
                // upload parameters on the returned entry.
                dentry.setUploadParams(null);
            }
            // The callback receives the file length three times, marking the upload as fully done
            // once the whole sequence has finished.
            if (uploadCallBack != null) {
                uploadCallBack.onUploadProgressCallBack(file.length(), file.length(), file.length());
            }
            return dentry;
        } catch (CSSDKException e) {
            throw e;
        } catch (Exception e) {
            // Any non-SDK failure from validation, hashing or the adapter is wrapped so the method
            // throws only CSSDKException.
            throw new CSSDKException(e);
        }
    }

    /**
     * Byte-array twin of the file variant: the same validation, md5 and size bookkeeping, adapter
     * upload and optional confirm step, with the length taken from the array instead of the file.
     */
    private Dentry uploadThrid(String serviceName, byte[] bytes, ExtendUploadData extendUploadData, String session,
                               UploadProgressCallBack uploadCallBack, String host, Policy policy) throws CSSDKException {
        Dentry dentry = null;
        try {
            if (extendUploadData == null) {
                extendUploadData = new ExtendUploadData();
            }
            ValidateUtils.isBlank(serviceName, "serviceName");
            ValidateUtils.sessionOrToken(serviceName, session, policy);
            ValidateUtils.isBlank(bytes, "file");
            ValidateUtils.checkUploadPath(this, extendUploadData.getFilePath());
            Service service = Service.getService(serviceName, host);
            PlatformAdapter pa = PlatformAdapterBuilder.builder(service.getPlatform());
            String md5 = MD5Util.md5(bytes);
            if (StringUtils.isBlank(md5)) {
                throw new CSSDKException("文件md5计算出错！");
            }
            inode.setMd5(md5);
            // The array length is widened to long so the inode and the progress callback get the
            // same size type as the file path uses.
            long fileSize = Long.valueOf(bytes.length);
            inode.setSize(fileSize);

            dentry = pa.upload(serviceName, bytes, this, extendUploadData, session, uploadCallBack, host, policy);
            Policy resPolicy = null;
            if (policy != null) {
                resPolicy = Policy.getManagePolicy(policy.getUid(), policy.getRole());
                resPolicy.setPath(dentry.getPath());
            }
            // As in the file variant, a non-null uploadParams triggers the confirm call, whose
            // null result is returned as is.
            if (dentry.getUploadParams() != null) {
                dentry = updateDentry(serviceName, session, dentry.getPath(), host, dentry.getInodeId(), resPolicy);
            }
            if (dentry != null) {
                dentry.setUploadParams(null);
            }
            if (uploadCallBack != null) {
                uploadCallBack.onUploadProgressCallBack(fileSize, fileSize, fileSize);
            }
            return dentry;
        } catch (CSSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new CSSDKException(e);
        }
    }

    /**
     * Uploads a file straight to the service. Files of at least ConfigConstant.chunkMax bytes go
     * in chunks of ConfigConstant.chunkSize with resume support; smaller ones, empty files
     * included, go in one request. In chunked mode the first response carrying dentry_id is parsed
     * and returned; if no chunk response carries it, the method returns null.
     */
    private Dentry uploadCs(String serviceName, File file, ExtendUploadData extendUploadData, String session,
                            UploadProgressCallBack uploadCallBack, String host, Policy policy) throws Exception {
        if (extendUploadData == null) {
            extendUploadData = new ExtendUploadData();
        }
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.sessionOrToken(serviceName, session, policy);
        ValidateUtils.checkUploadPath(this, extendUploadData.getFilePath());
        long fileLength = file.length();
        //允许上传空文件
        if (fileLength >= ConfigConstant.chunkMax) {
            // The chunk count is written into the extra data so every chunk request tells the
            // server how many parts to expect.
            int chunks = ChunkUtils.countChunks(fileLength, ConfigConstant.chunkSize);
            extendUploadData.setChunks(chunks);
            if (inode == null) {
                inode = new Inode();
            }
            inode.setSize(fileLength);
            Map<String, Object> stats = null;
            // A failed status query is not fatal: the catch prints the message, leaves stats null
            // and the upload starts from chunk 0.
            try {
                Policy statspolicy = null;
                // The status query is signed only for policies without a token provider: a manage
                // policy with the caller's uid and role, limited to filePath when given, else to
                // the bean's path alone.
                if (policy != null && !policy.haveIGetToken()) {
                    statspolicy = Policy.getManagePolicy(policy.getUid(), policy.getRole());
                    if (StringUtils.isNotBlank(extendUploadData.getFilePath())) {
                        statspolicy.setPath(extendUploadData.getFilePath());
                    } else {
                        statspolicy.setPath(getPath());
                    }
                }
                // Passing false turns off error logging for this status call, unlike the public
                // uploadStats overload.
                stats = uploadStats(serviceName, chunks, session, false, statspolicy);
            } catch (Exception e) {
                //stats为空
                if (e != null)
                    System.out.println(e.getMessage());
                stats = null;
            }
            int i = 0;
            // The resume point is the number of entries the status map holds: with 5 chunks and 2
            // entries, the loop starts at i = 2 and sends chunks 2, 3 and 4. With 5 entries it
            // sends nothing and returns null.
            if (stats != null && stats.size() > 0) {
                //断点续传
                i = stats.size();
            }
            for (; i < chunks; i++) {
                extendUploadData.setChunk(i);
                // Chunk i covers the byte range from the start index, inclusive, to the end index,
                // exclusive, both computed by ChunkUtils from chunkSize, i and the file length.
                long startIndexInclusive = ChunkUtils.countStartIndex(ConfigConstant.chunkSize, i);
                long endIndexExclusive = ChunkUtils.countEndIndex(fileLength, ConfigConstant.chunkSize, i);
                // Each chunk opens a new stream on the file and lets ChunkUtils read just that
                // slice into memory, so at most one chunk's bytes are held at a time.
                byte[] chunkBytes = ChunkUtils.toByteArray(FileUtils.openInputStream(file), startIndexInclusive, endIndexExclusive);
                extendUploadData.setChunk(i);
                // chunkSize records the real length of this slice and pos its offset in the file,
                // telling the server where these bytes belong.
                extendUploadData.setChunkSize(chunkBytes.length);
                extendUploadData.setPos(startIndexInclusive);

                // Bytes are passed and file is null, so the request body carries only this slice.
                HttpResponse httpResponse = uploadFileToCs(serviceName, chunkBytes, null, extendUploadData, session, host,
                        policy);
                String content = httpResponse.getResponseContent();
                // Progress arguments are this chunk's length, the total length and the end offset
                // reached, so the third value grows toward the total.
                if (uploadCallBack != null) {
                    uploadCallBack.onUploadProgressCallBack((long) chunkBytes.length, fileLength, endIndexExclusive);
                }
                // A reply containing the text dentry_id is treated as the finished entry and ends
                // the loop early; any other reply means more chunks are expected.
                if (content.contains("dentry_id")) {
                    Dentry resDentry = JSONObject.parseObject(content, Dentry.class);
                    resDentry.setResponseToken(ResponseToken.getResponseToken(httpResponse));
                    return resDentry;
                }
            }
            // Reached when no chunk reply carried dentry_id, including when the status map already
            // covered every chunk.
            return null;
        } else {
            // Below the threshold the whole file goes in one request with bytes null and file set.
            HttpResponse httpResponse = uploadFileToCs(serviceName, null, file, extendUploadData, session, host, policy);
            String content = httpResponse.getResponseContent();
            if (uploadCallBack != null) {
                uploadCallBack.onUploadProgressCallBack(file.length(), file.length(), file.length());
            }
            // The single-request reply is parsed directly, with no dentry_id check.
            Dentry resDentry = JSONObject.parseObject(content, Dentry.class);
            resDentry.setResponseToken(ResponseToken.getResponseToken(httpResponse));
            return resDentry;
        }
    }

    /**
     * Same plan as the file variant over an in-memory array: one request below chunkMax, otherwise
     * resumable chunks cut out of the array.
     */
    private Dentry uploadCs(String serviceName, byte[] bytes, ExtendUploadData extendUploadData, String session,
                            UploadProgressCallBack uploadCallBack, String host, Policy policy) throws Exception {
        if (extendUploadData == null) {
            extendUploadData = new ExtendUploadData();
        }
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.sessionOrToken(serviceName, session, policy);
        ValidateUtils.isBlank(bytes, "bytes");
        ValidateUtils.checkUploadPath(this, extendUploadData.getFilePath());

        if (bytes.length >= ConfigConstant.chunkMax) {
            int chunks = ChunkUtils.countChunks(bytes.length, ConfigConstant.chunkSize);
            extendUploadData.setChunks(chunks);
            if (inode == null) {
                inode = new Inode();
            }
            inode.setSize((long) bytes.length);
            Map<String, Object> stats = null;
            try {
                Policy statspolicy = null;
                // Here a manage policy is built for any non-null policy, limited to filePath when
                // given, otherwise to path + "/" + name.
                if (policy != null) {
                    statspolicy = Policy.getManagePolicy(policy.getUid(), policy.getRole());
                    if (StringUtils.isNotBlank(extendUploadData.getFilePath())) {
                        statspolicy.setPath(extendUploadData.getFilePath());
                    } else {
                        statspolicy.setPath(getPath() + "/" + getName());
                    }
                }
                stats = uploadStats(serviceName, chunks, session, false, statspolicy);
            } catch (Exception e) {
                //stats为空
                if (e != null)
                    System.out.println(e.getMessage());
                stats = null;
            }
            int i = 0;
            if (stats != null && stats.size() > 0) {
                //断点续传
                i = stats.size();
            }
            for (; i < chunks; i++) {
                extendUploadData.setChunk(i);
                // Offsets are narrowed to int because ArrayUtils.subarray takes int indexes.
                int startIndexInclusive = (int) ChunkUtils.countStartIndex(ConfigConstant.chunkSize, i);
                int endIndexExclusive = (int) ChunkUtils.countEndIndex(bytes.length, ConfigConstant.chunkSize, i);
                // subarray copies the slice from start up to but not including end into a new
                // array for this request.
                byte[] chunkBytes = ArrayUtils.subarray(bytes, startIndexInclusive, endIndexExclusive);
                extendUploadData.setChunk(i);
                extendUploadData.setChunkSize(chunkBytes.length);
                extendUploadData.setPos((long) startIndexInclusive);

                HttpResponse httpResponse = uploadFileToCs(serviceName, chunkBytes, null, extendUploadData, session, host,
                        policy);
                String content = httpResponse.getResponseContent();
                if (uploadCallBack != null) {
                    uploadCallBack.onUploadProgressCallBack((long) chunkBytes.length, (long) bytes.length, (long) endIndexExclusive);
                }
                if (content.contains("dentry_id")) {
                    Dentry resDentry = JSONObject.parseObject(content, Dentry.class);
                    resDentry.setResponseToken(ResponseToken.getResponseToken(httpResponse));
                    return resDentry;
                }
            }
            return null;
        } else {
            HttpResponse httpResponse = uploadFileToCs(serviceName, bytes, null, extendUploadData, session, host, policy);
            String content = httpResponse.getResponseContent();
            if (uploadCallBack != null) {
                uploadCallBack.onUploadProgressCallBack((long) bytes.length, (long) bytes.length, (long) bytes.length);
            }
            Dentry resDentry = JSONObject.parseObject(content, Dentry.class);
            resDentry.setResponseToken(ResponseToken.getResponseToken(httpResponse));
            return resDentry;

        }
    }

    /**
     * Convenience form that passes a null host.
     */
    public Dentry upload(String serviceName, String localUri, ExtendUploadData extendUploadData, String session,
                         UploadProgressCallBack uploadCallBack) throws Exception {
        return upload(serviceName, localUri, extendUploadData, session, uploadCallBack, null);
    }

    /**
     * Requires a non-blank session here, then wraps localUri in a File and delegates to the File
     * overload.
     */
    @Deprecated
    public Dentry upload(String serviceName, String localUri, ExtendUploadData extendUploadData, String session,
                         UploadProgressCallBack uploadCallBack, String host) throws Exception {

        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(session, "session");
        ValidateUtils.isBlank(localUri, "localUri");
        File file = new File(localUri);
        ValidateUtils.isBlank(file, "file");
        return upload(serviceName, file, extendUploadData, session, uploadCallBack, host);
    }

    public Dentry upload(String serviceName, File file, ExtendUploadData extendUploadData, String session,
                         UploadProgressCallBack uploadCallBack) throws Exception {
        return upload(serviceName, file, extendUploadData, session, uploadCallBack, null);
    }

    /**
     * Routing rule shared by upload overloads: the adapter path is used when Service.isThridUpload
     * reports so for this service and host, or when the extra data forces it; otherwise the direct
     * path. Policy is null, so authentication relies on the session.
     */
    @Deprecated
    public Dentry upload(String serviceName, File file, ExtendUploadData extendUploadData, String session,
                         UploadProgressCallBack uploadCallBack, String host) throws Exception {
        if (Service.isThridUpload(serviceName, host) || (extendUploadData != null && extendUploadData.isForceThirdUpload())) {
            return uploadThrid(serviceName, file, extendUploadData, session, uploadCallBack, host, null);
        }
        return uploadCs(serviceName, file, extendUploadData, session, uploadCallBack, host, null);
    }

    public Dentry upload(String serviceName, byte[] bytes, ExtendUploadData extendUploadData, String session,
                         UploadProgressCallBack uploadCallBack) throws Exception {
        return upload(serviceName, bytes, extendUploadData, session, uploadCallBack, null);
    }

    @Deprecated
    public Dentry upload(String serviceName, byte[] bytes, ExtendUploadData extendUploadData, String session,
                         UploadProgressCallBack uploadCallBack, String host) throws Exception {
        if (Service.isThridUpload(serviceName, host) || (extendUploadData != null && extendUploadData.isForceThirdUpload())) {
            return uploadThrid(serviceName, bytes, extendUploadData, session, uploadCallBack, host, null);
        }
        return uploadCs(serviceName, bytes, extendUploadData, session, uploadCallBack, host, null);
    }

    /**
     * Token-based upload from a local path; the host is left null.
     */
    public Dentry uploadByToken(String serviceName, String localUri, ExtendUploadData extendUploadData,
                                UploadProgressCallBack uploadCallBack, Policy policy) throws Exception {
        return uploadByToken(serviceName, localUri, extendUploadData, uploadCallBack, null, policy);
    }

    private Dentry uploadByToken(String serviceName, String localUri, ExtendUploadData extendUploadData,
                                 UploadProgressCallBack uploadCallBack, String host, Policy policy) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(localUri, "localUri");
        File file = new File(localUri);
        ValidateUtils.isBlank(file, "file");
        return uploadByToken(serviceName, file, extendUploadData, uploadCallBack, null, policy);
    }

    public Dentry uploadByToken(String serviceName, File file, ExtendUploadData extendUploadData,
                                UploadProgressCallBack uploadCallBack, Policy policy) throws Exception {
        return uploadByToken(serviceName, file, extendUploadData, uploadCallBack, null, policy);
    }

    /**
     * Same routing as the session upload, but session is null throughout, so the policy alone
     * authenticates every request.
     */
    private Dentry uploadByToken(String serviceName, File file, ExtendUploadData extendUploadData,
                                 UploadProgressCallBack uploadCallBack, String host, Policy policy) throws Exception {
        ValidateUtils.isBlank(serviceName, policy, "upload");
        if (Service.isThridUpload(serviceName, host) || (extendUploadData != null && extendUploadData.isForceThirdUpload())) {
            return uploadThrid(serviceName, file, extendUploadData, null, uploadCallBack, host, policy);
        }
        return uploadCs(serviceName, file, extendUploadData, null, uploadCallBack, host, policy);
    }

    public Dentry uploadByToken(String serviceName, byte[] bytes, ExtendUploadData extendUploadData,
                                UploadProgressCallBack uploadCallBack, Policy policy) throws Exception {
        return uploadByToken(serviceName, bytes, extendUploadData, uploadCallBack, null, policy);
    }

    public Dentry uploadByToken(String serviceName, byte[] bytes, ExtendUploadData extendUploadData,
                                UploadProgressCallBack uploadCallBack, String host, Policy policy) throws Exception {
        ValidateUtils.isBlank(serviceName, policy, "upload");
        if (Service.isThridUpload(serviceName, host) || (extendUploadData != null && extendUploadData.isForceThirdUpload())) {
            return uploadThrid(serviceName, bytes, extendUploadData, null, uploadCallBack, host, policy);
        }
        return uploadCs(serviceName, bytes, extendUploadData, null, uploadCallBack, host, policy);
    }

    /**
     * Public status query with error logging enabled and no policy.
     */
    public Map<String, Object> uploadStats(String serviceName, Integer chunks, String session) throws Exception {
        return uploadStats(serviceName, chunks, session, true, null);
    }

    private Map<String, Object> uploadStats(String serviceName, Integer chunks, String session, boolean isSendLog, Policy policy)
            throws Exception {
        return uploadStats(serviceName, chunks, session, isSendLog, null, policy);
    }

    /**
     * Asks the server which chunks of an upload it already holds, via GET /upload/actions/status
     * with the chunk count, parent locator and name. uploadCs uses the size of the returned map as
     * its resume point. Example query: ?chunks=5&path=/docs&name=a.bin.
     */
    private Map<String, Object> uploadStats(String serviceName, Integer chunks, String session, boolean isSendLog, String host, Policy policy)
            throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.sessionOrToken(serviceName, session, policy);
        ValidateUtils.chooseOne(parentId, path, "parentId", "path");
        ValidateUtils.isBlank(name, "name");
        ValidateUtils.isBlank(chunks, "chunks");
        StringBuilder uri = new StringBuilder(HttpClient.getUriPre("/upload/actions/status"));
        uri.append("?chunks=").append(chunks);
        // parentId is preferred whenever it is not blank; path is sent only otherwise.
        if (StringUtils.isNotBlank(parentId)) {
            uri.append("&parentId=").append(parentId);
        } else {
            uri.append("&path=").append(path);
        }
        uri.append("&name=").append(name);
        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_GET);
        r.setUriSession(uri.toString(), session);
        r.setSendLog(isSendLog);
        r.setHeader("Content-Type", "application/json");
        r.setTokenSign(policy);
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 200);
        return JSONObject.parseObject(response.getResponseContent(), Map.class);
    }

    /**
     * Quick upload from a local file using the bean's location, with no explicit target path.
     */
    public Dentry quickUpload(String serviceName, String localUri, Integer expireDays, String session) throws Exception {
        return quickUpload(serviceName, localUri, expireDays, session, null);
    }

    @Deprecated
    public Dentry quickUpload(String serviceName, String localUri, Integer expireDays, String session, String host)
            throws Exception {
        // Clearing dentryId makes policy signing fall back to parentId for this call.
        setDentryId(null);
        return quickUpload(serviceName, localUri, null, expireDays, session, host);
    }

    public Dentry quickUpload(String serviceName, String localUri, String filePath, Integer expireDays, String session)
            throws Exception {
        return quickUpload(serviceName, localUri, filePath, expireDays, session, null);
    }

    @Deprecated
    public Dentry quickUpload(String serviceName, String localUri, String filePath, Integer expireDays, String session,
                              String host) throws Exception {
        return quickUpload(serviceName, localUri, filePath, expireDays, session, host, null);
    }

    public Dentry quickUploadByToken(String serviceName, String localUri, String filePath, Integer expireDays,
                                     Policy policy) throws Exception {
        return quickUploadByToken(serviceName, localUri, filePath, expireDays, null, policy);
    }

    private Dentry quickUploadByToken(String serviceName, String localUri, String filePath, Integer expireDays,
                                      String host, Policy policy) throws Exception {
        ValidateUtils.isBlank(serviceName, policy, "upload");
        return quickUpload(serviceName, localUri, filePath, expireDays, null, host, policy);
    }

    /**
     * Only the file's md5 is computed locally and sent; the file contents never leave the machine
     * on this path.
     */
    private Dentry quickUpload(String serviceName, String localUri, String filePath, Integer expireDays, String session,
                               String host, Policy policy) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(localUri, "localUri");
        File file = new File(localUri);
        ValidateUtils.isBlank(file, "file");
        String md5 = MD5Util.md5(file);
        return quickUploadByMd5(serviceName, md5, filePath, expireDays, session, host, policy);
    }

    public Dentry quickUploadByMd5(String serviceName, String md5, Integer expireDays, String session) throws Exception {
        return quickUploadByMd5(serviceName, md5, expireDays, session, null);
    }

    @Deprecated
    public Dentry quickUploadByMd5(String serviceName, String md5, Integer expireDays, String session, String host)
            throws Exception {
        setDentryId(null);
        return quickUploadByMd5(serviceName, md5, null, expireDays, session, host);
    }

    public Dentry quickUploadByMd5(String serviceName, String md5, String filePath, Integer expireDays, String session)
            throws Exception {
        return quickUploadByMd5(serviceName, md5, filePath, expireDays, session, null);
    }

    @Deprecated
    public Dentry quickUploadByMd5(String serviceName, String md5, String filePath, Integer expireDays, String session,
                                   String host) throws Exception {
        return quickUploadByMd5(serviceName, md5, filePath, expireDays, session, host, null);
    }

    /**
     * Creates an entry from content identified by md5, via POST /dentries/actions/quick with a
     * JSON body built from this bean, the expiry days, md5 and filePath. Authentication mirrors
     * the upload path, with a QUICK token instead of UPLOAD_NORMAL. The reply is parsed and given
     * the response token.
     */
    private Dentry quickUploadByMd5(String serviceName, String md5, String filePath, Integer expireDays, String session,
                                    String host, Policy policy) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.sessionOrToken(serviceName, session, policy);
        ValidateUtils.isBlank(md5, "md5");
        ValidateUtils.checkUploadPath(this, filePath);
        String body = CsRequestCreator.dentryBeanToJson(this, null, expireDays, md5, filePath);
        String uri = HttpClient.getUriPre("/dentries/actions/quick");

        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_POST);
        r.setBody(body);
        r.setUriSession(uri, session);
        // The token is requested after body and URI are set, so the parameters it covers are those
        // of the final request.
        if (policy != null && policy.haveIGetToken()) {
            String params = r.getParams();
            r.setToken(policy.getTokenInfo(TokenType.QUICK, toPolicyPath(filePath), toPolicyDentryId(), params));
        } else {
            r.setTokenSign(policy, toPolicyPath(filePath), toPolicyDentryId());
        }
        r.setHeader("Content-Type", "application/json");
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 200);
        Dentry resDentry = JSONObject.parseObject(response.getResponseContent(), Dentry.class);
        resDentry.setResponseToken(ResponseToken.getResponseToken(response));
        return resDentry;
    }

    public Dentry quickUploadByMd5Token(String serviceName, String md5, String filePath, Integer expireDays,
                                        Policy policy) throws Exception {
        return quickUploadByMd5Token(serviceName, md5, filePath, expireDays, null, policy);
    }

    /**
     * Token form of quick upload by md5: session is null, so the policy alone authenticates.
     */
    private Dentry quickUploadByMd5Token(String serviceName, String md5, String filePath, Integer expireDays,
                                         String host, Policy policy) throws Exception {
        return quickUploadByMd5(serviceName, md5, filePath, expireDays, null, host, policy);
    }

    /**
     * Stream download overloads add a null host, then a null version, and finally null policy and
     * range.
     */
    public static InputStreamObject download(String serviceName, String dentryId, String path, Integer size,
                                             String ext, String session) throws Exception {
        return download(serviceName, dentryId, path, size, ext, session, null);
    }

    public static InputStreamObject download(String serviceName, String dentryId, String path, Integer size,
                                             String ext, String session, String host) throws Exception {
        return download(serviceName, dentryId, path, size, ext, session, host, null);
    }

    public static InputStreamObject download(String serviceName, String dentryId, String path, Integer size,
                                             String ext, String session, String host, String version) throws Exception {
        return download(serviceName, dentryId, path, size, ext, session, host, version, null, null, null);
    }

    /**
     * A supplied policy must have type "download"; a null policy passes and the request goes out
     * without one.
     */
    public static InputStreamObject downloadByToken(String serviceName, String dentryId, String path, Integer size,
                                                    String ext, String host, String version, Policy policy) throws Exception {
        if (policy != null && !policy.getPolicyType().equals("download")) {
            throw new CSSDKException("policy类型不正确,请使用downloadPolicy");
        }
        return download(serviceName, dentryId, path, size, ext, null, host, version, policy, null, null);
    }

    /**
     * Same check as the previous overload, adding an optional byte range that becomes a Range
     * header.
     */
    public static InputStreamObject downloadByToken(String serviceName, String dentryId, String path, Integer size,
                                                    String ext, String host, String version, Policy policy, Long rangeStart, Long rangeEnd)
            throws Exception {
        if (policy != null && !policy.getPolicyType().equals("download")) {
            throw new CSSDKException("policy类型不正确,请使用downloadPolicy");
        }
        return download(serviceName, dentryId, path, size, ext, null, host, version, policy, rangeStart, rangeEnd);
    }

    /**
     * Fetches an absolute URL with the SDK's request id, service name, version, log sending and
     * user agent all turned off, so the URL reaches the server as given. A 200 or 206 returns the
     * stream; a 302 is followed once through its Location header with no host list, so that URL is
     * treated as foreign.
     */
    public static InputStreamObject downloadByUrl(String url) throws Exception {
        ValidateUtils.isBlank(url, "url");
        HttpRequest r = new HttpRequest();
        r.setMethod(HttpMethod.METHOD_GET);
        r.setAddSdkVersion(false);
        r.setAddUrlRequestId(false);
        r.setAddUrlServiceName(false);
        r.setSendLog(false);
        r.setSendUserAgent(false);
        r.setUrl(url);
        List<Integer> expectCode = new ArrayList<>();
        expectCode.add(200);
        expectCode.add(206);
        expectCode.add(302);
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, expectCode);
        if (200 == response.getStatusCode() || 206 == response.getStatusCode()) {
            InputStreamObject iso = new InputStreamObject();
            iso.setResponse(response);
            return iso;
        } else {
            String localUrl = response.getHeader("Location");
            return downloadFrom302(localUrl, null, null, null);
        }
    }

    /**
     * Downloads a URL into a local file, retrying only on WriteException. Each retry calls
     * downAndWrite again, which resumes from whatever the temp file already holds. With
     * getHttpTryTimes returning 3, up to 4 attempts run before the last WriteException is thrown;
     * any other exception ends the loop at once.
     */
    public static void downloadByUrl(String url, String localFile) throws Exception {
        ValidateUtils.isBlank(url, "url");
        ValidateUtils.isBlank(localFile, "localFile");
        int maxTime = CsConfig.getHttpTryTimes();
        int i = 0;
        while (true) {
            try {
                downAndWrite(url, localFile);
                break;
            } catch (WriteException e) {
                if (i >= maxTime) {
                    throw e;
                } else {
                    i++;
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    public static InputStreamObject downloadByURI(String serviceName, String uri) throws Exception {
        ValidateUtils.isBlank(uri, "url");
        // The pattern accepts only that prefix followed by a 8-4-4-4-12 id of lowercase letters
        // and digits, with nothing after it.
        if (Pattern.matches("^/v0\\.1/temp/protection/[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{12}$", uri)) {
            List<String> hosts = Host.getProtectionDownloadHost("", serviceName);
            String httpHead = CsConfig.getUrlProtocol() + "://";
            return downloadByUrl(httpHead + hosts.get(0) + uri);
        }
        String host = Host.getProtectionDownloadUrl("", serviceName);
        host = host.replace("/" + CsConfig.getVersion(), "");
        return downloadByUrl(host + uri);
    }

    /**
     * Sets the direct flag to 1 when Service.isThridDownload reports so for this service and host,
     * and 0 otherwise; the flag selects the endpoint and token type further down.
     */
    private static InputStreamObject download(String serviceName, String dentryId, String path, Integer size,
                                              String ext, String session, String host, String version, Policy policy, Long rangeStart, Long rangeEnd) throws Exception {
        if (Service.isThridDownload(serviceName, host)) {
            return download(serviceName, dentryId, path, size, ext, session, host, version, 1, policy, rangeStart, rangeEnd);
        } else {
            return download(serviceName, dentryId, path, size, ext, session, host, version, 0, policy, rangeStart, rangeEnd);
        }
    }


    /**
     * Builds the download URI and request, then hands them to the host-failover download. The
     * direct flag selects /download/actions/direct or /download; dentryId wins over path; optional
     * size, ext, version and forceDirect are added. A byte range becomes a Range header, and a
     * policy is pointed at the path or id being fetched.
     */
    private static InputStreamObject download(String serviceName, String dentryId, String path, Integer size,
                                              String ext, String session, String host, String version, int direct, Policy policy, Long rangeStart,
                                              Long rangeEnd) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.chooseOne(dentryId, path, "dentryId", "path");

        StringBuilder uri = new StringBuilder();
        if (direct == 1) {
            uri.append(HttpClient.getUriPre("/download/actions/direct"));
        } else {
            uri.append(HttpClient.getUriPre("/download"));
        }
        if (StringUtils.isNotBlank(dentryId)) {
            uri.append("?dentryId=").append(dentryId);
        } else {
            // Only the path branch is checked by alphaPath; a dentryId is appended as given.
            ValidateUtils.alphaPath(path);
            uri.append("?path=").append(path);
        }
        // ext is sent only together with a positive size: size 0 with ext "jpg" adds neither
        // parameter.
        if (size != null && size > 0) {
            uri.append("&size=").append(size);
            if (StringUtils.isNotBlank(ext)) {
                uri.append("&ext=").append(ext);
            }
        }
        if (StringUtils.isNotBlank(version)) {
            uri.append("&version=").append(version);
        }
        if (CsConfig.getIsForceDirectDownload()) {
            uri.append("&forceDirect=").append(true);
        }

        HttpRequest r = new HttpRequest(HttpRequest.REQUEST_TYPE.DOWNLOAD);
        r.setUriSession(uri.toString(), session);
        r.setHeader("Content-Type", "application/json");
        // Open ends stay empty: start 100 alone gives "bytes=100-", end 499 alone gives
        // "bytes=-499", both give "bytes=100-499".
        if (rangeStart != null || rangeEnd != null) {
            StringBuilder range = new StringBuilder("bytes=");
            if (rangeStart != null) {
                range.append(rangeStart);
            }
            range.append("-");
            if (rangeEnd != null) {
                range.append(rangeEnd);
            }
            r.setHeader("Range", range.toString());
        }
        // The caller's Policy object is modified, taking the path when it is not blank, otherwise
        // the dentryId.
        if (policy != null) {
            if (StringUtils.isNotBlank(path)) {
                policy.setPath(path);
            } else {
                policy.setDentryId(dentryId);
            }
        }
        return download(r, session, host, serviceName, policy, direct, dentryId, path);
    }

    public static void download(String serviceName, String localFile, String dentryId, String path, Integer size,
                                String ext, String session) throws Exception {
        download(serviceName, localFile, dentryId, path, size, ext, session, null);
    }

    public static void download(String serviceName, String localFile, String dentryId, String path, Integer size,
                                String ext, String session, String host) throws Exception {
        download(serviceName, localFile, dentryId, path, size, ext, session, host, null);
    }

    /**
     * Routes a file download through the same direct or normal choice as the stream variant; this
     * route passes a null version and a null policy to the worker.
     */
    public static void download(String serviceName, String localFile, String dentryId, String path, Integer size,
                                String ext, String session, String host, String version) throws Exception {
        if (Service.isThridDownload(serviceName, host)) {
            download(serviceName, localFile, dentryId, path, size, ext, session, host, null, 1, null);
        } else {
            download(serviceName, localFile, dentryId, path, size, ext, session, host, null, 0, null);
        }
    }

    /**
     * File-download worker: builds the same URI as the stream worker but no caller range, then
     * lets downloadRangeTry write into localFile with retries and resume.
     */
    private static void download(String serviceName, String localFile, String dentryId, String path, Integer size,
                                 String ext, String session, String host, String version, int direct, Policy policy) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.chooseOne(dentryId, path, "dentryId", "path");
        ValidateUtils.isBlank(localFile, "localFile");

        StringBuilder uri = new StringBuilder();
        if (direct == 1) {
            uri.append(HttpClient.getUriPre("/download/actions/direct"));
        } else {
            uri.append(HttpClient.getUriPre("/download"));
        }
        if (StringUtils.isNotBlank(dentryId)) {
            uri.append("?dentryId=").append(dentryId);
        } else {
            ValidateUtils.alphaPath(path);
            uri.append("?path=").append(path);
        }
        if (size != null && size > 0) {
            uri.append("&size=").append(size);
            if (StringUtils.isNotBlank(ext)) {
                uri.append("&ext=").append(ext);
            }
        }
        if (StringUtils.isNotBlank(version)) {
            uri.append("&version=").append(version);
        }
        if (CsConfig.getIsForceDirectDownload()) {
            uri.append("&forceDirect=").append(true);
        }

        HttpRequest r = new HttpRequest(HttpRequest.REQUEST_TYPE.DOWNLOAD);
        r.setUriSession(uri.toString(), session);
        r.setHeader("Content-Type", "application/json");
        if (policy != null) {
            if (StringUtils.isNotBlank(path)) {
                policy.setPath(path);
            } else {
                policy.setDentryId(dentryId);
            }
        }
        downloadRangeTry(localFile, size, r, session, host, serviceName, policy, direct, dentryId, path);
    }

    /**
     * A policy with a token provider skips the type check; any other non-null policy must be of
     * type "download".
     */
    public static void downloadByToken(String serviceName, String localFile, String dentryId, String path, Integer size,
                                       String ext, String host, String version, Policy policy) throws Exception {
        if (policy != null && !policy.haveIGetToken() && !policy.getPolicyType().equals("download")) {
            throw new CSSDKException("policy类型不正确,请使用downloadPolicy");
        }

        if (Service.isThridDownload(serviceName, host)) {
            download(serviceName, localFile, dentryId, path, size, ext, null, host, null, 1, policy);
        } else {
            download(serviceName, localFile, dentryId, path, size, ext, null, host, null, 0, policy);
        }
    }

    /**
     * Downloads a URL into a temp file named from localFile and the URL's md5, then renames it
     * onto localFile. An existing target is deleted first. When the temp file already holds bytes,
     * the stream is opened from the start and that many bytes are skipped, appending the rest.
     * Example: 4096 bytes on disk lead to skip(4096); skipping fewer throws an IOException, which
     * downloadByUrl does not retry.
     */
    private static void downAndWrite(String url, String localFile) throws Exception {
        File file = new File(localFile);
        String tempLocalFile = getTempFileName(url, localFile);
        // Missing parent directories are created before any file is opened.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }

        long startLong = 0;
        File tempFile = new File(tempLocalFile);
        if (tempFile.exists()) {
            startLong = tempFile.length();
        }
        if (CsConfig.getDebug()) {
            System.out.println("localTempFile=" + tempLocalFile);
        }

        FileOutputStream fos = null;
        // Append mode keeps the bytes written by earlier attempts; a fresh temp file is opened
        // without append.
        if (startLong > 0) {
            fos = new FileOutputStream(tempLocalFile, true);
        } else {
            fos = new FileOutputStream(tempLocalFile);
        }

        InputStreamObject isObject;
        try {
            isObject = downloadByUrl(url);
            long skipLong = isObject.getInputStream().skip(startLong);
            if (skipLong != startLong) {
                throw new IOException("InputStream skip error. startLong: " + startLong);
            }
            writeIsToOs(isObject, fos);
        } catch (Exception e) {
            throw e;
        } finally {
            // The stream is closed even on failure, so the partial bytes stay in the temp file for
            // the next attempt.
            IOUtils.closeQuietly(fos);
        }
        // The rename runs only after writeIsToOs returned, so localFile appears only once the
        // download finished.
        SdkFileUtils.fileRenameTo(tempFile, file);
    }

    /**
     * Fetches through the host-failover download and copies the stream into the already opened
     * output.
     */
    private static void downAndWrite(FileOutputStream fos, HttpRequest r, String session, String host, String serviceName,
                                     Policy policy, int direct, String dentryId, String path) throws Exception {
        InputStreamObject isObject = download(r, session, host, serviceName, policy, direct, dentryId, path);
        writeIsToOs(isObject, fos);
    }

    /**
     * Copies the stream into the file in 10 KB reads and flushes at the end. Any failure while
     * reading or writing becomes a WriteException, the one type the retry loops retry. The stream
     * object is closed in every case.
     */
    private static void writeIsToOs(InputStreamObject isObject, FileOutputStream fos) throws WriteException {
        try {
            byte[] b = new byte[10 * 1024];
            int len = 0;
            while ((len = isObject.getInputStream().read(b)) != -1) {
                fos.write(b, 0, len);
            }
            fos.flush();
        } catch (Exception e) {
            throw new WriteException(e);
        } finally {
            if (isObject != null) {
                isObject.close();
            }
        }
    }

    /**
     * Retries downloadRange while it throws WriteException, up to getHttpTryTimes extra attempts:
     * with 2, attempts run for i = 0, 1 and 2 and the third failure is thrown. Any other exception
     * ends the loop at once. When logging is on, a success after retries and the final failure are
     * both reported with the retry count.
     */
    private static void downloadRangeTry(String localFile, Integer size, HttpRequest r, String session, String host, String serviceName,
                                         Policy policy, int direct, String dentryId, String path) throws Exception {
        int maxTime = CsConfig.getHttpTryTimes();
        int i = 0;
        while (true) {
            try {
                downloadRange(localFile, size, r, session, host, serviceName, policy, direct, dentryId, path);
                // A success on the first try sends no log; only a success after at least one retry
                // is reported.
                if (r.isSendLog() && i > 0) {
                    r.getLogInfo().setRetryTimes(i);
                    r.getLogInfo().setFailoverHosts(null);
                    r.getLogInfo().setFailoverTimes(null);
                    r.getLogInfo().setStatusSuccess();
                    ErrorSend.sendErrorLog(r.getLogInfo());
                }
                break;
            } catch (WriteException e) {
                // Failover hosts and times are cleared because each new attempt runs host failover
                // again from the first host.
                r.getLogInfo().setRetryTimes(i);
                r.getLogInfo().setError(e);
                r.getLogInfo().setFailoverHosts(null);
                r.getLogInfo().setFailoverTimes(null);
                if (i >= maxTime) {
                    if (r.isSendLog()) {
                        r.getLogInfo().setStatusFail();
                        ErrorSend.sendErrorLog(r.getLogInfo());
                    }
                    throw e;
                } else {
                    i++;
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Temp name for a resumable download: localFile plus "_", the md5 of localFile joined with the
     * request URL (or URI), host and service name, and ".temp". Different sources written to the
     * same target therefore never share partial data, for example "/tmp/a.jpg" becomes
     * "/tmp/a.jpg_<md5>.temp".
     */
    private static String getTempFileName(String localFile, HttpRequest r, String host, String serviceName) {
        StringBuilder strMd5 = new StringBuilder(localFile);
        if (StringUtils.isNotBlank(r.getUrl())) {
            strMd5.append(r.getUrl());
        } else {
            strMd5.append(r.getUri());
        }
        if (StringUtils.isNotBlank(host)) {
            strMd5.append(host);
        }
        if (StringUtils.isNotBlank(serviceName)) {
            strMd5.append(serviceName);
        }
        return localFile + "_" + MD5Util.md5(strMd5.toString()) + ".temp";
    }

    /**
     * Variant keyed only by the URL, used by the plain URL download.
     */
    private static String getTempFileName(String url, String localFile) {
        return localFile + "_" + MD5Util.md5(url) + ".temp";
    }

    /**
     * One attempt at writing a download into localFile through its temp file. A non-thumbnail
     * download whose temp file already holds bytes asks the server for the rest with a Range
     * header and appends. A thumbnail (size > 0) or empty temp file restarts from byte 0 and
     * truncates the temp file.
     */
    private static void downloadRange(String localFile, Integer size, HttpRequest r, String session, String host, String serviceName,
                                      Policy policy, int direct, String dentryId, String path) throws Exception {
        File file = new File(localFile);
        String tempLocalFile = getTempFileName(localFile, r, host, serviceName);

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        boolean isThumb = false;
        if (size != null && size > 0) {
            isThumb = true;
        }
        long startLong = 0;
        String range = null;
        File tempFile = new File(tempLocalFile);
        if (tempFile.exists()) {
            startLong = tempFile.length();
        }
        if (CsConfig.getDebug()) {
            System.out.println("localTempFile=" + tempLocalFile);
        }

        FileOutputStream fos = null;
        // Example: 1000 bytes on disk and no size give Range "bytes=1000-" and append mode.
        if (startLong > 0 && !isThumb) {
            range = "bytes=" + startLong + "-";
            r.setHeader("Range", range);
            fos = new FileOutputStream(tempLocalFile, true);
        } else {
            // The same request object is reused across retries, so a Range header from an earlier
            // attempt is removed before a restart from zero.
            r.getHeaders().remove("Range");
            fos = new FileOutputStream(tempLocalFile);
        }
        try {
            downAndWrite(fos, r, session, host, serviceName, policy, direct, dentryId, path);
        } catch (Exception e) {
            throw e;
        } finally {
            IOUtils.closeQuietly(fos);
        }
        // The temp file becomes localFile only after the write completed without error.
        SdkFileUtils.fileRenameTo(tempFile, file);
    }

    /**
     * Fetches a download stream by trying each host in order. A session selects the private hosts
     * and is sent as a header; otherwise public hosts are used. A 200 or 206 returns the stream at
     * once. A 302 ends the loop and its Location is fetched, with downloadFailover replaying the
     * redirect on every host if that fetch fails.
     */
    private static InputStreamObject download(HttpRequest r, String session, String host, String serviceName, Policy policy, int direct,
                                              String dentryId, String path) throws Exception {
        List<String> hosts = null;
        if (StringUtils.isNotBlank(session)) {
            hosts = Host.getDownloadPrivateHosts(host, serviceName);
            r.setHeader("session", session);
        } else {
            hosts = Host.getDownloadPublicHosts(host, serviceName);
        }
        r.setServiceName(serviceName);
        List<String> failoverHosts = new ArrayList<>();
        r.getLogInfo().setFailoverHosts(failoverHosts);
        r.setMethod(HttpMethod.METHOD_GET);
        int i = 0;
        String localUrl = null;

        // 处理Range请求
        String range = r.getHeaders().get("Range");

        while (i < hosts.size()) {
            try {
                r.getLogInfo().setFailoverTimes((long) i);
                String hostStr = hosts.get(i);
                failoverHosts.add(hostStr);
                r.setHost(hostStr);

                List<Integer> expectCode = new ArrayList<>();
                expectCode.add(200);
                expectCode.add(206);
                expectCode.add(302);
                // The token is recomputed for every host attempt. Its type depends on the locator
                // and the direct flag: id with direct is DOWNLOAD_ID, id without is
                // DOWNLOAD_NORMAL_ID, path with direct is DOWNLOAD_PATH, path without is
                // DOWNLOAD_NORMAL_PATH.
                if (policy != null && policy.haveIGetToken()) {
                    String params = null;
                    TokenType tokenType = null;
                    if (StringUtils.isNotBlank(dentryId)) {
                        params = r.getParams("dentryId");
                        if (direct == 1) {
                            tokenType = TokenType.DOWNLOAD_ID;
                        } else {
                            tokenType = TokenType.DOWNLOAD_NORMAL_ID;
                        }
                    } else {
                        params = r.getParams("path");
                        if (direct == 1) {
                            tokenType = TokenType.DOWNLOAD_PATH;
                        } else {
                            tokenType = TokenType.DOWNLOAD_NORMAL_PATH;
                        }
                    }
                    r.setToken(policy.getTokenInfo(tokenType, path, dentryId, params));
                } else {
                    r.setTokenSign(policy);
                }
                HttpResponse response = CsHttpClient.getHttpClient().execute(r, expectCode);
                if (200 == response.getStatusCode() || 206 == response.getStatusCode()) {
                    InputStreamObject iso = new InputStreamObject();
                    iso.setResponse(response);
                    // A success on the first host sends no log; only a success after failover is
                    // reported.
                    if (r.isSendLog() && i > 0) {
                        r.getLogInfo().setStatusSuccess();
                        ErrorSend.sendErrorLog(r.getLogInfo());
                    }
                    return iso;
                } else {
                    // Any other accepted status here is a 302; its Location is kept and the loop
                    // is left to follow it.
                    localUrl = response.getHeader("Location");
                    break;
                }
            } catch (CSSDKException e) {
                // An SDK exception is treated as the server's answer and is not failed over. It is
                // logged only when there was no response or the status was 500 or higher.
                if (r.isSendLog()) {
                    LogInfo.Response response = r.getLogInfo().getResponse();
                    if (response == null || response.getStatusCode() >= 500) {
                        ErrorSend.sendErrorLog(r.getLogInfo());
                    }
                }
                throw e;
            } catch (Exception e) {
                // Other exceptions move on to the next host; on the last one the error is logged
                // and thrown. With 3 hosts, failures on the first two continue and a failure on
                // the third is thrown.
                if (i == hosts.size() - 1) {
                    if (r.isSendLog()) {
                        r.getLogInfo().setStatusFail();
                        ErrorSend.sendErrorLog(r.getLogInfo());
                    }
                    throw e;
                }
                i++;
            }
        }
        // 处理 302请求错误的情况
        try {
            // The redirect is fetched first as given, keeping the saved range.
            return downloadFrom302(localUrl, hosts, serviceName, range);
        } catch (CSSDKException e) {
            // An SDK error with a status above 100, such as 503, triggers failover across the
            // hosts; a status of 100 or less is rethrown unchanged.
            if (e.getStatusCode() > 100) {
                return downloadFailover(localUrl, hosts, serviceName, range);
            } else {
                throw e;
            }
        } catch (Exception e) {
            // Non-SDK errors are printed and also lead to failover.
            if (e != null)
                System.out.println(e.getMessage());
            return downloadFailover(localUrl, hosts, serviceName, range);
        }
    }

    /**
     * Replays a failed redirect on every known host in turn, keeping the redirect's scheme, raw
     * path and raw query. An SDK error with status 500 or below is thrown at once; higher statuses
     * and other errors are recorded as "url,message" and the next host is tried. If every host
     * fails, one ClientException carries all recorded messages as JSON.
     */
    private static InputStreamObject downloadFailover(String localUrl, List<String> hosts, String serviceName, String range) throws Exception {
        URI uri = null;
        try {
            uri = new URI(localUrl);
        } catch (Exception e) {
            throw e;
        }
        List<String> failoverErrorMsg = new ArrayList<>();
        for (int i = 0; i < hosts.size(); i++) {
            StringBuffer url = new StringBuffer();
            url.append(uri.getScheme()).append("://").append(hosts.get(i));
            // Each attempt goes to the next download host. The redirect's port is written only for
            // a host given without one; URI.getPort returns -1 when the redirect has none.
            if (uri.getPort() > 0 && !hosts.get(i).contains(":")) {
                url.append(":").append(uri.getPort());
            }
            url.append(uri.getRawPath()).append("?").append(uri.getRawQuery());
            String eMsg = url.toString();
            try {
                return downloadFrom302(url.toString(), hosts, serviceName, range);
            } catch (CSSDKException e) {
                // Example: a 404 stops failover and is thrown; a 502 is recorded and the next host
                // is tried.
                if (e.getStatusCode() <= 500) {
                    throw e;
                } else {
                    eMsg = eMsg + "," + e.getMessage();
                }
            } catch (Exception e) {
                eMsg = eMsg + "," + e.getMessage();
            }
            failoverErrorMsg.add(eMsg);
        }
        throw new ClientException("302 failover error!" + JSONObject.toJSONString(failoverErrorMsg));
    }

    /**
     * Fetches a redirect target, accepting only 200 or 206. A URL whose host is one of the known
     * hosts is sent as a normal download request; any other URL is sent as a third-party request
     * with request id, service name and SDK version all left off, so it reaches that server
     * unchanged. A non-blank range is sent as the Range header.
     */
    private static InputStreamObject downloadFrom302(String localUrl, List<String> hosts, String serviceName, String range)
            throws Exception {
        try {
            HttpRequest r = null;
            if (!isCsHost(localUrl, hosts)) {
                r = new HttpRequest(HttpRequest.REQUEST_TYPE.THIRD_DOWNLOAD);
                r.setAddUrlRequestId(false);
                r.setAddUrlServiceName(false);
                r.setAddSdkVersion(false);
            } else {
                r = new HttpRequest(HttpRequest.REQUEST_TYPE.DOWNLOAD);
            }

            r.setUrl(localUrl);
            r.setServiceName(serviceName);
            if (StringUtils.isNotBlank(range)) {
                r.setHeader("Range", range);
            }
            List<Integer> expectCode = new ArrayList<>();
            expectCode.add(200);
            expectCode.add(206);
            HttpResponse response = CsHttpClient.getHttpClient().execute(r, expectCode);
            InputStreamObject iso = new InputStreamObject();
            iso.setResponse(response);
            return iso;
        } catch (Exception e) {
            throw e;
        }
    }

    private static boolean isCsHost(String localUrl, List<String> hosts) {
        try {
            URI uri = new URI(localUrl);
            String urlHost = uri.getHost();
            if (hosts == null || !hosts.contains(urlHost)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public Dentry create(String serviceName, Integer capacity, Integer expireDays, String session) throws Exception {
        return create(serviceName, capacity, expireDays, session, null, null);
    }

    @Deprecated
    public Dentry create(String serviceName, Integer capacity, Integer expireDays, String session, String host)
            throws Exception {
        return create(serviceName, capacity, expireDays, session, host, null);
    }

    /**
     * Creates an entry with POST /dentries, sending a JSON body built from this bean plus capacity
     * and expiry days, and expects 201. The request is signed over path + "/" + name and parentId:
     * path "/docs" and name "new" sign "/docs/new".
     */
    public Dentry create(String serviceName, Integer capacity, Integer expireDays, String session, String host, Policy policy)
            throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.sessionOrToken(serviceName, session, policy);
        ValidateUtils.chooseOne(parentId, path, "parentId", "path");
        ValidateUtils.isBlank(name, "name");

        String uri = HttpClient.getUriPre("/dentries");
        String body = CsRequestCreator.dentryBeanToJson(this, capacity, expireDays, null, null);
        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_POST);
        r.setBody(body);
        r.setUriSession(uri, session);
        r.setHeader("Content-Type", "application/json");
        r.setTokenSign(policy, path + "/" + name, parentId);
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 201);
        return JSONObject.parseObject(response.getResponseContent(), Dentry.class);
    }

    public Dentry edit(String serviceName, String session) throws Exception {
        return edit(serviceName, session, null);
    }

    /**
     * The deprecated session form requires a non-blank session before delegating.
     */
    @Deprecated
    public Dentry edit(String serviceName, String session, String host) throws Exception {
        ValidateUtils.isBlank(session, "session");
        return edit(serviceName, session, host, null);
    }

    /**
     * Token form: the policy is checked with "manage" passed as the second argument and the
     * session stays null.
     */
    public Dentry editByToken(String serviceName, Policy policy) throws Exception {
        ValidateUtils.isBlank(policy, "manage");
        return edit(serviceName, null, null, policy);
    }

    /**
     * Updates an entry's other name and info with PUT /dentries/{dentryId}. Only non-null fields
     * go into the body, so with both null the body is "{}". A non-blank session is sent both as
     * URI parameter and header, and a policy signs over the dentryId.
     */
    private Dentry edit(String serviceName, String session, String host, Policy policy) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(dentryId, "dentryId");
        ValidateUtils.sessionOrToken(serviceName, session, policy);

        // The %1$s placeholder is filled with dentryId by setUri below.
        String uri = HttpClient.getUriPre("/dentries/%1$s");
        JSONObject body = new JSONObject();
        if (otherName != null) {
            body.put("other_name", otherName);
        }
        if (info != null) {
            body.put("info", JSONObject.toJSON(info));
        }
        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_PUT);
        r.setBody(body.toJSONString());
        r.setUri(uri, dentryId);
        if (StringUtils.isNotBlank(session)) {
            r.setUriParam("session", session);
            r.setHeader("session", session);
        }
        r.setHeader("Content-Type", "application/json");
        r.setTokenSign(policy, null, dentryId);
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 200);
        return JSONObject.parseObject(response.getResponseContent(), Dentry.class);
    }

    public static Capacity getCapacity(String serviceName, String dentryId, String session) throws Exception {
        return getCapacity(serviceName, dentryId, session, null);
    }

    /**
     * Reads an entry's capacity with GET /dentries/{id}/actions/capacity, requiring a session,
     * which is sent as a header.
     */
    @Deprecated
    public static Capacity getCapacity(String serviceName, String dentryId, String session, String host)
            throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(session, "session");
        ValidateUtils.isBlank(dentryId, "dentryId");

        String uri = HttpClient.getUriPre("/dentries/%1$s/actions/capacity");
        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_GET);
        r.setUri(uri, dentryId);
        r.setHeader("session", session);
        r.setHeader("Content-Type", "application/json");
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 200);
        return JSONObject.parseObject(response.getResponseContent(), Capacity.class);
    }

    public static Dentry get(String serviceName, String dentryId, String session) throws Exception {
        return get(serviceName, dentryId, session, null);
    }

    @Deprecated
    public static Dentry get(String serviceName, String dentryId, String session, String host) throws Exception {
        return get(serviceName, dentryId, session, host, null);
    }

    public static Dentry getByToken(String serviceName, String dentryId, Policy policy) throws Exception {
        return get(serviceName, dentryId, null, null, policy);
    }

    /**
     * Reads one entry by id with GET /dentries/{id}. The session goes in as a URI parameter and a
     * policy signs over the id; the JSON reply is parsed into Dentry.
     */
    private static Dentry get(String serviceName, String dentryId, String session, String host, Policy policy) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(dentryId, "dentryId");

        String uri = HttpClient.getUriPre("/dentries/%1$s");
        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_GET);
        r.setUri(uri, dentryId);
        r.setUriParam("session", session);
        r.setHeader("Content-Type", "application/json");
        r.setTokenSign(policy, null, dentryId);
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 200);
        return JSONObject.parseObject(response.getResponseContent(), Dentry.class);
    }

    public static Dentry getByPath(String serviceName, String path, String session) throws Exception {
        return getByPath(serviceName, path, session, null, null);
    }

    public static Dentry getByPathToken(String serviceName, String path, Policy policy) throws Exception {
        return getByPath(serviceName, path, null, null, policy);
    }

    /**
     * Reads one entry by path with GET /dentries/actions/get and the path as a URI parameter,
     * signed over that path when a policy is given.
     */
    private static Dentry getByPath(String serviceName, String path, String session, String host, Policy policy) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(path, "path");
        ValidateUtils.sessionOrToken(serviceName, session, policy, false);

        String uri = HttpClient.getUriPre("/dentries/actions/get");
        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_GET);
        r.setUriSession(uri, session);
        r.setUriParam("path", path);
        r.setHeader("Content-Type", "application/json");
        r.setTokenSign(policy, path, null);
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 200);
        return JSONObject.parseObject(response.getResponseContent(), Dentry.class);
    }

    public static List<Dentry> muliGet(String serviceName, List<String> dentryIds, List<String> paths, String orderby,
                                       String session) throws Exception {
        return muliGet(serviceName, dentryIds, paths, orderby, session, null);
    }

    @Deprecated
    public static List<Dentry> muliGet(String serviceName, List<String> dentryIds, List<String> paths, String orderby,
                                       String session, String host) throws Exception {
        ValidateUtils.isBlank(session, "session");
        return muliGet(serviceName, dentryIds, paths, orderby, session, true, host);
    }

    public static List<Dentry> muliGet(String serviceName, List<String> dentryIds, List<String> paths, String orderby,
                                       String session, boolean exception) throws Exception {
        ValidateUtils.isBlank(session, "session");
        return muliGet(serviceName, dentryIds, paths, orderby, session, exception, null);
    }

    /**
     * Reads several entries in one PATCH /dentries whose JSON body lists either ids or paths. The
     * exception flag is passed through to the server as exception=true or false, and the optional
     * orderby is appended. Only the items array of the reply is parsed into the returned list.
     */
    private static List<Dentry> muliGet(String serviceName, List<String> dentryIds, List<String> paths, String orderby,
                                        String session, boolean exception, String host) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.chooseOne(dentryIds, paths, "dentryIds", "paths");

        String body = CsRequestCreator.muliGetBeanToJson(dentryIds, paths);
        StringBuilder uri = new StringBuilder(HttpClient.getUriPre("/dentries"));
        if (exception) {
            uri.append("?exception=true");
        } else {
            uri.append("?exception=false");

        }
        if (StringUtils.isNotBlank(orderby)) {
            uri.append("&orderby=").append(orderby);
        }
        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_PATCH);
        r.setUriSession(uri.toString(), session);
        r.setBody(body);
        r.setHeader("Content-Type", "application/json");
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 200);
        JSONObject jo = JSONObject.parseObject(response.getResponseContent());
        JSONArray itemsJa = jo.getJSONArray("items");
        return JSONArray.parseArray(itemsJa.toJSONString(), Dentry.class);
    }

    public static void move(String serviceName, String dentryId, String dstDentryId, String session) throws Exception {
        move(serviceName, dentryId, dstDentryId, session, null);
    }

    /**
     * Moves one entry under a destination with PUT /dentries/{id}/actions/move, body
     * {"dst_dentry_id": ...}. Nothing is parsed; the response is only closed.
     */
    @Deprecated
    public static void move(String serviceName, String dentryId, String dstDentryId, String session, String host)
            throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(session, "session");
        ValidateUtils.isBlank(dentryId, "dentryId");
        ValidateUtils.isBlank(dstDentryId, "dstDentryId");

        JSONObject body = new JSONObject();
        body.put("dst_dentry_id", dstDentryId);
        String uri = HttpClient.getUriPre("/dentries/%1$s/actions/move");
        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_PUT);
        r.setUri(uri, dentryId);
        r.setBody(body.toJSONString());
        r.setHeader("session", session);
        r.setHeader("Content-Type", "application/json");
        HttpResponse httpResponse = null;
        try {
            httpResponse = CsHttpClient.getHttpClient().execute(r, 200);
        } catch (Exception e) {
            throw e;
        } finally {
            CsHttpUtils.close(httpResponse);
        }
    }

    public static void multiMove(String serviceName, String parentId, List<String> dentryIds, String dstDentryId,
                                 String session) throws Exception {
        multiMove(serviceName, parentId, dentryIds, dstDentryId, session, null);
    }

    /**
     * Moves several children of parentId under the destination with one PATCH
     * /dentries/actions/move, listing the ids in the body.
     */
    @Deprecated
    public static void multiMove(String serviceName, String parentId, List<String> dentryIds, String dstDentryId,
                                 String session, String host) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(session, "session");
        ValidateUtils.isBlank(parentId, "parentId");
        ValidateUtils.isBlank(dentryIds, "dentryIds");
        ValidateUtils.isBlank(dstDentryId, "dstDentryId");

        JSONObject body = new JSONObject();
        body.put("parent_id", parentId);
        body.put("dst_dentry_id", dstDentryId);
        body.put("dentry_ids", dentryIds);
        String uri = HttpClient.getUriPre("/dentries/actions/move");
        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_PATCH);
        r.setUriSession(uri, session);
        r.setBody(body.toJSONString());
        r.setHeader("Content-Type", "application/json");
        HttpResponse httpResponse = null;
        try {
            httpResponse = CsHttpClient.getHttpClient().execute(r, 200);
        } catch (Exception e) {
            throw e;
        } finally {
            CsHttpUtils.close(httpResponse);
        }
    }

    /**
     * Path form of the batch move: the fromPath=true parameter goes with a body of parent_path,
     * dst_parent_path and paths on the same endpoint. The host is always null here.
     */
    public static void multiMoveByPath(String serviceName, String parentPath, List<String> paths, String dstParentPath,
                                       String session) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(session, "session");
        ValidateUtils.isBlank(parentPath, "parentPath");
        ValidateUtils.isBlank(paths, "paths");
        ValidateUtils.isBlank(dstParentPath, "dstParentPath");

        JSONObject body = new JSONObject();
        body.put("parent_path", parentPath);
        body.put("dst_parent_path", dstParentPath);
        body.put("paths", paths);
        String uri = HttpClient.getUriPre("/dentries/actions/move");
        HttpRequest r = new HttpRequest(null, serviceName);
        r.setMethod(HttpMethod.METHOD_PATCH);
        r.setUriSession(uri, session);
        r.setUriParam("fromPath", "true");
        r.setBody(body.toJSONString());
        r.setHeader("Content-Type", "application/json");
        HttpResponse httpResponse = null;
        try {
            httpResponse = CsHttpClient.getHttpClient().execute(r, 200);
        } catch (Exception e) {
            throw e;
        } finally {
            CsHttpUtils.close(httpResponse);
        }
    }

    public static void delete(String serviceName, String dentryId, String session) throws Exception {
        delete(serviceName, dentryId, session, null);
    }

    @Deprecated
    public static void delete(String serviceName, String dentryId, String session, String host) throws Exception {
        ValidateUtils.isBlank(session, "session");
        delete(serviceName, dentryId, session, host, null);
    }

    public static void deleteByToken(String serviceName, String dentryId, Policy policy) throws Exception {
        ValidateUtils.isBlank(policy, "manage");
        delete(serviceName, dentryId, null, null, policy);
    }

    /**
     * Deletes one entry with DELETE /dentries/{id}. A non-blank session goes both into the URI and
     * a header; a policy signs over the dentryId. The response is closed without parsing.
     */
    private static void delete(String serviceName, String dentryId, String session, String host, Policy policy)
            throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.sessionOrToken(serviceName, session, policy);
        ValidateUtils.isBlank(dentryId, "dentryId");
        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_DELETE);
        r.setHeader("Content-Type", "application/json");
        String uri = HttpClient.getUriPre("/dentries/%1$s");
        r.setUri(uri, dentryId);
        if (StringUtils.isNotBlank(session)) {
            r.setUriParam("session", session);
            r.setHeader("session", session);
        }
        r.setTokenSign(policy, null, dentryId);

        HttpResponse httpResponse = null;
        try {
            httpResponse = CsHttpClient.getHttpClient().execute(r, 200);
        } catch (Exception e) {
            throw e;
        } finally {
            CsHttpUtils.close(httpResponse);
        }
    }

    public static void deleteByPath(String serviceName, String path, String session) throws Exception {
        deleteByPath(serviceName, path, session, null);
    }

    @Deprecated
    public static void deleteByPath(String serviceName, String path, String session, String host) throws Exception {
        ValidateUtils.isBlank(session, "session");
        deleteByPath(serviceName, path, session, host, null);
    }

    public static void deleteByPathToken(String serviceName, String path, Policy policy) throws Exception {
        ValidateUtils.isBlank(policy, "manage");
        deleteByPath(serviceName, path, null, null, policy);
    }

    /**
     * Deletes by path with DELETE on the static route. The path is placed straight after
     * "/static", so "/a/b.txt" gives "/static/a/b.txt". A given policy is pointed at that path
     * before signing.
     */
    private static void deleteByPath(String serviceName, String path, String session, String host, Policy policy)
            throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.sessionOrToken(serviceName, session, policy);
        ValidateUtils.isBlank(path, "path");
        ValidateUtils.alphaPath(path);
        String uri = HttpClient.getUriPre("/static%1$s");
        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_DELETE);
        r.setUri(uri, path);
        r.setUriHeaderParam("session", session);
        r.setHeader("Content-Type", "application/json");
        if (policy != null) {
            policy.setPath(path);
        }
        r.setTokenSign(policy);
        HttpResponse httpResponse = null;
        try {
            httpResponse = CsHttpClient.getHttpClient().execute(r, 200);
        } catch (Exception e) {
            throw e;
        } finally {
            CsHttpUtils.close(httpResponse);
        }
    }

    public static void multidelete(String serviceName, String parentId, List<String> dentryIds, String session)
            throws Exception {
        multidelete(serviceName, parentId, dentryIds, session, null);
    }

    public static void multiDeleteByToken(String serviceName, String parentPath, List<String> paths, Policy policy)
            throws Exception {
        multiDeleteByToken(serviceName, parentPath, paths, policy, null);
    }

    /**
     * Deletes several paths under parentPath with one PATCH /dentries/actions/delete and
     * fromPath=true, signing over parentPath. Each listed path must be non-blank; the body carries
     * parent_path and paths.
     */
    public static void multiDeleteByToken(String serviceName, String parentPath, List<String> paths, Policy policy,
                                          String host) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        for (String path : paths) {
            ValidateUtils.isBlank(path, "path");
        }
        String uri = HttpClient.getUriPre("/dentries/actions/delete");
        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_PATCH);
        r.setUri(uri);
        r.setUriParam("fromPath", "true");
        r.setHeader("Content-Type", "application/json");
        r.setTokenSign(policy, parentPath, null);
        JSONObject jo = new JSONObject();
        jo.put("parent_path", parentPath);
        jo.put("paths", paths);
        r.setBody(jo.toJSONString());
        HttpResponse response = null;
        try {
            response = CsHttpClient.getHttpClient().execute(r, 200);
        } catch (Exception e) {
            throw e;
        } finally {
            CsHttpUtils.close(response);
        }
    }


    /**
     * Id form of the batch delete: the session is sent in the query and as a header, and the ids
     * are converted with JSONArray.toJSON for the body.
     */
    @Deprecated
    public static void multidelete(String serviceName, String parentId, List<String> dentryIds, String session,
                                   String host) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(session, "session");
        ValidateUtils.isBlank(parentId, "parentId");
        ValidateUtils.isBlank(dentryIds, "dentryIds");

        JSONObject body = new JSONObject();
        body.put("parent_id", parentId);
        body.put("dentry_ids", JSONArray.toJSON(dentryIds));
        String uri = HttpClient.getUriPre("/dentries/actions/delete");
        uri = uri + "?session=" + session;
        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_PATCH);
        r.setUri(uri);
        r.setHeader("session", session);
        r.setHeader("Content-Type", "application/json");
        r.setBody(body.toJSONString());
        HttpResponse httpResponse = null;
        try {
            httpResponse = CsHttpClient.getHttpClient().execute(r, 200);
        } catch (Exception e) {
            throw e;
        } finally {
            CsHttpUtils.close(httpResponse);
        }
    }

    public static List<Dentry> list(String serviceName, String path, String dentryId, String filter, String orderby,
                                    Integer limit, String session) throws Exception {
        return list(serviceName, path, dentryId, filter, orderby, limit, session, null);
    }

    @Deprecated
    public static List<Dentry> list(String serviceName, String path, String dentryId, String filter, String orderby,
                                    Integer limit, String session, String host) throws Exception {
        ValidateUtils.isBlank(session, "session");
        return list(serviceName, path, dentryId, filter, orderby, limit, session, host, null);
    }

    public static List<Dentry> listByToken(String serviceName, String path, String dentryId, String filter, String orderby,
                                           Integer limit, Policy policy) throws Exception {
        ValidateUtils.isBlank(policy, "manage");
        return list(serviceName, path, dentryId, filter, orderby, limit, null, null, policy);
    }

    /**
     * Lists children with GET /dentries by dentryId (preferred when not blank) or by path, adding
     * $filter, $orderby and $limit when given. Example: path "/docs" and limit 20 give
     * ?path=/docs&$limit=20. Only the items array of the reply is parsed.
     */
    @Deprecated
    private static List<Dentry> list(String serviceName, String path, String dentryId, String filter, String orderby,
                                     Integer limit, String session, String host, Policy policy) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.sessionOrToken(serviceName, session, policy);
        ValidateUtils.chooseOne(path, dentryId, "path", "dentryId");
        StringBuilder uri = new StringBuilder(HttpClient.getUriPre("/dentries"));
        if (StringUtils.isNotBlank(dentryId)) {
            uri.append("?" + "dentryId=" + dentryId);
        } else {
            uri.append("?" + "path=" + path);
        }
        if (StringUtils.isNotBlank(filter)) {
            uri.append("&" + "$filter=" + filter);
        }
        if (StringUtils.isNotBlank(orderby)) {
            uri.append("&" + "$orderby=" + orderby);
        }
        if (limit != null) {
            uri.append("&" + "$limit=" + limit);
        }
        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_GET);
        r.setHeader("Content-Type", "application/json");
        r.setUriSession(uri.toString(), session);
        r.setTokenSign(policy, path, dentryId);
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 200);
        JSONObject jo = JSONObject.parseObject(response.getResponseContent());
        JSONArray itemsJa = jo.getJSONArray("items");
        return JSONArray.parseArray(itemsJa.toJSONString(), Dentry.class);
    }

    public static String getDownloadURI(String serviceName, String dentryId, String path, Integer size,
                                        Boolean attachment, String name, String ext, String session) throws Exception {
        String url = getDownloadUrl(serviceName, dentryId, path, size, attachment, name, ext, session, null);
        return url.substring(url.indexOf("/", url.indexOf("//") + 3));
    }

    public static String getDownloadUrl(String serviceName, String dentryId, String path, Integer size,
                                        Boolean attachment, String name, String ext, String session) throws Exception {
        return getDownloadUrl(serviceName, dentryId, path, size, attachment, name, ext, session, null);
    }

    /**
     * Builds a download URL string without any request. An id goes to /download?dentryId=... on
     * the private host when a session is given, else on the public host. A path goes to
     * /{session}/static{path} or /static{path}. Optional values are appended unencoded.
     */
    @Deprecated
    public static String getDownloadUrl(String serviceName, String dentryId, String path, Integer size,
                                        Boolean attachment, String name, String ext, String session, String host) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.chooseOne(dentryId, path, "dentryId", "path");

        StringBuilder url = new StringBuilder();
        if (StringUtils.isNotBlank(dentryId)) {
            if (StringUtils.isNotBlank(session)) {
                url.append(Host.getDownloadPrivateUrl(host, serviceName)).append("/download");
            } else {
                url.append(Host.getDownloadPublicUrl(host, serviceName)).append("/download");
            }
            url.append("?").append("dentryId=").append(dentryId);
            if (StringUtils.isNotBlank(session)) {
                url.append("&session=").append(session);
            }
            if (size != null && size > 0) {
                url.append("&size=").append(size);
            }
            if (attachment != null) {
                url.append("&attachment=").append(attachment);
            }
            if (StringUtils.isNotBlank(name)) {
                url.append("&name=").append(name);
            }
            if (StringUtils.isNotBlank(ext)) {
                url.append("&ext=").append(ext);
            }
        } else {
            if (StringUtils.isNotBlank(session)) {
                url.append(Host.getDownloadPrivateUrl(host, serviceName))
                        .append(String.format("/%1$s/static%2$s", session, path));
            } else {
                url.append(Host.getDownloadPublicUrl(host, serviceName))
                        .append(String.format("/static%1$s", path));
            }
            // Tracks whether "?" has been written, so the first optional parameter opens the query
            // and later ones join with "&": size 80 and name "a" give ?size=80&name=a.
            boolean isFirstParam = true;
            if (size != null && size > 0) {
                url.append("?").append("size=").append(size);
                isFirstParam = false;
            }

            if (attachment != null) {
                if (isFirstParam) {
                    url.append("?").append("attachment=").append(attachment);
                    isFirstParam = false;
                } else {
                    url.append("&").append("attachment=").append(attachment);
                }
            }
            if (StringUtils.isNotBlank(name)) {
                if (isFirstParam) {
                    url.append("?").append("name=").append(name);
                    isFirstParam = false;
                } else {
                    url.append("&").append("name=").append(name);
                }
            }
            if (StringUtils.isNotBlank(ext)) {
                if (isFirstParam) {
                    url.append("?").append("ext=").append(ext);
                    isFirstParam = false;
                } else {
                    url.append("&").append("ext=").append(ext);
                }
            }
        }
        return url.toString();
    }

    /**
     * Builds a download URL with URIBuilder, which encodes the parameters. Scheme and host are
     * added only when withHost is set, otherwise the result is a relative path and query. A
     * session or policy selects the private host list. A given policy is pointed at the path or id
     * and CsUrlUtils adds its token last.
     */
    public static String getDownloadUrlEx(GetDownloadUrlParams params) throws Exception {
        String serviceName = params.getServiceName();
        String path = params.getPath();
        String dentryId = params.getDentryId();
        Policy policy = params.getPolicy();

        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.chooseOne(dentryId, path, "dentryId", "path");

        URIBuilder uriBuilder = new URIBuilder();
        if (params.isWithHost()) {
            if (params.getSchema() == null) {
                uriBuilder.setScheme(CsConfig.getUrlProtocol());
            } else {
                uriBuilder.setScheme(params.getSchema());
            }
        }

        boolean usePrivateHost = params.getSession() != null || policy != null;
        Pair<String, String> downloadHost = getDownloadHostAndUri(params.getHost(), serviceName, params.getMode(), usePrivateHost, params.isDisableNdCdn(), path);
        if (params.isWithHost()) {
            uriBuilder.setHost(downloadHost.getLeft());
        }
        uriBuilder.setPath(downloadHost.getRight());

        uriBuilder.addParameter("serviceName", serviceName);
        if (dentryId != null) {
            uriBuilder.addParameter("dentryId", dentryId);
        }
        if (params.getSize() != null) {
            uriBuilder.addParameter("size", params.getSize().toString());
        }
        if (params.getAttachment() != null) {
            uriBuilder.addParameter("attachment", params.getAttachment().toString());
        }
        if (params.getName() != null) {
            uriBuilder.addParameter("name", params.getName());
        }
        if (params.getExt() != null) {
            uriBuilder.addParameter("ext", params.getExt());
        }
        if (params.getSession() != null) {
            uriBuilder.addParameter("session", params.getSession());
        }
        if (policy != null) {
            if (StringUtils.isNotBlank(path)) {
                policy.setPath(path);
            } else if (StringUtils.isNotBlank(dentryId)) {
                policy.setDentryId(dentryId);
            }
            CsUrlUtils.calcToken(uriBuilder, serviceName, policy);
        }

        return uriBuilder.toString();
    }

    /**
     * Resolves the host and path of a download URL. AUTO becomes DIRECT or NORMAL according to
     * Service.isThridDownload. DIRECT uses API hosts and the direct path; NORMAL uses private or
     * public download hosts and the static path, or the plain download path when no path is given.
     * Returns the first remaining host.
     */
    private static Pair<String, String> getDownloadHostAndUri(String mainHost, String serviceName,
                                                              GetDownloadUrlMode getDownloadUrlMode,
                                                              boolean privateHost,
                                                              boolean disableNdCdn,
                                                              String path) throws Exception {
        List<String> hosts;
        String uri;
        if (getDownloadUrlMode == GetDownloadUrlMode.AUTO) {
            if (Service.isThridDownload(serviceName, mainHost)) {
                getDownloadUrlMode = GetDownloadUrlMode.DIRECT;
            } else {
                getDownloadUrlMode = GetDownloadUrlMode.NORMAL;
            }
        }

        if (getDownloadUrlMode == GetDownloadUrlMode.DIRECT) {
            hosts = Host.getApiHosts(mainHost, serviceName);
            if (path != null) {
                // The path is form-encoded and its slashes restored: "/a b/c.txt" becomes
                // "%2Fa+b%2Fc.txt" and then "/a+b/c.txt".
                uri = "/v0.1/download/direct" + URLEncoder.encode(path, "UTF-8").replaceAll("%2F", "/");
            } else {
                uri = "/v0.1/download/direct";
            }
        } else {
            if (privateHost) {
                hosts = Host.getDownloadPrivateHosts(mainHost, serviceName);
            } else {
                hosts = Host.getDownloadPublicHosts(mainHost, serviceName);
            }
            if (path != null) {
                uri = "/v0.1/static" + URLEncoder.encode(path, "UTF-8").replaceAll("%2F", "/");
            } else {
                uri = "/v0.1/download";
            }
        }
        if (disableNdCdn) {
            // The list is copied before two fixed host names are removed, so the list returned by
            // Host is left untouched.
            hosts = new ArrayList<>(hosts);
            hosts.remove("cdn-a.example");
            hosts.remove("cdn-b.example");
        }

        // An empty host list is an error, because the first entry is required.
        if (hosts == null || hosts.isEmpty()) {
            throw new CSSDKException("批量创建临时URL的参数不能为空");
        }
        return Pair.of(hosts.get(0), uri);
    }

    /**
     * Same host stripping as getDownloadURI, applied to the token-based URL.
     */
    public static String getDownloadURIByToken(String serviceName, String dentryId, String path, Integer size,
                                               Boolean attachment, String name, String ext, Policy policy) throws Exception {
        String url = getDownloadUrlByToken(serviceName, dentryId, path, size, attachment, name, ext, policy, null);
        return url.substring(url.indexOf("/", url.indexOf("//") + 3));
    }

    public static String getDownloadUrlByToken(String serviceName, String dentryId, String path, Integer size,
                                               Boolean attachment, String name, String ext, Policy policy) throws Exception {
        return getDownloadUrlByToken(serviceName, dentryId, path, size, attachment, name, ext, policy, null);
    }

    /**
     * Starts from the public download URL built by CsUrlUtils. Without a policy it is returned as
     * is; with one the host is replaced by the first private download host, the policy is pointed
     * at the path or id, and the token parameters are added.
     */
    public static String getDownloadUrlByToken(String serviceName, String dentryId, String path, Integer size,
                                               Boolean attachment, String name, String ext, Policy policy, String host) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.chooseOne(dentryId, path, "dentryId", "path");

        URIBuilder builder = new URIBuilder();
        builder = CsUrlUtils.publicDownloadURL(builder, serviceName, dentryId, path, size, attachment, name, ext, host);
        if (policy == null) {
            return builder.build().toString();
        }
        List<String> hosts = Host.getDownloadPrivateHosts(host, serviceName);
        builder.setHost(hosts.get(0));
        if (StringUtils.isNotBlank(path)) {
            policy.setPath(path);
        } else if (StringUtils.isNotBlank(dentryId)) {
            policy.setDentryId(dentryId);
        }
        builder = CsUrlUtils.calcToken(builder, serviceName, policy);
        return builder.build().toString();
    }

    public static String getUploadHost(String serviceName) throws Exception {
        return getUploadHost(serviceName, null);
    }

    /**
     * Returns the upload endpoint URL for the service without contacting the server.
     */
    @Deprecated
    public static String getUploadHost(String serviceName, String host) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        return Host.getUploadUrl(host, serviceName) + "/upload";
    }

    public static String getRealUrl(String serviceName, String dentryId, String path, Integer size, Boolean attachment,
                                    String name, String ext, String session) throws Exception {
        return getRealUrl(serviceName, dentryId, path, size, attachment, name, ext, session, null);
    }

    /**
     * Builds the /realUrl address on the API host. Only the path is URL-encoded, slashes included:
     * "/a/b" becomes path=%2Fa%2Fb. The other values are appended as given, and the session goes
     * last.
     */
    @Deprecated
    public static String getRealUrl(String serviceName, String dentryId, String path, Integer size, Boolean attachment,
                                    String name, String ext, String session, String host) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.chooseOne(dentryId, path, "dentryId", "path");
        StringBuilder url = new StringBuilder(Host.getApiUrl(host, serviceName) + "/realUrl" + "?");
        if (StringUtils.isNotBlank(dentryId)) {
            url.append("dentryId=" + dentryId);
        } else {
            path = URLEncoder.encode(path, "UTF-8");
            url.append("path=" + path);
        }
        if (size != null && size > 0) {
            url.append("&size=" + size);
        }
        if (attachment != null) {
            url.append("&attachment=" + attachment);
        }
        if (StringUtils.isNotBlank(name)) {
            url.append("&name=" + name);
        }
        if (StringUtils.isNotBlank(ext)) {
            url.append("&ext=" + ext);
        }
        if (StringUtils.isNotBlank(session)) {
            url.append("&session=" + session);
        }
        return url.toString();
    }

    /**
     * Policy form of copy: the session and host are null.
     */
    public static Dentry copy(String serviceName, String srcDentryId, String dstDentryId, Policy policy)
            throws Exception {
        return copy(serviceName, srcDentryId, dstDentryId, null, policy, null);
    }

    public static Dentry copy(String serviceName, String srcDentryId, String dstDentryId, String session)
            throws Exception {
        return copy(serviceName, srcDentryId, dstDentryId, session, null);
    }

    /**
     * Copies one entry with PUT /dentries/{src}/actions/copy, sending the session in the query and
     * a header and the destination id in the body.
     */
    @Deprecated
    public static Dentry copy(String serviceName, String srcDentryId, String dstDentryId, String session, String host)
            throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(session, "session");
        ValidateUtils.isBlank(srcDentryId, "srcDentryId");
        ValidateUtils.isBlank(dstDentryId, "dstDentryId");
        String uri = HttpClient.getUriPre("/dentries/%1$s/actions/copy");
        uri = uri + "?" + "session=" + session;

        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_PUT);
        r.setHeader("Content-Type", "application/json");
        r.setHeader("session", session);
        r.setUri(uri, srcDentryId);
        JSONObject body = new JSONObject();
        body.put("dst_dentry_id", dstDentryId);
        r.setBody(body.toJSONString());
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 200);
        return JSONObject.parseObject(response.getResponseContent(), Dentry.class);
    }

    /**
     * General copy: session and policy are both optional, subject to sessionOrToken. When a policy
     * is given it signs over the destination id, not the source.
     */
    public static Dentry copy(String serviceName, String srcDentryId, String dstDentryId, String session, Policy policy,
                              String host) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.sessionOrToken(serviceName, session, policy);
        ValidateUtils.isBlank(srcDentryId, "srcDentryId");
        ValidateUtils.isBlank(dstDentryId, "dstDentryId");
        String uri = HttpClient.getUriPre("/dentries/%1$s/actions/copy");
        if (session != null) {
            uri = uri + "?" + "session=" + session;
        }

        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_PUT);
        r.setHeader("Content-Type", "application/json");
        if (session != null) {
            r.setHeader("session", session);
        }
        r.setUri(uri, srcDentryId);
        if (policy != null) {
            r.setTokenSign(policy, null, dstDentryId);
        }
        JSONObject body = new JSONObject();
        body.put("dst_dentry_id", dstDentryId);
        r.setBody(body.toJSONString());
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 200);
        return JSONObject.parseObject(response.getResponseContent(), Dentry.class);
    }

    public static List<Dentry> muliCopy(String serviceName, String parentId, List<String> srcDentryIds,
                                        String dstDentryId, String session) throws Exception {
        return muliCopy(serviceName, parentId, srcDentryIds, dstDentryId, session, null);
    }

    /**
     * Copies several children of parentId into the destination with PATCH /dentries/actions/copy
     * and returns the created entries from the reply's items array.
     */
    @Deprecated
    public static List<Dentry> muliCopy(String serviceName, String parentId, List<String> srcDentryIds,
                                        String dstDentryId, String session, String host) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(session, "session");
        ValidateUtils.isBlank(parentId, "parentId");
        ValidateUtils.isBlank(srcDentryIds, "srcDentryIds");
        ValidateUtils.isBlank(dstDentryId, "dstDentryId");
        String uri = HttpClient.getUriPre("/dentries/actions/copy");
        uri = uri + "?" + "session=" + session;

        HttpRequest r = new HttpRequest(host, serviceName);
        r.setMethod(HttpMethod.METHOD_PATCH);
        r.setHeader("Content-Type", "application/json");
        r.setHeader("session", session);
        r.setUri(uri);
        JSONObject body = new JSONObject();
        body.put("parent_id", parentId);
        body.put("dst_dentry_id", dstDentryId);
        body.put("dentry_ids", srcDentryIds);
        r.setBody(body.toJSONString());
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 200);
        JSONObject jo = JSONObject.parseObject(response.getResponseContent());
        JSONArray itemsJa = jo.getJSONArray("items");
        return JSONArray.parseArray(itemsJa.toJSONString(), Dentry.class);
    }

    /**
     * Path form of the batch copy: fromPath=true with a body of parent_path, dst_parent_path and
     * paths, always using a null host.
     */
    public static List<Dentry> muliCopyByPath(String serviceName, String parentPath, List<String> paths,
                                              String dstParentPath, String session) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(session, "session");
        ValidateUtils.isBlank(parentPath, "parentPath");
        ValidateUtils.isBlank(paths, "paths");
        ValidateUtils.isBlank(dstParentPath, "dstParentPath");
        String uri = HttpClient.getUriPre("/dentries/actions/copy");

        HttpRequest r = new HttpRequest(null, serviceName);
        r.setMethod(HttpMethod.METHOD_PATCH);
        r.setHeader("Content-Type", "application/json");
        r.setHeader("session", session);
        r.setUriSession(uri, session);
        r.setUriParam("fromPath", "true");
        JSONObject body = new JSONObject();
        body.put("parent_path", parentPath);
        body.put("dst_parent_path", dstParentPath);
        body.put("paths", paths);
        r.setBody(body.toJSONString());
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 200);
        JSONObject jo = JSONObject.parseObject(response.getResponseContent());
        JSONArray itemsJa = jo.getJSONArray("items");
        return JSONArray.parseArray(itemsJa.toJSONString(), Dentry.class);
    }

    /**
     * The constructor does nothing; its fields start null except inode, which is created at
     * declaration.
     */
    public Dentry() throws CSSDKException {
    }

    public String getDentryId() {
        return dentryId;
    }

    public void setDentryId(String dentryId) {
        this.dentryId = dentryId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getInodeId() {
        return inodeId;
    }

    public void setInodeId(String inodeId) {
        this.inodeId = inodeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public Integer getHits() {
        return hits;
    }

    public void setHits(Integer hits) {
        this.hits = hits;
    }

    public Long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Long createAt) {
        this.createAt = createAt;
    }

    public Long getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Long updateAt) {
        this.updateAt = updateAt;
    }

    public Long getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(Long expireAt) {
        this.expireAt = expireAt;
    }

    public Integer getFlag() {
        return flag;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    public Inode getInode() {
        return inode;
    }

    public void setInode(Inode inode) {
        this.inode = inode;
    }

    public UploadParams getUploadParams() {
        return uploadParams;
    }

    public void setUploadParams(UploadParams uploadParams) {
        this.uploadParams = uploadParams;
    }

    public ResponseToken getResponseToken() {
        return responseToken;
    }

    public void setResponseToken(ResponseToken responseToken) {
        this.responseToken = responseToken;
    }


    /**
     * 文件下载（按范围下载，rangeStart必填）
     */
    public static InputStreamObject download(String serviceName, String dentryId, String path, Integer size, String ext,
                                             String session, String host, String version, Long rangeStart, Long rangeEnd) throws Exception {
        // A missing rangeStart is rejected with ClientException before any request; rangeEnd may
        // be null for an open-ended range.
        if (rangeStart == null) {
            throw new ClientException("rangetStart不能为空！");
        } else {
            return download(serviceName, dentryId, path, size, ext, session, host, version, null, rangeStart, rangeEnd);
        }
    }

    /**
     * Creates several temporary URLs in one POST to CsConfig.getNdcesUri() + "/urls/batch". A
     * protection token comes from the caller's provider and goes into the query with its expireAt
     * and tag=protection, and the parameters object becomes the JSON body. Expects 201 and stamps
     * the service name on every successful entry.
     */
    public static BatchTempURLResultBean batchGetTempURL(BatchCreateTempURLParm batchCreateTempURLParm,
                                                         String serviceName, IGetProtectionToken iGetProtectionToken) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        if (batchCreateTempURLParm == null) {
            throw new CSSDKException("批量创建临时URL的参数不能为空");
        }

        // 参数验证
        batchCreateTempURLParm.valid();

        // SDK extras are turned off, so the request carries only the URL assembled below.
        HttpRequest r = new HttpRequest();
        r.setMethod(HttpMethod.METHOD_POST);
        r.setHeader("Content-Type", "application/json");
        r.setAddUrlRequestId(false);
        r.setAddUrlServiceName(false);
        r.setAddSdkVersion(false);
        r.setSendLog(false);
        r.setSendUserAgent(false);

        // The batch token is requested with empty path and id, since the body names the targets.
        NewTokenInfo newTokenInfo = iGetProtectionToken.getProtectionToken(IGetProtectionToken.NewTokenType.BATCH_TEMP_URL.getUri(),
                IGetProtectionToken.NewTokenType.BATCH_TEMP_URL.getMethod(), "", "", null);

        StringBuilder url = new StringBuilder(CsConfig.getNdcesUri()).append("/urls/batch").append("?serviceName=").append(serviceName)
                .append("&token=").append(newTokenInfo.getToken()).append("&expireAt=").append(newTokenInfo.getExpireAt())
                .append("&tag=").append("protection");

        r.setUrl(url.toString());
        r.setBody(JSONObject.toJSONString(batchCreateTempURLParm));
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 201);
        BatchTempURLResultBean tempURLBeans = JSONObject.parseObject(response.getResponseContent(), BatchTempURLResultBean.class);

        // Only entries in the success list get the service name; any other part of the result is
        // returned as the server sent it.
        for (TempURLBean tempURLBean : tempURLBeans.getSuccess()) {
            tempURLBean.setServiceName(serviceName);
        }
        return tempURLBeans;
    }

    public static TempURLBean getTempUrlByPath(String strServiceName, String strPath, Long lExpireAt, boolean bEncrypt,
                                               String encryptions, IGetProtectionToken iGetProtectionToken) throws Exception {
        ValidateUtils.isBlank(strPath, "strPath");
        return getTempUrl(strServiceName, strPath, null, lExpireAt, bEncrypt, encryptions, iGetProtectionToken);
    }

    public static TempURLBean getTempUrlByDentryId(String strServiceName, String strDentryId, Long lExpireAt,
                                                   boolean bEncrypt, String encryptions, IGetProtectionToken iGetProtectionToken) throws Exception {
        ValidateUtils.isBlank(strDentryId, "strDentryId");
        return getTempUrl(strServiceName, null, strDentryId, lExpireAt, bEncrypt, encryptions, iGetProtectionToken);
    }

    /**
     * Creates one temporary URL for a path or id by POSTing to CsConfig.getNdcesUri() + "/urls"
     * with a protection token from the caller's provider. The body has path or dentry_id,
     * url_expire_at and encrypt, and encryptions only when encryption is requested, in which case
     * encryptions must not be blank. Expects 201.
     */
    private static TempURLBean getTempUrl(String strServiceName, String strPath, String strDentryId, Long lExpireAt,
                                          boolean bEncrypt, String encryptions, IGetProtectionToken iGetProtectionToken) throws Exception {
        ValidateUtils.isBlank(strServiceName, "strServiceName");
        ValidateUtils.isBlank(lExpireAt, "lExpireAt");
        ValidateUtils.isBlank(iGetProtectionToken, "iGetProtectionToken");
        if (bEncrypt) {
            ValidateUtils.isBlank(encryptions, "encryptions");
        }

        HttpRequest r = new HttpRequest();
        r.setMethod(HttpMethod.METHOD_POST);
        r.setHeader("Content-Type", "application/json");
        r.setAddUrlRequestId(false);
        r.setAddUrlServiceName(false);
        r.setAddSdkVersion(false);
        r.setSendLog(false);
        r.setSendUserAgent(false);

        NewTokenInfo newTokenInfo = iGetProtectionToken.getProtectionToken(IGetProtectionToken.NewTokenType.GET_TEMP_URL.getUri(),
                IGetProtectionToken.NewTokenType.GET_TEMP_URL.getMethod(), strPath, strDentryId, null);

        StringBuilder url = new StringBuilder(CsConfig.getNdcesUri()).append("/urls").append("?serviceName=").append(strServiceName)
                .append("&token=").append(newTokenInfo.getToken()).append("&expireAt=").append(newTokenInfo.getExpireAt())
                .append("&tag=").append("protection");

        r.setUrl(url.toString());
        JSONObject body = new JSONObject();
        if (StringUtils.isNotEmpty(strPath)) {
            body.put("path", strPath);
        }
        if (StringUtils.isNotEmpty(strDentryId)) {
            body.put("dentry_id", strDentryId);
        }
        body.put("url_expire_at", lExpireAt);
        body.put("encrypt", bEncrypt);
        if (bEncrypt) {
            body.put("encryptions", encryptions);
        }
        r.setBody(body.toJSONString());
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 201);
        TempURLBean tempURLBean = JSONObject.parseObject(response.getResponseContent(), TempURLBean.class);
        tempURLBean.setServiceName(strServiceName);
        return tempURLBean;
    }

    /**
     * Needs a session provider or a token provider. The token is computed over the unencoded
     * dstPath and srcUrl, and only afterwards are they replaced in the URI by their encoded forms,
     * so that step must stay after setToken.
     */
    public static Dentry copyBySrcUrl(String dstServiceName, String dstPath, Integer dstScope,
                                      IGetSession dstIGetSession, IGetToken dstIGetToken, String srcUrl, String mode) throws Exception {
        // At least one provider is required; both may be given.
        if (dstIGetSession == null && dstIGetToken == null) {
            throw new CSSDKException("缺少参数：dstIGetSession和dstIGetToken二选一 ");
        }
        ValidateUtils.isBlank(dstServiceName, "dstServiceName");
        ValidateUtils.isBlank(dstPath, "dstPath");
        ValidateUtils.isBlank(srcUrl, "srcUrl");

        HttpRequest r = new HttpRequest(null, dstServiceName);
        r.setMethod(HttpMethod.METHOD_POST);
        r.setHeader("Content-Type", "application/json");
        r.setAddUrlRequestId(false);
        r.setAddSdkVersion(false);

        String uri = TokenType.COPY.getUri();
        // A session provider wins for the URI, and a token is still added below if a token
        // provider is also given.
        if (dstIGetSession != null) {
            r.setUriSession(uri, dstIGetSession.getSession());
        } else {
            r.setUri(uri);
        }
        r.setServiceName(dstServiceName);
        r.setUriParam("path", dstPath);
        r.setUriParam("srcUrl", srcUrl);
        // scope and mode are sent only when given: a null scope or empty mode leaves them out.
        if (dstScope != null) {
            r.setUriParam("scope", dstScope + "");
        }
        if (StringUtils.isNotEmpty(mode)) {
            r.setUriParam("mode", mode);
        }

        if (dstIGetToken != null) {
            // The token comes from a manage policy for dstPath built with 0L and "admin" as
            // arguments, and covers the request's current parameters.
            Policy policy = Policy.getPolicy(dstIGetToken, "manage", dstPath, null, 0L, "admin");
            r.setToken(policy.getTokenInfo(TokenType.COPY, dstPath, null, r.getParams()));
        }
        r.setUri(r.getUri().replace(srcUrl, URLEncoder.encode(srcUrl, "utf-8")).replace(dstPath, URLEncoder.encode(dstPath, "utf-8")));
        HttpResponse httpResponse = null;
        try {
            httpResponse = CsHttpClient.getHttpClient().execute(r, 201);
            Dentry resDentry = JSONObject.parseObject(httpResponse.getResponseContent(), Dentry.class);
            resDentry.setResponseToken(ResponseToken.getResponseToken(httpResponse));
            return resDentry;
        } catch (Exception e) {
            // Every failure, SDK exceptions included, is wrapped again in a new CSSDKException.
            throw new CSSDKException(e);
        } finally {
            CsHttpUtils.close(httpResponse);
        }
    }

    /**
     * Sends a HEAD request for a file by path or id and returns the response headers map without
     * reading a body. Path wins when both are given. A session provider sets the session URI; a
     * token provider adds a HEAD_DOWNLOAD token from a download policy.
     */
    public static Map<String, String> headDownload(String serviceName, String path, String dentryId, IGetSession iGetSession,
                                                   IGetToken iGetToken) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.chooseOne(path, dentryId, "path", "dentryId");

        HttpRequest r = new HttpRequest(null, serviceName);
        r.setMethod(HttpMethod.METHOD_HEAD);
        r.setHeader("Content-Type", "application/json");
        r.setAddUrlRequestId(false);
        r.setAddSdkVersion(false);

        String uri = TokenType.HEAD_DOWNLOAD.getUri();
        if (iGetSession != null) {
            r.setUriSession(uri, iGetSession.getSession());
        } else {
            r.setUri(uri);
        }
        r.setServiceName(serviceName);
        if (StringUtils.isNotEmpty(path)) {
            r.setUriParam("path", path);
        } else if (StringUtils.isNotEmpty(dentryId)) {
            r.setUriParam("dentryId", dentryId);
        }

        if (iGetToken != null) {
            Policy policy = Policy.getPolicy(iGetToken, "download", path, dentryId, 0L, "admin");
            r.setToken(policy.getTokenInfo(TokenType.HEAD_DOWNLOAD, path, dentryId, r.getParams()));
        }
        // The path is encoded in the URI only after the token was computed over the raw value; an
        // id is left untouched.
        if (StringUtils.isNotEmpty(path)) {
            r.setUri(r.getUri().replace(path, URLEncoder.encode(path, "utf-8")));
        }
        HttpResponse httpResponse = null;
        try {
            httpResponse = CsHttpClient.getHttpClient().execute(r, 200);
            return httpResponse.getHeaders();
        } catch (Exception e) {
            // Any failure, SDK errors included, is rethrown as a new CSSDKException after the
            // response is closed.
            throw new CSSDKException(e);
        } finally {
            CsHttpUtils.close(httpResponse);
        }
    }
}
