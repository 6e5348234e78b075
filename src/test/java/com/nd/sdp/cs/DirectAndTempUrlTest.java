/*
 * Covers the direct service, whose session is fetched once, together with the stub that
 * StandIn.get() returns, which supplies its port, storage host and credentials. Uploads and
 * downloads are compared byte for byte: by session and by token, for single and multipart sizes,
 * ranges and local files, and through a local HttpServer that makes the redirect fail. Copying
 * from a URL, heads of downloads and the storage platform choice are checked as well. The
 * temporary-URL tests use the demo service with protection tokens whose expiry each test chooses,
 * and they check expiry and batch failures.
 */
package com.nd.sdp.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nd.sdp.cs.bean.BatchCreateTempURLParm;
import com.nd.sdp.cs.bean.BatchTempURLResultBean;
import com.nd.sdp.cs.bean.CreateTempURLParm;
import com.nd.sdp.cs.bean.Policy;
import com.nd.sdp.cs.bean.TempURLBean;
import com.nd.sdp.cs.cssdkadapter.PlatformAdapterBuilder;
import com.nd.sdp.cs.cssdkadapter.S3Adapter;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.inter.IGetNewTokenFactory;
import com.nd.sdp.cs.inter.IGetProtectionToken;
import com.nd.sdp.cs.inter.IGetTokenFactory;
import com.nd.sdp.cs.nds.NdsClient;
import com.nd.sdp.cs.nds.model.SignatureVersion;
import com.nd.sdp.cs.sdk.Dentry;
import com.nd.sdp.cs.sdk.ExtendUploadData;
import com.nd.sdp.cs.sdk.GetDownloadUrlMode;
import com.nd.sdp.cs.sdk.GetDownloadUrlParams;
import com.nd.sdp.cs.stub.ContentServerStub;
import com.nd.sdp.cs.utils.MD5Util;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Direct upload and download through s3proxy, copy from a URL, download heads and temporary
 * protected URLs, against the stand-in.
 */
public class DirectAndTempUrlTest {
    private static ContentServerStub stub;
    private static String session;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        stub = StandIn.get();
        session = StandIn.session("direct");
    }

    /**
     * Builds a protection token source for demo that expires at expireAt; a time already past
     * makes the server answer CS/TOKEN_EXPIRED.
     */
    private static IGetProtectionToken protection(long expireAt) {
        return IGetNewTokenFactory.getINewToken("demo", expireAt);
    }

    @Test
    public void directUploadSingleAndMultipartThroughObjectStorage() throws Exception {
        byte[] small = StandIn.bytes(1000);
        // 5 * 1024 * 1024 + 10 = 5,242,890 bytes, 10 bytes past 5 MiB; with small at 1000 bytes,
        // the two uploads cover the single and multipart cases.
        byte[] big = StandIn.bytes(5 * 1024 * 1024 + 10);
        File bigFile = tmp.newFile();
        Files.write(bigFile.toPath(), big);
        Dentry a = StandIn.dentry("/direct/up", "small.bin").upload("direct", small, null, session, null);
        // The lambda can't assign a local variable, so it stores the listener's third argument,
        // the bytes done so far, in an array cell, and the last value must equal the full length.
        long[] done = new long[1];
        Dentry b = StandIn.dentry("/direct/up", "big.bin").upload("direct", bigFile, null, session, (s, t, d) -> done[0] = d);
        assertEquals(big.length, done[0]);
        Dentry c = StandIn.dentry("/direct/up", "token.bin").uploadByToken("direct", small, null, null,
                Policy.getUploadPolicy(1L, "admin", 0));
        assertEquals(MD5Util.md5(big), b.getInode().getMd5());
        assertNull(a.getUploadParams());
        // Each row pairs a dentry with the bytes it was uploaded from, so the token upload is read
        // back like the two session uploads.
        for (Object[] x : new Object[][] {{a, small}, {b, big}, {c, small}}) {
            Dentry d = (Dentry) x[0];
            assertArrayEquals((byte[]) x[1], StandIn.read(Dentry.download("direct", d.getDentryId(), null, null, null, session)));
        }
    }

    @Test
    public void forcedDirectUploadToAnotherBucketOnANormalService() throws Exception {
        byte[] data = StandIn.bytes(300);
        String demoSession = StandIn.session("demo");
        ExtendUploadData extend = new ExtendUploadData();
        // The bucket name in ExtendUploadData sends demo's upload straight into other-bucket, even
        // though demo is not the direct service.
        extend.setBucketName("other-bucket");
        Dentry d = StandIn.dentry("/demo/direct", "f.bin").upload("demo", data, extend, demoSession, null);
        // A separate NdsClient with the stub's identity and credential, AWS V2 signing and region
        // us-east-1 reads the object directly, using the dentry's inode id as the key, and must
        // see 300 bytes.
        NdsClient storage = new NdsClient(stub.getIdentity(), stub.getCredential(),
                new NdsClient.AwsS3("http://" + stub.getStorageHost()), SignatureVersion.AWSV2, "us-east-1");
        assertEquals(300L, storage.getObjectMetadata("other-bucket", d.getInodeId()).getContentLength());
        assertArrayEquals(data, StandIn.read(Dentry.download("demo", null, d.getPath(), null, null, demoSession)));
    }

    @Test
    public void directDownloadFollowsTheRedirectForStreamRangeAndFile() throws Exception {
        byte[] data = StandIn.bytes(4000);
        Dentry d = StandIn.dentry("/direct/down", "f.bin").upload("direct", data, null, session, null);
        assertArrayEquals(data, StandIn.read(Dentry.download("direct", d.getDentryId(), null, null, null, session)));
        // The range 5..14 is inclusive at both ends, which copyOfRange(data, 5, 15) mirrors as the
        // 10 bytes from index 5 to 14.
        assertArrayEquals(Arrays.copyOfRange(data, 5, 15),
                StandIn.read(Dentry.download("direct", null, d.getPath(), null, null, session, null, null, 5L, 14L)));
        File local = new File(tmp.getRoot(), "direct.bin");
        // The token form writes the download to the given local path instead of returning a
        // stream.
        Dentry.downloadByToken("direct", local.getPath(), d.getDentryId(), null, null, null, null, null,
                Policy.getPolicy(IGetTokenFactory.getIToken(0, "direct")));
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        String url = Dentry.getDownloadUrlEx(new GetDownloadUrlParams.Builder().serviceName("direct").path(d.getPath())
                .mode(GetDownloadUrlMode.DIRECT).session(session).build());
        // In DIRECT mode the URL carries the service name followed by the dentry's full path, here
        // direct plus /direct/down/f.bin.
        assertTrue(url.contains("/v0.1/download/direct/direct/down/f.bin"));
        assertArrayEquals(data, StandIn.read(Dentry.downloadByUrl(url)));
        // the redirect's target fails, so its path and query go to each download host in turn
        HttpServer failing = StandIn.server(x -> {
            String p = x.getRequestURI().getPath();
            if (p.startsWith("/v0.1/services/")) {
                // Answering the service lookup with download_direct set to 1 makes the SDK take
                // the direct path for this host.
                StandIn.answer(x, 200, "{\"service_name\":\"direct\",\"strategies\":{\"direct\":{\"download_direct\":1}}}");
            } else if (p.equals("/v0.1/download/actions/direct")) {
                // Redirects to /v0.1/download on this same server with the original query, and the
                // else branch then answers that request with 503.
                StandIn.answer(x, 302, "{}", "Location", "http://127.0.0.1:" + x.getLocalAddress().getPort()
                        + "/v0.1/download?" + x.getRequestURI().getRawQuery());
            } else {
                StandIn.answer(x, 503, "{\"code\":\"CS/UNAVAILABLE\",\"message\":\"down\"}");
            }
        });
        // The last argument names the failing server as the download host, and (Integer) null
        // picks this overload; the bytes still match, so the SDK moved past the 503.
        assertArrayEquals(data, StandIn.read(Dentry.download("direct", d.getDentryId(), null, (Integer) null, null, session,
                "127.0.0.1:" + failing.getAddress().getPort())));
        // stop(0) closes the server at once, without waiting for exchanges.
        failing.stop(0);
    }

    @Test
    public void copyFromASourceUrlWithSessionOrToken() throws Exception {
        byte[] data = StandIn.bytes(600);
        Dentry src = StandIn.dentry("/direct/src", "s.bin");
        // Scope 1 is the value that Policy.SCOPE.PUBLIC produces in RulesTest; this source is
        // copied through its /v0.1/static URL, while p.bin keeps the default scope and is copied
        // from a download URL that carries the session.
        src.setScope(1);
        src = src.upload("direct", data, null, session, null);
        String srcUrl = "http://127.0.0.1:" + stub.getPort() + "/v0.1/static" + src.getPath();
        // The session is passed as a supplier lambda, and the token source in the next argument is
        // the alternative; each call fills one and leaves the other null.
        Dentry a = Dentry.copyBySrcUrl("direct", "/direct/copied/a.bin", 0, () -> session, null, srcUrl, null);
        Dentry b = Dentry.copyBySrcUrl("direct", "/direct/copied/b.bin", 0, null, IGetTokenFactory.getIToken(0, "direct"), srcUrl, null);
        Dentry p = StandIn.dentry("/direct/src", "p.bin").upload("direct", data, null, session, null);
        String privateUrl = Dentry.getDownloadUrl("direct", p.getDentryId(), null, null, null, null, null, session);
        Dentry c = Dentry.copyBySrcUrl("direct", "/direct/copied/p1.bin", 0, () -> session, null, privateUrl, null);
        Dentry d2 = Dentry.copyBySrcUrl("direct", "/direct/copied/p2.bin", 0, null, IGetTokenFactory.getIToken(0, "direct"), privateUrl, null);
        for (Dentry d : new Dentry[] {a, b, c, d2}) {
            assertArrayEquals(data, StandIn.read(Dentry.download("direct", d.getDentryId(), null, null, null, session)));
        }
        try {
            // Copying from a URL that isn't served by the stub fails with a CSSDKException whose
            // message names srcUrl.
            Dentry.copyBySrcUrl("direct", "/direct/copied/c.bin", 0, () -> session, null, "http://192.0.2.1/x", null);
            fail();
        } catch (CSSDKException e) {
            assertTrue(e.getMessage().contains("srcUrl"));
        }
    }

    @Test
    public void headOfADownloadWithSessionOrToken() throws Exception {
        byte[] data = StandIn.bytes(321);
        Dentry d = StandIn.dentry("/direct/head", "h.bin").upload("direct", data, null, session, null);
        Map<String, String> bySession = Dentry.headDownload("direct", d.getPath(), null, () -> session, null);
        assertEquals("321", bySession.get("Content-Length"));
        // The ETag is the MD5 hex wrapped in double quotes, so the expected value adds them around
        // MD5Util.md5(data).
        assertEquals("\"" + MD5Util.md5(data) + "\"", bySession.get("ETag"));
        Map<String, String> byToken = Dentry.headDownload("direct", null, d.getDentryId(), null, IGetTokenFactory.getIToken(0, "direct"));
        assertEquals("321", byToken.get("Content-Length"));
    }

    @Test
    public void temporaryUrlsDownloadUntilTheyExpire() throws Exception {
        String demoSession = StandIn.session("demo");
        byte[] data = StandIn.bytes(222);
        Dentry d = StandIn.dentry("/demo/temp", "t.bin").upload("demo", data, null, demoSession, null);
        // later is now + 60000 ms, one minute ahead, and is used both as the URL expiry and as the
        // protection token's expiry.
        long later = System.currentTimeMillis() + 60000;
        TempURLBean byPath = Dentry.getTempUrlByPath("demo", d.getPath(), later, false, null, protection(later));
        // This one asks for aes encryption, yet both URIs must download to the plain bytes.
        TempURLBean byId = Dentry.getTempUrlByDentryId("demo", d.getDentryId(), later, true, "aes", protection(later));
        assertEquals("demo", byPath.getServiceName());
        for (TempURLBean t : new TempURLBean[] {byPath, byId}) {
            assertArrayEquals(data, StandIn.read(Dentry.downloadByURI("demo", t.getUri())));
        }
        // The URL expires 300 ms from now and the sleep lasts 400 ms, so the download fails with
        // CS/URL_EXPIRED while the token is still valid.
        TempURLBean soon = Dentry.getTempUrlByPath("demo", d.getPath(), System.currentTimeMillis() + 300, false, null, protection(later));
        Thread.sleep(400);
        try {
            Dentry.downloadByURI("demo", soon.getUri());
            fail();
        } catch (CSSDKException e) {
            assertEquals("CS/URL_EXPIRED", e.getErrorResponse().getCode());
        }
        try {
            // The protection token expired 1 ms ago, so creating the URL itself fails.
            Dentry.getTempUrlByPath("demo", d.getPath(), later, false, null, protection(System.currentTimeMillis() - 1));
            fail();
        } catch (CSSDKException e) {
            assertEquals("CS/TOKEN_EXPIRED", e.getErrorResponse().getCode());
        }
    }

    @Test
    public void batchTemporaryUrlsReportEachFailure() throws Exception {
        String demoSession = StandIn.session("demo");
        Dentry d = StandIn.dentry("/demo/temp", "b.bin").upload("demo", new byte[] {7, 8}, null, demoSession, null);
        long later = System.currentTimeMillis() + 60000;
        CreateTempURLParm good = new CreateTempURLParm();
        good.setDentryId(d.getDentryId());
        good.setUrl_expire_at(later);
        good.setEncryptions("aes");
        CreateTempURLParm bad = new CreateTempURLParm();
        bad.setPath("/demo/temp/missing.bin");
        bad.setUrl_expire_at(later);
        bad.setEncrypt(false);
        BatchCreateTempURLParm batch = new BatchCreateTempURLParm();
        batch.setItems(Arrays.asList(good, bad));
        // The missing path doesn't abort the batch: one success comes back, and the failure is
        // reported with the path it was asked for.
        BatchTempURLResultBean result = Dentry.batchGetTempURL(batch, "demo", protection(later));
        assertEquals(1, result.getSuccess().size());
        assertEquals("/demo/temp/missing.bin", result.getFail().get(0).getPath());
        assertArrayEquals(new byte[] {7, 8}, StandIn.read(Dentry.downloadByURI("demo", result.getSuccess().get(0).getUri())));
        // Once the missing-path item also asks for encryption, the whole batch throws instead of
        // returning a partial result.
        bad.setEncrypt(true);
        try {
            Dentry.batchGetTempURL(batch, "demo", protection(later));
            fail();
        } catch (CSSDKException e) {
            assertTrue(e.getMessage().contains("加密"));
        }
    }

    @Test
    public void storagePlatformIsS3OrRefused() throws Exception {
        // A null platform falls back to S3Adapter, the same as "s3"; an unknown name such as
        // aliyun throws with that name in the message.
        assertTrue(PlatformAdapterBuilder.builder(null) instanceof S3Adapter);
        assertTrue(PlatformAdapterBuilder.builder("s3") instanceof S3Adapter);
        try {
            PlatformAdapterBuilder.builder("aliyun");
            fail();
        } catch (CSSDKException e) {
            assertTrue(e.getMessage().contains("aliyun"));
        }
    }
}
