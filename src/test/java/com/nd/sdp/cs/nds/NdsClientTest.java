package com.nd.sdp.cs.nds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nd.sdp.cs.StandIn;
import com.nd.sdp.cs.nds.model.NdsRequest;
import com.nd.sdp.cs.nds.model.S3Object;
import com.nd.sdp.cs.nds.model.SignatureVersion;
import com.nd.sdp.cs.nds.service.NdsHttpClient;
import com.nd.sdp.cs.nds.tools.XmlParse;
import com.nd.sdp.cs.stub.ContentServerStub;
import com.nd.sdp.cs.utils.MD5Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The storage client against s3proxy with both signature versions, and the rules it rests on.
 */
public class NdsClientTest {
    /**
     * Supplies the storage host and the access key and secret the client signs with.
     */
    private static ContentServerStub stub;
    /** The canonical user id that s3proxy gives the owner of every object (ListBuckets shows it). */
    private static final String OWNER = "75aa57f09aa0c8caeab4f8c24e99d10f8e7faeebf76c078efc7c6caea54ba06a";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        stub = StandIn.get();
    }

    private NdsClient client(SignatureVersion version) throws Exception {
        // The region is passed with every version; V4 signatures include it, so it must match what
        // the storage server expects.
        return new NdsClient(stub.getIdentity(), stub.getCredential(), new NdsClient.AwsS3("http://" + stub.getStorageHost()),
                version, "us-east-1");
    }

    private void storageJob(SignatureVersion version) throws Exception {
        NdsClient c = client(version);
        String bucket = "demo-bucket";
        byte[] data = StandIn.bytes(1500);
        // The key contains a slash and a space, so the request path must be encoded. For a single
        // put the returned etag equals the hex MD5.
        String etag = c.putObject(bucket, "dir/a b.bin", new ByteArrayInputStream(data), data.length);
        assertEquals(MD5Util.md5(data), etag);
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        c.putObject(bucket, "file.bin", file);
        assertEquals(1500L, c.getObjectMetadata(bucket, "file.bin").getContentLength());
        S3Object whole = c.getObject(bucket, "dir/a b.bin");
        assertArrayEquals(data, IOUtils.toByteArray(whole.getObjectContent()));
        whole.close();
        // Both range bounds are inclusive: 100 to 199 yields 100 bytes.
        S3Object range = c.getObject(bucket, "file.bin", 100, 199);
        assertArrayEquals(Arrays.copyOfRange(data, 100, 200), IOUtils.toByteArray(range.getObjectContent()));
        range.close();
        File saved = new File(tmp.getRoot(), "saved.bin");
        c.getObject(bucket, "file.bin", saved.getPath());
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));

        // Every part except the last must be at least 5 MiB under S3 rules, so this splits into a
        // 5 MiB part and a 3-byte part.
        byte[] big = StandIn.bytes(5 * 1024 * 1024 + 3);
        String uploadId = c.initiateMultipartUpload(bucket, "big.bin");
        ArrayList<String> etags = new ArrayList<>();
        // Part numbers start at 1. The etags are kept in part order because the completion XML
        // numbers parts by list position.
        etags.add(c.multipartUploadPartByStream(bucket, "big.bin", uploadId, 1, new ByteArrayInputStream(big, 0, 5 * 1024 * 1024), 5 * 1024 * 1024));
        etags.add(c.multipartUploadPartByStream(bucket, "big.bin", uploadId, 2, new ByteArrayInputStream(big, 5 * 1024 * 1024, 3), 3));
        c.completeMultipartUpload(bucket, "big.bin", uploadId, etags);
        S3Object joined = c.getObject(bucket, "big.bin");
        assertArrayEquals(big, IOUtils.toByteArray(joined.getObjectContent()));
        joined.close();

        // The owner id is sent with the ACL change.
        c.setObjectAcl(bucket, "file.bin", NdsClient.ACL_PUBLIC, OWNER);
        // Unsigned GETs see 200 while the object is public and 403 once it is private again.
        assertEquals(200, anonymousGet(bucket + "/file.bin"));
        c.setObjectAcl(bucket, "file.bin", NdsClient.ACL_PRIVATE, OWNER);
        assertEquals(403, anonymousGet(bucket + "/file.bin"));
        c.deleteObject(bucket, "file.bin");
        try {
            c.getObjectMetadata(bucket, "file.bin");
            fail();
        } catch (NdsException e) {
            // After the delete, the metadata request fails with 404 in the message.
            assertTrue(e.getMessage().contains("404"));
        }
    }

    /**
     * Sends an unsigned GET and returns only the status code, without reading the body.
     */
    private static int anonymousGet(String path) throws Exception {
        java.net.HttpURLConnection get = (java.net.HttpURLConnection) new java.net.URL("http://" + stub.getStorageHost() + "/" + path).openConnection();
        try {
            return get.getResponseCode();
        } finally {
            get.disconnect();
        }
    }

    @Test
    public void putGetRangeMetadataMultipartAclDeleteWithSignatureV2() throws Exception {
        storageJob(SignatureVersion.AWSV2);
    }

    @Test
    public void putGetRangeMetadataMultipartAclDeleteWithSignatureV4() throws Exception {
        storageJob(SignatureVersion.AWSV4);
    }

    @Test
    public void aWrongSecretKeyIsRefused() throws Exception {
        // Signing with the wrong secret is refused with 403 in the message.
        NdsClient c = new NdsClient(stub.getIdentity(), "wrong", new NdsClient.AwsS3("http://" + stub.getStorageHost()),
                SignatureVersion.AWSV4, "us-east-1");
        try {
            c.putObject("demo-bucket", "x.bin", new ByteArrayInputStream(new byte[1]), 1);
            fail();
        } catch (NdsException e) {
            assertTrue(e.getMessage().contains("403"));
        }
    }

    @Test
    public void objectNamesAreEncodedInTheUri() throws Exception {
        NdsRequest r = new NdsRequest();
        r.setBucket("b");
        r.setObject("dir/a b+c.txt");
        r.setArgs("?uploads");
        r.generateUri();
        // A space becomes %20 and "+" becomes %2B, the slash is kept, and the args are appended
        // unchanged.
        assertEquals("/b/dir/a%20b%2Bc.txt?uploads", r.getUri());
    }

    @Test
    public void multipartXmlIsWrittenAndReadInPartOrder() throws Exception {
        // Parts are numbered from 1 in list order.
        assertEquals("<CompleteMultipartUpload><Part><PartNumber>1</PartNumber><ETag>a</ETag></Part>"
                + "<Part><PartNumber>2</PartNumber><ETag>b</ETag></Part></CompleteMultipartUpload>",
                XmlParse.getCompleteMultipartXmlStream(new ArrayList<>(Arrays.asList("a", "b"))));
        assertEquals("u-1", XmlParse.getUploadId("<InitiateMultipartUploadResult><Bucket>b</Bucket>"
                + "<UploadId>u-1</UploadId></InitiateMultipartUploadResult>"));
        try {
            // Input with a DOCTYPE is rejected with a SAXException naming DOCTYPE, before any
            // entity in it is resolved.
            XmlParse.getUploadId("<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><UploadId>&e;</UploadId>");
            fail();
        } catch (org.xml.sax.SAXException e) {
            assertTrue(e.getMessage().contains("DOCTYPE"));
        }
    }

    @Test
    public void aRefusedConnectionFailsOverToTheNextEndpoint() throws Exception {
        int closed;
        // The port is bound and released at once, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        NdsHttpClient http = new NdsHttpClient(new ArrayList<>(Arrays.asList("http://127.0.0.1:" + closed,
                "http://" + stub.getStorageHost())), 4);
        NdsRequest r = new NdsRequest();
        r.setMethod(0);
        r.generateUri();
        // Each call succeeds only if a refusal on the closed port passes on to the live endpoint.
        for (int i = 0; i < 4; i++) {
            // the first endpoint tried is chosen at random; either way the live one answers
            http.execute(r, 403, false);
        }
        NdsHttpClient deadOnly = new NdsHttpClient(new ArrayList<>(Arrays.asList("http://127.0.0.1:" + closed)), 1);
        try {
            // With only the dead endpoint, the call fails with a network error marked "msg(net)".
            deadOnly.execute(r, 200, false);
            fail();
        } catch (NdsException e) {
            assertTrue(e.getMessage().contains("msg(net)"));
        }
        // a host that resolves to IPv6 gives an endpoint that a URI can hold
        assertEquals("[0:0:0:0:0:0:0:1]", URI.create(new NdsClient.NdsS3("http://[::1]").getEndPoints().get(0) + "/b/k").getHost());
    }
}
