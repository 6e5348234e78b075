/*
 * Builds NdsRequest objects for bucket and object operations and attaches authentication headers
 * to them. The instance create overloads set the method, bucket, object and args, generate the
 * URI, and then sign the request. The signing scheme comes from the signatureVersion given to the
 * constructor: either an HMAC-SHA1 Authorization header or a SigV4 signature from the AWS SDK
 * signer. The stream, file and range variants add a body or a Range header after signing. The
 * static upload methods do no signing; they copy ready-made authorization values out of an upload
 * data map. Signing reads the request's URI and headers, so it must run after generateUri.
 */
package com.nd.sdp.cs.nds.service;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.nd.sdp.cs.nds.NdsException;
import com.nd.sdp.cs.nds.model.NdsRequest;
import com.nd.sdp.cs.nds.model.SignatureVersion;
import com.nd.sdp.cs.nds.tools.ValidateUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;

public class RequestCreator {
    private final String host;
    /**
     * Used by both signing paths; the V2 path also writes it as plain text into the Authorization
     * header as "AWS accessKey:signature".
     */
    private final String accessKey;
    private final String secretKey;
    /**
     * Chooses the path in initDateAndAuth: AWSV4 goes to the SDK signer, and every other value,
     * including null, goes to the HMAC-SHA1 scheme.
     */
    private final SignatureVersion signatureVersion;
    /**
     * Read only by the V4 signer, as its region name.
     */
    private final String region;

    public RequestCreator(String host, String accessKey, String secretKey, SignatureVersion signatureVersion, String region) {
        this.host = host.replace("http://", "").replace("https://", "");
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.signatureVersion = signatureVersion;
        this.region = region;
    }

    /**
     * Day and month names are forced to English by Locale.US and the zone is fixed to GMT; the
     * pattern ends in a space so the literal suffix reads "HH:mm:ss GMT".
     */
    private static String getDate() {
        String fmt = "EEE, dd MMM yyyy HH:mm:ss ";
        SimpleDateFormat df = new SimpleDateFormat(fmt, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(new Date()) + "GMT";
    }


    /**
     * Both paths write headers straight into the request passed in, so the caller's NdsRequest
     * carries the signed headers.
     */
    private void initDateAndAuth(NdsRequest r, String md5, String contentType, boolean amzDate) {
        if (signatureVersion == SignatureVersion.AWSV4) {
            initDateAndAuthV4(r, md5, contentType, amzDate);
        } else {
            initDateAndAuthV2(r, md5, contentType, amzDate);
        }
    }

    private void initDateAndAuthV2(NdsRequest r, String md5, String contentType, boolean amzDate) {
        try {
            // The same date value goes into the Date header and into the string to sign, so both
            // sides hash identical text.
            String date = getDate();
            r.setHeader("Date", date);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(this.secretKey.getBytes(), "HmacSHA1"));
            // The string to sign has newline-separated slots for method, MD5, content type, date
            // and URI, with absent values left empty; a PUT with neither MD5 nor type gives
            // "PUT\n\n\n" + date + "\n" + uri.
            StringBuilder signStr = new StringBuilder(HttpMethod.METHOD[r.getMethod()]).append("\n");
            if (md5 != null)
                signStr.append(md5);
            signStr.append("\n");
            if (contentType != null)
                signStr.append(contentType);
            signStr.append("\n");
            if (!amzDate)
                signStr.append(date);
            else {
                signStr.append("\n");
                signStr.append("x-amz-date:" + date);
            }
            signStr.append("\n");
            signStr.append(r.getUri());
            byte[] signBytes = mac.doFinal(signStr.toString().getBytes("UTF-8"));
            byte[] signature = Base64.encodeBase64(signBytes);
            r.setHeader("Authorization", "AWS " + this.accessKey + ":" + new String(signature));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Adapts the request to an SDK DefaultRequest so AWS4Signer can compute a SigV4 signature for
     * service "s3" and the configured region, then copies the resulting headers back.
     */
    private void initDateAndAuthV4(NdsRequest r, String md5, String contentType, boolean amzDate) {
        try {
            DefaultRequest request = new DefaultRequest("s3");
            request.setEndpoint(new URIBuilder().setScheme("https").setHost(this.host).build());
            request.setHttpMethod(HttpMethodName.fromValue(HttpMethod.METHOD[r.getMethod()]));
            String uri = r.getUri();
            String uriPath = uri;
            Map<String, List<String>> parameters = new HashMap<>();
            // The query is split off into a multimap because the signer canonicalizes path and
            // parameters separately; "?partNumber=1&uploadId=abc" becomes {partNumber:[1],
            // uploadId:[abc]}, and a repeated key collects its values in order.
            if (uri.contains("?")) {
                String[] split = uri.split("\\?");
                uriPath = split[0];
                String uriParams = split[1];
                List<NameValuePair> parse = URLEncodedUtils.parse(uriParams, Charset.forName("utf-8"));
                for (final NameValuePair nameValuePair : parse) {
                    String key = nameValuePair.getName();
                    final String value = nameValuePair.getValue();
                    if (parameters.containsKey(key)) {
                        List<String> list = parameters.get(key);
                        list.add(value);
                        parameters.put(key, list);
                    } else {
                        parameters.put(key, new ArrayList<String>() {{
                            add(value);
                        }});
                    }

                }
            }
            request.setResourcePath(uriPath);
            request.setParameters(parameters);

            Map<String, String> headerMap = r.getHeaders();
            request.setHeaders(headerMap);
            // The signer gets an empty content stream, so no body is read or hashed here; bodies
            // are attached later by the create overloads.
            request.setContent(new ByteArrayInputStream(new byte[0]));
            AWS4Signer signer = new AWS4UnsignedPayloadSignerEx();
            signer.setServiceName("s3");
            signer.setRegionName(region);
            signer.sign(request, new AWSCredentials() {
                @Override
                public String getAWSAccessKeyId() {
                    return accessKey;
                }

                @Override
                public String getAWSSecretKey() {
                    return secretKey;
                }
            });

            Map<String, String> headers = request.getHeaders();
            // Headers on the SDK request after signing, such as Authorization and X-Amz-Date, are
            // copied onto the NdsRequest, except host, which is matched case-insensitively.
            for (String key : headers.keySet()) {
                if ("host".equalsIgnoreCase(key)) {
                    continue;
                }
                r.setHeader(key, headers.get(key));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public NdsRequest create(String bucket, String object, int method) throws NdsException {
        return create(bucket, object, null, method, null);
    }

    public NdsRequest create(String bucket, String object, int method, Map<String, Object> tokenParams) throws NdsException {
        return create(bucket, object, null, method, tokenParams);
    }

    public NdsRequest create(String bucket, String object, String args, int method) throws NdsException {
        return create(bucket, object, args, method, null);
    }

    /**
     * tokenParams may supply "contentMd5", "contentType" and "xAmzDate"; only the presence of
     * xAmzDate counts, not its value, and a null map signs with none of them. These values enter
     * only the V2 string to sign.
     */
    public NdsRequest create(String bucket, String object, String args, int method, Map<String, Object> tokenParams) throws NdsException {
        NdsRequest r = new NdsRequest();
        r.setMethod(method);
        r.setBucket(bucket);
        r.setObject(object);
        r.setArgs(args);
        // The URI is generated after bucket, object and args are set and before signing, since
        // both signers read r.getUri().
        r.generateUri();
        String md5 = null;
        String contentType = null;
        boolean amzDate = false;
        if (tokenParams != null) {
            md5 = (String) tokenParams.get("contentMd5");
            contentType = (String) tokenParams.get("contentType");
            String xAmzDate = (String) tokenParams.get("xAmzDate");
            if (xAmzDate != null)
                amzDate = true;
        }
        initDateAndAuth(r, md5, contentType, amzDate);
        return r;
    }

    public NdsRequest create(String bucket, String object, int method, InputStream inputStream, long length) throws NdsException {
        return create(bucket, object, method, inputStream, length, null);
    }

    public NdsRequest create(String bucket, String object, int method, InputStream inputStream, long length, Map<String, Object> tokenParams) throws NdsException {
        // The body is attached after signing, so the V2 signature covers only the MD5 and type
        // given in tokenParams, and the V4 signer saw an empty payload.
        NdsRequest r = create(bucket, object, method, tokenParams);
        r.setBody(inputStream, length);
        return r;
    }

    public NdsRequest create(String bucket, String object, String args, int method, InputStream inputStream, long length) throws NdsException {
        return create(bucket, object, args, method, inputStream, length, null);
    }

    public NdsRequest create(String bucket, String object, String args, int method, InputStream inputStream, long length, Map<String, Object> tokenParams) throws NdsException {
        NdsRequest r = create(bucket, object, args, method, tokenParams);
        r.setBody(inputStream, length);
        return r;
    }

    /**
     * A file upload is always a PUT with no args and no tokenParams.
     */
    public NdsRequest create(String bucket, String object, File file) throws NdsException {
        NdsRequest r = create(bucket, object, HttpMethod.METHOD_PUT);
        r.setBody(file);
        return r;
    }

    public NdsRequest create(String bucket, String object, long beginByte, long endByte) throws NdsException {
        NdsRequest r = create(bucket, object, HttpMethod.METHOD_GET);
        // Both ends of the range are inclusive, so 0 and 99 give "bytes=0-99", the first 100
        // bytes; the header is added after signing and so is not part of the V2 string.
        r.setHeader("Range", "bytes=" + beginByte + "-" + endByte);
        return r;
    }

    /*            断点续传                 */
    public static NdsRequest createUploadRequest(Map<String, Object> uploadData, File file) throws NdsException {
        // The file must be non-null and must exist; otherwise an IllegalArgumentException is
        // thrown.
        ValidateUtils.isBlank(file, "file");
        NdsRequest r = createNdsRequest(uploadData, null, HttpMethod.METHOD_PUT);
        r.setBody(file);
        return r;
    }

    public static NdsRequest createUploadRequest(Map<String, Object> uploadData, InputStream inputStream, long length) throws NdsException {
        ValidateUtils.isBlank(inputStream, "inputStream");
        // The primitive length is boxed to Long; zero passes and a negative value throws.
        ValidateUtils.isNegative(length, "length");
        NdsRequest r = createNdsRequest(uploadData, null, HttpMethod.METHOD_PUT);
        r.setBody(inputStream, length);
        return r;
    }

    public static NdsRequest createInitChunkRequest(Map<String, Object> uploadData, String args) throws NdsException {
        return createNdsRequest(uploadData, args, HttpMethod.METHOD_POST);
    }

    public static NdsRequest createChunkNRequest(Map<String, Object> uploadData, InputStream inputStream, long length, String args) throws NdsException {
        ValidateUtils.isBlank(inputStream, "inputStream");
        ValidateUtils.isNegative(length, "length");
        // Each chunk is a PUT carrying the caller's args together with the stream as its body.
        NdsRequest req = createNdsRequest(uploadData, args, HttpMethod.METHOD_PUT);
        req.setBody(inputStream, length);
        return req;
    }

    public static NdsRequest createCompleteChunkRequest(Map<String, Object> uploadData, String args, String body) throws NdsException {
        NdsRequest req = createNdsRequest(uploadData, args, HttpMethod.METHOD_POST);
        req.setBody(new ByteArrayInputStream(body.getBytes()), body.length());
        return req;
    }

    /**
     * Shared builder for pre-authorized uploads; nothing is signed here, and the authorization
     * comes from uploadData as given.
     */
    private static NdsRequest createNdsRequest(Map<String, Object> uploadData, String args, int method) throws NdsException {
        // A Map<String,Object> does not fit the Map<String,String> overload, so Java resolves this
        // call to the Object overload, which rejects only null.
        ValidateUtils.isBlank(uploadData, "uploadData");
        String bucket = (String) uploadData.get("upload_bucket");
        String objectName = (String) uploadData.get("object_name");
        String date = (String) uploadData.get("upload_date");
        String token = (String) uploadData.get("upload_token");
        ValidateUtils.isBlank(bucket, "bucket");
        ValidateUtils.isBlank(objectName, "objectName");
        NdsRequest r = new NdsRequest();
        r.setObject(objectName);
        r.setBucket(bucket);
        Object uploadHeaders = uploadData.get("upload_headers");
        // When upload_headers is a Map, each entry becomes a header through its toString forms and
        // the token and date are ignored; otherwise they become Authorization and Date, and they
        // may be null because they are not validated.
        if (uploadHeaders instanceof Map) {
            Map uploadHeadersMap = (Map) uploadHeaders;
            for (Object key : uploadHeadersMap.keySet()) {
                r.setHeader(key.toString(), uploadHeadersMap.get(key).toString());
            }
        } else {
            r.setHeader("Authorization", token);
            r.setHeader("Date", date);
        }
        r.setArgs(args);
        r.generateUri();
        r.setMethod(method);
        return r;
    }
}
