/*
 * Client for an S3-style object store. Each public method builds an NdsRequest, sends it through
 * one pooled NdsHttpClient together with the status code the reply must have, and turns the reply
 * into an ETag, upload id, metadata, object or file. NdsS3 and AwsS3 decide where requests go:
 * NdsS3 resolves its host name to a list of addresses, while AwsS3 uses the host itself. Multipart
 * uploads need calls in order: initiateMultipartUpload for the upload id, one part call per part
 * to collect its ETag, then completeMultipartUpload with those ETags. The methods that take an
 * uploadData map build their requests statically and work with every constructor.
 */
package com.nd.sdp.cs.nds;

import com.nd.sdp.cs.nds.model.NdsRequest;
import com.nd.sdp.cs.nds.model.NdsResponse;
import com.nd.sdp.cs.nds.model.ObjectMetadata;
import com.nd.sdp.cs.nds.model.S3Object;
import com.nd.sdp.cs.nds.model.SignatureVersion;
import com.nd.sdp.cs.nds.service.HttpMethod;
import com.nd.sdp.cs.nds.service.NdsHttpClient;
import com.nd.sdp.cs.nds.service.RequestCreator;
import com.nd.sdp.cs.nds.tools.Util;
import com.nd.sdp.cs.nds.tools.ValidateUtils;
import com.nd.sdp.cs.nds.tools.XmlParse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;

public class NdsClient {
    /**
     * Token kinds read by getTokenParams; COMPLETE_CHUNK has no case of its own there and falls
     * into the default.
     */
    public static final class TOKEN_PARAMS_TYPE {
        public final static int SINGLE = 0;
        public final static int INIT_CHUNK = 1;
        public final static int CHUNK_N = 2;
        public final static int COMPLETE_CHUNK = 3;
    }

    /**
     * Settings shared by both endpoint styles: the host name, and a connection pool size that
     * defaults to 200. The base getEndPoints gives an empty list.
     */
    private static class NdsClientArg {
        protected String dns;
        protected int poolSize = 200;

        public String getDns() {
            return dns;
        }

        public int getPoolSize() {
            return poolSize;
        }

        public ArrayList<String> getEndPoints() throws Exception {
            return new ArrayList<String>();
        }
    }

    public static class NdsS3 extends NdsClientArg {
        public NdsS3(String dns) {
            ValidateUtils.isBlank(dns, "host");
            this.dns = dns;
        }

        public NdsS3(String dns, int poolSize) {
            ValidateUtils.isBlank(dns, "host");
            this.dns = dns;
            this.poolSize = poolSize;
        }

        @Override
        public ArrayList<String> getEndPoints() throws Exception {
            // Util.getDomainIps resolves the host to its addresses; a name that yields none fails
            // here, so init never builds a pooled client with no endpoints from an NdsS3.
            ArrayList<String> endPoints = Util.getDomainIps(getDns());
            if (endPoints.isEmpty()) {
                throw new IllegalArgumentException("endpoints is empty!!!");
            }
            return endPoints;
        }
    }

    public static class AwsS3 extends NdsClientArg {
        public AwsS3(String dns) {
            ValidateUtils.isBlank(dns, "host");
            this.dns = dns;
        }

        public AwsS3(String dns, int poolSize) {
            ValidateUtils.isBlank(dns, "host");
            this.dns = dns;
            this.poolSize = poolSize;
        }

        @Override
        public ArrayList<String> getEndPoints() throws Exception {
            // Requests go to the host name as given, in a one-element list, with no lookup.
            ArrayList<String> endPoints = new ArrayList<String>();
            endPoints.add(getDns());
            return endPoints;
        }
    }

    public static final String ACL_PUBLIC = "public";
    public static final String ACL_PRIVATE = "private";
    private static final int HTTP_CODE_200 = 200;
    private static final int HTTP_CODE_204 = 204;
    private static final int HTTP_CODE_206 = 206;

    private RequestCreator requestCreator;
    private NdsHttpClient ndsHttpClient;

    /**
     * Builds the RequestCreator from the keys, signature version and region, and builds the pooled
     * client from the endpoints. An empty host, or a pool size of exactly 0, is refused.
     */
    private void init(String accessKeyId, String secretAccessKey, NdsClientArg ndsS3, SignatureVersion sv, String region) throws Exception {
        if (ndsS3.getDns().isEmpty() || ndsS3.getPoolSize() == 0) {
            throw new IllegalArgumentException("endpoints or pool size is empty!!!");
        }
        requestCreator = new RequestCreator(ndsS3.getDns(), accessKeyId, secretAccessKey, sv, region);
        ndsHttpClient = new NdsHttpClient(ndsS3.getEndPoints(), ndsS3.getPoolSize());

    }

    /**
     * Builds only the pooled client and leaves requestCreator null. A client made this way can use
     * only the uploadData-map methods, getPoolAvailableSize and getTokenParams.
     */
    private void init(NdsClientArg ndsS3) throws Exception {
        if (ndsS3.getDns().isEmpty() || ndsS3.getPoolSize() == 0) {
            throw new IllegalArgumentException("endpoints or pool size is empty!!!");
        }
        ndsHttpClient = new NdsHttpClient(ndsS3.getEndPoints(), ndsS3.getPoolSize());
    }

    /**
     * Only null and the empty string are rejected; a string of spaces passes.
     */
    private void rejectInvalid(String parameterValue, String errorMessage) {
        if (parameterValue == null || parameterValue.isEmpty()) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    public NdsClient(NdsS3 ndsS3) throws Exception {
        init(ndsS3);
    }

    public NdsClient(AwsS3 awsS3) throws Exception {
        init(awsS3);
    }

    /**
     * These key-taking constructors also set up requestCreator, so the bucket-and-object-name
     * methods work too.
     */
    public NdsClient(String accessKeyId, String secretAccessKey, NdsS3 ndsS3, SignatureVersion signatureVersion, String region) throws Exception {
        init(accessKeyId, secretAccessKey, ndsS3, signatureVersion, region);
    }

    public NdsClient(String accessKeyId, String secretAccessKey, AwsS3 awsS3, SignatureVersion signatureVersion, String region) throws Exception {
        init(accessKeyId, secretAccessKey, awsS3, signatureVersion, region);
    }


    /**
     * Uploads in one PUT that must answer 200 and returns the ETag without quotes, or null when
     * there is no response or no headers.
     */
    public String putObject(String bucketName, String objectName, InputStream inputStream, long length) throws NdsException {
        NdsResponse rs = ndsHttpClient.execute(requestCreator.create(bucketName, objectName, HttpMethod.METHOD_PUT, inputStream, length), HTTP_CODE_200, false);
        return getEtag(rs);
    }

    public String putObject(String bucketName, String objectName, File file) throws NdsException {
        NdsResponse rs = ndsHttpClient.execute(requestCreator.create(bucketName, objectName, file), HTTP_CODE_200, false);
        return getEtag(rs);
    }

    public String putObject(Map<String, Object> uploadData, File file) throws NdsException {
        // The static RequestCreator.createUploadRequest builds the request from uploadData, so
        // this works on a client built without keys.
        NdsRequest req = RequestCreator.createUploadRequest(uploadData, file);
        NdsResponse rs = ndsHttpClient.execute(req, HTTP_CODE_200, false);
        return getEtag(rs);
    }

    public String putObject(Map<String, Object> uploadData, InputStream inputStream, long length) throws NdsException {
        NdsRequest req = RequestCreator.createUploadRequest(uploadData, inputStream, length);
        NdsResponse rs = ndsHttpClient.execute(req, HTTP_CODE_200, false);
        return getEtag(rs);
    }

    public void deleteObject(String bucketName, String objectName) throws NdsException {
        // A delete counts as done only on 204 No Content.
        ndsHttpClient.execute(requestCreator.create(bucketName, objectName, HttpMethod.METHOD_DELETE), HTTP_CODE_204, false);
    }

    public ObjectMetadata getObjectMetadata(String bucketName, String objectName) throws NdsException {
        rejectInvalid(objectName, "objectName can't null or empty!!!");
        NdsResponse response = ndsHttpClient.execute(requestCreator.create(bucketName, objectName, HttpMethod.METHOD_HEAD), HTTP_CODE_200, false);
        // Only the headers of the HEAD reply fill the ObjectMetadata.
        return new ObjectMetadata().initByHeaders(response.getHeaders());
    }

    public S3Object getObject(String bucketName, String objectName) throws NdsException {
        rejectInvalid(objectName, "objectName can't null or empty!!!");
        // The response is not closed here; it goes to S3Object together with the bucket and object
        // names.
        return new S3Object(bucketName, objectName, ndsHttpClient.execute(requestCreator.create(bucketName, objectName, HttpMethod.METHOD_GET), HTTP_CODE_200, true));
    }

    public S3Object getObject(String bucketName, String objectName, long beginByte, long endByte) throws NdsException {
        rejectInvalid(objectName, "objectName can't null or empty!!!");
        // A byte-range read, which must answer 206 Partial Content rather than 200.
        return new S3Object(bucketName, objectName, ndsHttpClient.execute(requestCreator.create(bucketName, objectName, beginByte, endByte), HTTP_CODE_206, true));
    }

    public void getObject(String bucketName, String objectName, String fileSavePath) throws NdsException, IOException {
        rejectInvalid(objectName, "objectName can't null or empty!!!");
        rejectInvalid(fileSavePath, "fileSavePath can't null or empty!!!");
        NdsResponse rs = ndsHttpClient.execute(requestCreator.create(bucketName, objectName, HttpMethod.METHOD_GET), HTTP_CODE_200, true);
        // The finally block closes the response, even when writing the file fails.
        try {
            Util.downloadFile(rs.getStreamBody(), fileSavePath);
        } finally {
            rs.close();
        }
    }

    public String initiateMultipartUpload(String bucketName, String objectName) throws NdsException, IOException, ParserConfigurationException, SAXException {
        // POSTs to the object with ?uploads and parses the upload id from the XML body; the
        // response is closed even if reading or parsing fails.
        NdsResponse rs = ndsHttpClient.execute(requestCreator.create(bucketName, objectName, "?uploads", HttpMethod.METHOD_POST), HTTP_CODE_200, true);
        String uploadId = "";
        try {
            HttpEntity entity = rs.getResponse().getEntity();
            uploadId = XmlParse.getUploadId(EntityUtils.toString(entity));
        } finally {
            rs.close();
        }
        return uploadId;
    }

    public String initiateMultipartUpload(Map<String, Object> uploadData) throws NdsException, IOException, ParserConfigurationException, SAXException {
        // Same as the overload above, but the request is built from uploadData.
        NdsRequest req = RequestCreator.createInitChunkRequest(uploadData, "?uploads");
        NdsResponse rs = ndsHttpClient.execute(req, HTTP_CODE_200, true);
        String uploadId = "";
        try {
            HttpEntity entity = rs.getResponse().getEntity();
            uploadId = XmlParse.getUploadId(EntityUtils.toString(entity));
        } finally {
            rs.close();
        }
        return uploadId;
    }

    public String multipartUploadPartByStream(String bucketName, String objectName, String uploadId, int partNumber, InputStream inputStream, long length) throws NdsException {
        // The part number and upload id travel as query parameters; for example, part 3 of upload
        // u1 gives ?partNumber=3&uploadId=u1.
        NdsResponse rs = ndsHttpClient.execute(requestCreator.create(bucketName, objectName, "?partNumber=" + partNumber + "&uploadId=" + uploadId, HttpMethod.METHOD_PUT, inputStream, length), HTTP_CODE_200, true);
        String etag = "";
        try {
            etag = rs.getHeaders().get("ETag");
            // Drops the first and last characters, the quotes around the ETag, so "abc" becomes
            // abc; the header must therefore be quoted.
            etag = etag.substring(1, etag.length() - 1);
        } finally {
            rs.close();
        }
        return etag;
    }

    public String multipartUploadPartByStream(Map<String, Object> uploadData, String uploadId, InputStream inputStream, long length) throws NdsException {
        ValidateUtils.isBlank(uploadData, "uploadData");
        // The part of upload_url from the first ? onward becomes the query string, so
        // /b/o?partNumber=2&uploadId=u1 yields ?partNumber=2&uploadId=u1. A URL without ? is
        // refused before any request is sent.
        String url = (String) uploadData.get("upload_url");
        ValidateUtils.isBlank(url, "url");
        if (url.indexOf("?") < 0) {
            throw new IllegalArgumentException("参数错误:url");
        }
        String arg = url.substring(url.indexOf("?"));
        NdsRequest req = RequestCreator.createChunkNRequest(uploadData, inputStream, length, arg);
        NdsResponse rs = ndsHttpClient.execute(req, HTTP_CODE_200, true);
        String etag = "";
        try {
            etag = rs.getHeaders().get("ETag");
            etag = etag.substring(1, etag.length() - 1);
        } finally {
            rs.close();
        }
        return etag;
    }

    public void completeMultipartUpload(String bucketName, String objectName, String uploadId, ArrayList<String> etags) throws NdsException {
        // XmlParse turns the ETags collected from the part calls into the completion XML, which is
        // POSTed with ?uploadId=<id> and must answer 200.
        String stream = XmlParse.getCompleteMultipartXmlStream(etags);
        ndsHttpClient.execute(requestCreator.create(bucketName, objectName, "?uploadId=" + uploadId, HttpMethod.METHOD_POST, new ByteArrayInputStream(stream.getBytes()), stream.length()), HTTP_CODE_200, false);
    }

    public void completeMultipartUpload(Map<String, Object> uploadData, String uploadId, ArrayList<String> etags) throws NdsException {
        // Unlike the overload above, this one checks uploadId and etags before building the
        // request.
        ValidateUtils.isBlank(uploadId, "uploadId");
        ValidateUtils.isBlank(etags, "etags");
        String stream = XmlParse.getCompleteMultipartXmlStream(etags);
        NdsRequest req = RequestCreator.createCompleteChunkRequest(uploadData, "?uploadId=" + uploadId, stream);
        ndsHttpClient.execute(req, HTTP_CODE_200, false);
    }

    public void setObjectAcl(String bucketName, String objectName, String aclType, String uid) throws NdsException {
        String xmlBody = "";
        String acl = "";
        // private keeps only the owner's FULL_CONTROL grant, and public adds a READ grant for the
        // AllUsers group. Any other value is refused before any request is sent.
        if (aclType.equals(ACL_PRIVATE)) {
            acl = "";
        } else if (aclType.equals(ACL_PUBLIC)) {
            acl = "<Grant><Grantee xsi:type=\"Group\" xmlns:xsi=\"http://www.w3.org/2001/" +
                    "XMLSchema-instance\"><URI>http://acs.amazonaws.com/groups/global/" +
                    "AllUsers</URI></Grantee><Permission>READ</Permission></Grant>";
        } else {
            throw new IllegalArgumentException("i don't known acl: " + aclType);
        }
        // The uid fills both the Owner ID and the grantee of the FULL_CONTROL grant. The body is
        // sent with PUT ?acl and must answer 200.
        xmlBody = "<AccessControlPolicy xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">" +
                "<Owner><ID>" + uid + "</ID></Owner>" +
                "<AccessControlList>" +
                    "<Grant>" +
                        "<Grantee xsi:type=\"CanonicalUser\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                        "<ID>" + uid + "</ID>" +
                        "</Grantee>" +
                        "<Permission>FULL_CONTROL</Permission>" +
                    "</Grant>" +
                    acl +
                "</AccessControlList>" +
                "</AccessControlPolicy>";

        ndsHttpClient.execute(requestCreator.create(bucketName, objectName, "?acl", HttpMethod.METHOD_PUT, new ByteArrayInputStream(xmlBody.getBytes()), xmlBody.length()), HTTP_CODE_200, false);
    }

    public int getPoolAvailableSize() {
        return ndsHttpClient.getPoolAvailableSize();
    }

    public Map<String, Object> getTokenParams(int tokenType) {
        Map<String, Object> acr = new HashMap<String, Object>();
        // SINGLE and INIT_CHUNK give an empty map. CHUNK_N gives uploadId, objectName and
        // chunkNum, each set to 1. Every other value, such as COMPLETE_CHUNK or 7, gives uploadId
        // and objectName.
        switch (tokenType) {
            case TOKEN_PARAMS_TYPE.SINGLE: {
                break;
            }
            case TOKEN_PARAMS_TYPE.INIT_CHUNK: {
                break;
            }
            case TOKEN_PARAMS_TYPE.CHUNK_N: {
                acr.put("uploadId", 1);
                acr.put("objectName", 1);
                acr.put("chunkNum", 1);
                break;
            }
            default: {
                acr.put("uploadId", 1);
                acr.put("objectName", 1);
            }
        }
        return acr;
    }

    /**
     * Returns null without closing anything when there is no response or no headers. Otherwise it
     * closes the response and strips every double quote, so "abc" becomes abc; a blank ETag comes
     * back unchanged.
     */
    private String getEtag(NdsResponse rs) {
        String etag = "";
        if (rs == null) {
            return null;
        }
        if (rs.getHeaders() == null) {
            return null;
        }
        etag = rs.getHeaders().get("ETag");
        rs.close();
        if (StringUtils.isNotBlank(etag)) {
            etag = etag.replace("\"", "");
        }
        return etag;
    }
}
