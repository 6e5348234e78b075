package com.nd.sdp.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.nd.sdp.cs.bean.ChunkTempBean;
import com.nd.sdp.cs.bean.NewToken;
import com.nd.sdp.cs.bean.NewTokenEntity;
import com.nd.sdp.cs.bean.Policy;
import com.nd.sdp.cs.bean.TokenEntity;
import com.nd.sdp.cs.bean.TokenParam;
import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.constant.TokenType;
import com.nd.sdp.cs.core.CSClient;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.inter.IGetTokenFactory;
import com.nd.sdp.cs.log.ErrorSend;
import com.nd.sdp.cs.log.LogInfo;
import com.nd.sdp.cs.sdk.Dentry;
import com.nd.sdp.cs.sdk.DentryDirect;
import com.nd.sdp.cs.sdk.GetDownloadUrlParams;
import com.nd.sdp.cs.sdk.Host;
import com.nd.sdp.cs.sdk.Service;
import com.nd.sdp.cs.sdk.UcManager;
import com.nd.sdp.cs.stub.ContentServerStub;
import com.nd.sdp.cs.utils.ChunkUtils;
import com.nd.sdp.cs.utils.MD5Util;
import com.nd.sdp.cs.utils.SdkFileUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Upload, download, sessions, tokens, hosts and services through the SDK against the stand-in.
 */
public class UploadDownloadTest {
    /**
     * Set once in start and shared by every test; its port is the host the SDK was pointed at.
     */
    private static ContentServerStub stub;
    /**
     * Created once for the "demo" service; the session test makes a second one but leaves this one
     * in place for the other tests.
     */
    private static String session;

    /**
     * A new folder for each test, deleted afterwards, so files made by file() never outlive the
     * test that wrote them.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // Must run before any SDK call, since it also sets the SDK host and the "demo" and
        // "direct" token keys.
        stub = StandIn.get();
        session = StandIn.session("demo");
    }

    /**
     * Writes the bytes to a fresh temp file, for the SDK calls that take a File or a path instead
     * of bytes.
     */
    private File file(byte[] data) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Captures what the program prints by swapping System.out for a buffer. The finally block
     * restores the real stream even if the program throws, so a failing call cannot leave later
     * tests printing into a lost buffer.
     */
    private static String run(Runnable program) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Auto-flush is on, so println output reaches the buffer before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    /**
     * The admin download policy used for token downloads; the expiry test takes a fresh one and
     * moves its expireAt into the past, which leaves other callers unaffected.
     */
    private static Policy downloadPolicy() throws Exception {
        return Policy.getDownloadPolicy(1L, Policy.ROLE.ADMIN);
    }

    @Test
    public void mainProgramsUploadByTokenAndPrintTheDentry() throws Exception {
        File f = file("main program".getBytes(StandardCharsets.UTF_8));
        String host = "127.0.0.1:" + stub.getPort();
        String out = run(() -> {
            try {
                // Main and Main1 are found by name in the default package and invoked
                // reflectively. Main's arguments are host, service, access key, secret key, local
                // file, name and remote path; Main1 omits the path.
                Class.forName("Main").getMethod("main", String[].class).invoke(null, (Object) new String[] {
                    host, "demo", "demo-ak", "demo-sk", f.getPath(), "m.txt", "/demo/main/m.txt"});
                Class.forName("Main1").getMethod("main", String[].class).invoke(null, (Object) new String[] {
                    host, "demo", "demo-ak", "demo-sk", f.getPath(), "m1.txt"});
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so reflection failures are rethrown
                // unchecked and fail the test.
                throw new IllegalStateException(e);
            }
        });
        // Main prints the uploaded dentry as JSON right after the "--CS_TOKEN:" marker; the text
        // from there to the end of that line is parsed.
        String line = out.substring(out.indexOf("--CS_TOKEN:") + "--CS_TOKEN:".length()).split("\n")[0];
        assertEquals("/demo/main/m.txt", JSON.parseObject(line).getString("path"));
        // Without a remote path, Main1's file lands directly under /demo with the given name.
        assertTrue(out.contains("\"path\":\"/demo/m1.txt\""));
        // Reading the file back by path with the session shows the token upload stored the real
        // bytes.
        assertArrayEquals("main program".getBytes(StandardCharsets.UTF_8),
                StandIn.read(Dentry.download("demo", null, "/demo/main/m.txt", null, null, session)));
    }

    @Test
    public void smallProgramsPrintAndSwitch() {
        // ChunkUtils.main prints "11" then "0". Carriage returns are stripped so the comparison
        // also holds with Windows line endings.
        assertEquals("11\n0\n", run(() -> ChunkUtils.main(null)).replace("\r", ""));
        // UcManager.main switches debug mode on, which is global SDK state.
        UcManager.main(null);
        assertTrue(CsConfig.getDebug());
        // Switched back off so the remaining tests do not run in debug mode.
        CsConfig.setDebug(false);
    }

    @Test
    public void sessionIsMadeWithASignInTokenAndRetriedOnce() throws Exception {
        stub.expireUcTokens();
        String s = StandIn.session("demo");
        assertNotNull(s);
        // A new sign-in token yields a different session, and the upload below shows it works.
        assertNotEquals(session, s);
        Dentry d = StandIn.dentry("/demo/s", "a.txt");
        assertNotNull(d.upload("demo", "x".getBytes(), null, s, null).getDentryId());
        // the sessions API refuses the refreshed sign-in token as well
        AtomicInteger asked = new AtomicInteger();
        // Every call except /v0.1/hosts gets a 401 expired-token answer; asked counts those calls.
        HttpServer refusing = StandIn.server(x -> {
            asked.incrementAndGet();
            StandIn.answer(x, 401, "{\"code\":\"UC/AUTH_TOKEN_EXPIRED\",\"message\":\"expired\"}");
        });
        // Redirects host lookups to the side server, whose hosts answer names itself as the API
        // host.
        System.setProperty("cs.hostUrl", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/v0.1");
        try {
            StandIn.session("demo");
            fail();
        } catch (CSSDKException e) {
            assertEquals(401, e.getStatusCode());
            // Two calls: the first refusal triggers one sign-in refresh and retry, and the refusal
            // of that retry ends as the 401 seen here.
            assertEquals(2, asked.get());
        } finally {
            // Cleared and stopped even on failure; otherwise later tests would keep asking the
            // refusing server.
            System.clearProperty("cs.hostUrl");
            refusing.stop(0);
        }
    }

    @Test
    public void uploadWithSessionFromFileBytesAndPath() throws Exception {
        // 3000 bytes, far below the 5 MiB chunk seen in the chunked test. StandIn.bytes seeds by
        // size, so the same size always gives the same content.
        byte[] data = StandIn.bytes(3000);
        File f = file(data);
        Dentry a = StandIn.dentry("/demo/u", "a.bin").upload("demo", f, null, session, null);
        Dentry b = StandIn.dentry("/demo/u", "b.bin").upload("demo", data, null, session, null);
        Dentry c = StandIn.dentry("/demo/u", "c.bin").upload("demo", f.getPath(), null, session, null);
        // The same content is sent as a File, as bytes and as a path; each result must carry the
        // local MD5 and download back unchanged.
        for (Dentry d : new Dentry[] {a, b, c}) {
            assertEquals(MD5Util.md5(data), d.getInode().getMd5());
            assertArrayEquals(data, StandIn.read(Dentry.download("demo", d.getDentryId(), null, null, null, session)));
        }
        Dentry again = StandIn.dentry("/demo/u", "a.bin").upload("demo", data, null, session, null);
        // A second upload to an existing name is stored under a numbered name, "a(1).bin", rather
        // than replacing the first file.
        assertEquals("a(1).bin", again.getName());
    }

    @Test
    public void uploadWithoutSessionOrWithAWrongMd5IsRefused() throws Exception {
        try {
            // A session-based upload with a null session is refused with a message naming the
            // session.
            StandIn.dentry("/demo/u", "x.bin").upload("demo", new byte[] {1}, null, null, null);
            fail();
        } catch (CSSDKException e) {
            assertTrue(e.getMessage().contains("session"));
        }
        Dentry d = StandIn.dentry("/demo/u", "md5.bin");
        // The MD5 is set on the dentry's inode ahead of the upload, so it disagrees with the
        // single byte sent and the server answers CS/MD5_NOT_MATCH.
        d.getInode().setMd5(MD5Util.md5("other"));
        try {
            d.upload("demo", new byte[] {1}, null, session, null);
            fail();
        } catch (CSSDKException e) {
            assertEquals("CS/MD5_NOT_MATCH", e.getErrorResponse().getCode());
        }
    }

    @Test
    public void chunkedUploadResumesAfterTheChunksHeld() throws Exception {
        // 5 MiB + 100 bytes splits into one full 5 MiB chunk and a 100-byte second chunk.
        byte[] data = StandIn.bytes(5 * 1024 * 1024 + 100);
        File f = file(data);
        Dentry first = StandIn.dentry("/demo/chunks", "big.bin");
        try {
            // The progress callback throws on its first report, after the first chunk, stopping
            // the upload. The IllegalStateException reaches the caller unwrapped.
            first.upload("demo", f, null, session, (sent, total, done) -> {
                throw new IllegalStateException("stop after one chunk");
            });
            fail();
        } catch (IllegalStateException e) {
            // the first chunk is on the server now
        }
        // The stats map uses chunk indexes as string keys and the bytes held as values. Only chunk
        // "0", with 5 MiB, is on the server.
        Map<String, Object> stats = StandIn.dentry("/demo/chunks", "big.bin").uploadStats("demo", 2, session);
        assertEquals(1, stats.size());
        assertEquals(5 * 1024 * 1024, ((Number) stats.get("0")).intValue());
        long[] progress = new long[1];
        // A new dentry for the same path continues the upload. The last progress report's done
        // count must equal the whole length, 5 MiB + 100.
        Dentry d = StandIn.dentry("/demo/chunks", "big.bin").upload("demo", f, null, session,
                (sent, total, done) -> progress[0] = done);
        assertEquals(data.length, progress[0]);
        assertEquals(data.length, d.getInode().getSize().longValue());
        assertArrayEquals(data, StandIn.read(Dentry.download("demo", d.getDentryId(), null, null, null, session)));
        // The same large content also goes up from a byte array, checked only by MD5.
        Dentry b = StandIn.dentry("/demo/chunks", "bytes.bin").upload("demo", data, null, session, null);
        assertEquals(MD5Util.md5(data), b.getInode().getMd5());
    }

    @Test
    public void uploadByTokenWithPolicyAndTokenSource() throws Exception {
        byte[] data = StandIn.bytes(100);
        // Uploads with an admin, private-scope upload policy instead of a session.
        Dentry a = StandIn.dentry("/demo/t", "p.bin").uploadByToken("demo", data, null, null,
                Policy.getUploadPolicy(1L, Policy.ROLE.ADMIN, Policy.SCOPE.PRIVATE));
        // CSClient takes the remote path directly and gets its token from the token source built
        // for "demo".
        Dentry b = CSClient.uploadSync("demo", file(data).getPath(), "/demo/t/s.bin", MD5Util.md5(data), 0,
                IGetTokenFactory.getIToken(0, "demo"), null);
        assertEquals("/demo/t/p.bin", a.getPath());
        assertEquals("/demo/t/s.bin", b.getPath());
        assertArrayEquals(data, StandIn.read(Dentry.downloadByToken("demo", b.getDentryId(), null, null, null, null, null, downloadPolicy())));
    }

    @Test
    public void tokensSignedWithAWrongKeyOrOfTheWrongTypeAreRefused() throws Exception {
        CsConfig.addTokenKey("demo", "demo-ak", "not-the-key");
        try {
            CSClient.uploadSync("demo", file(new byte[] {1}).getPath(), "/demo/t/w.bin", null, 0,
                    IGetTokenFactory.getIToken(0, "demo"), null);
            fail();
        } catch (CSSDKException e) {
            assertEquals("CS/INVALID_TOKEN", e.getErrorResponse().getCode());
        } finally {
            // Restored in finally; with the wrong key left in place, every later token call would
            // fail.
            CsConfig.addTokenKey("demo", "demo-ak", "demo-sk");
        }
        Dentry d = StandIn.dentry("/demo/t", "private.bin").upload("demo", new byte[] {1}, null, session, null);
        try {
            // A manage policy is passed where a download token is needed, and the call is refused
            // with a message naming downloadPolicy.
            Dentry.downloadByToken("demo", d.getDentryId(), null, null, null, null, null, Policy.getManagePolicy(1L, "admin"));
            fail();
        } catch (CSSDKException e) {
            assertTrue(e.getMessage().contains("downloadPolicy"));
        }
        Policy expired = downloadPolicy();
        // expireAt is in milliseconds; one second ago is already past, so the server answers
        // CS/TOKEN_EXPIRED.
        expired.setExpireAt(System.currentTimeMillis() - 1000);
        try {
            Dentry.downloadByToken("demo", d.getDentryId(), null, null, null, null, null, expired);
            fail();
        } catch (CSSDKException e) {
            assertEquals("CS/TOKEN_EXPIRED", e.getErrorResponse().getCode());
        }
    }

    @Test
    public void quickUploadFindsTheContentByMd5() throws Exception {
        byte[] data = StandIn.bytes(777);
        File f = file(data);
        // The original upload puts the content on the server, so the quick uploads that follow can
        // refer to it by MD5.
        StandIn.dentry("/demo/q", "orig.bin").upload("demo", data, null, session, null);
        Dentry a = StandIn.dentry("/demo/q", "a.bin").quickUpload("demo", f.getPath(), null, session);
        Dentry b = StandIn.dentry("/demo/q", "b.bin").quickUploadByMd5("demo", MD5Util.md5(data), null, session);
        Policy upload = Policy.getUploadPolicy(1L, "admin", 1);
        Dentry c = StandIn.dentry("/demo/q", "c.bin").quickUploadByToken("demo", f.getPath(), null, null, upload);
        // The explicit path argument wins over the dentry's own path and name: the result is at
        // e.bin, not d.bin.
        Dentry d = StandIn.dentry("/demo/q", "d.bin").quickUploadByMd5Token("demo", MD5Util.md5(data), "/demo/q/e.bin", null,
                Policy.getUploadPolicy(1L, "admin", 1));
        assertEquals("/demo/q/e.bin", d.getPath());
        for (Dentry x : new Dentry[] {a, b, c, d}) {
            assertArrayEquals(data, StandIn.read(Dentry.download("demo", x.getDentryId(), null, null, null, session)));
        }
        try {
            // The MD5 of content never uploaded has no match, so the quick upload fails with 404.
            StandIn.dentry("/demo/q", "none.bin").quickUploadByMd5("demo", MD5Util.md5("nothing like it"), null, session);
            fail();
        } catch (CSSDKException e) {
            assertEquals(404, e.getStatusCode());
        }
    }

    @Test
    public void downloadStreamsPublicPrivateRangeAndToken() throws Exception {
        byte[] data = StandIn.bytes(2048);
        Dentry pub = StandIn.dentry("/demo/d", "pub.bin");
        // Scope 1 makes the file public, which is why it downloads below with a null session.
        pub.setScope(1);
        pub = pub.upload("demo", data, null, session, null);
        Dentry priv = StandIn.dentry("/demo/d", "priv.bin").upload("demo", data, null, session, null);
        assertArrayEquals(data, StandIn.read(Dentry.download("demo", null, pub.getPath(), null, null, null)));
        assertArrayEquals(data, StandIn.read(Dentry.download("demo", null, priv.getPath(), null, null, session)));
        // The range bounds are inclusive: 10 to 19 gives ten bytes, matching copyOfRange(10, 20).
        byte[] part = StandIn.read(Dentry.download("demo", priv.getDentryId(), null, null, null, session, null, null, 10L, 19L));
        assertArrayEquals(java.util.Arrays.copyOfRange(data, 10, 20), part);
        // A token download takes the same inclusive range: 100 to 199 gives 100 bytes.
        assertArrayEquals(java.util.Arrays.copyOfRange(data, 100, 200), StandIn.read(Dentry.downloadByToken("demo",
                null, priv.getPath(), null, null, null, null, downloadPolicy(), 100L, 199L)));
        // Builds the policy from a token source rather than from fixed fields.
        Policy source = Policy.getPolicy(IGetTokenFactory.getIToken(0, "demo"));
        File local = new File(tmp.getRoot(), "byToken.bin");
        // This form writes straight to the local path and returns nothing to read.
        Dentry.downloadByToken("demo", local.getPath(), null, priv.getPath(), null, null, null, null, source);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        try {
            // The private file with neither a session nor a token is refused with 401.
            Dentry.download("demo", priv.getDentryId(), null, null, null, null);
            fail();
        } catch (CSSDKException e) {
            assertEquals(401, e.getStatusCode());
        }
    }

    @Test
    public void downloadToAFileResumesFromItsTempFile() throws Exception {
        byte[] data = StandIn.bytes(5000);
        Dentry d = StandIn.dentry("/demo/d", "resume.bin").upload("demo", data, null, session, null);
        // The "sub" folder does not exist yet; the download creates it, or the read below would
        // fail.
        File local = new File(tmp.getRoot(), "sub/resume.bin");
        Dentry.download("demo", local.getPath(), d.getDentryId(), (String) null, (Integer) null, null, session);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));

        String url = Dentry.getDownloadUrl("demo", d.getDentryId(), null, null, null, null, null, session);
        File byUrl = new File(tmp.getRoot(), "byUrl.bin");
        // The partial file is named after the target plus "_", the URL's MD5 and ".temp". It is
        // seeded with the correct first 1234 bytes, as an interrupted download would leave it.
        File temp = new File(byUrl.getPath() + "_" + MD5Util.md5(url) + ".temp");
        Files.write(temp.toPath(), java.util.Arrays.copyOf(data, 1234));
        Dentry.downloadByUrl(url, byUrl.getPath());
        assertArrayEquals(data, Files.readAllBytes(byUrl.toPath()));
        // The temp file is gone once the full file has been written.
        assertTrue(!temp.exists());
    }

    @Test
    public void everyAddressTheSdkBuildsGivesTheFile() throws Exception {
        byte[] data = StandIn.bytes(512);
        Dentry d = StandIn.dentry("/demo/addr", "f.bin").upload("demo", data, null, session, null);
        String base = "http://127.0.0.1:" + stub.getPort();
        // Eight URL forms, built by session, by token and from the builder, by id and by path.
        // Each one must serve the same bytes.
        String[] urls = {
            Dentry.getDownloadUrl("demo", d.getDentryId(), null, null, true, "n.bin", null, session),
            Dentry.getDownloadUrl("demo", null, d.getPath(), null, null, null, null, session),
            base + Dentry.getDownloadURI("demo", null, d.getPath(), null, null, null, null, session),
            Dentry.getDownloadUrlEx(new GetDownloadUrlParams.Builder().serviceName("demo").path(d.getPath()).session(session).build()),
            Dentry.getDownloadUrlEx(new GetDownloadUrlParams.Builder().serviceName("demo").dentryId(d.getDentryId()).policy(downloadPolicy()).build()),
            Dentry.getDownloadUrlByToken("demo", d.getDentryId(), null, null, true, "n.bin", null, downloadPolicy()),
            base + Dentry.getDownloadURIByToken("demo", null, d.getPath(), null, null, null, null, downloadPolicy()),
            Dentry.getRealUrl("demo", null, d.getPath(), null, null, null, null, session),
        };
        for (String url : urls) {
            // The URL is the assertion message, so a failure shows which form broke.
            assertArrayEquals(url, data, StandIn.read(Dentry.downloadByUrl(url)));
        }
        // downloadByURI takes the host-less URI and supplies the host itself.
        assertArrayEquals(data, StandIn.read(Dentry.downloadByURI("demo", Dentry.getDownloadURI("demo", null, d.getPath(), null, null, null, null, session))));
        assertEquals(base + "/v0.1/upload", Dentry.getUploadHost("demo"));
    }

    @Test
    public void hostsAndServicesAreAskedFromTheServer() throws Exception {
        String host = "127.0.0.1:" + stub.getPort();
        assertEquals(host, Host.getApiHosts(null, "demo").get(0));
        assertEquals(host, Host.getProtectionDownloadHost(null, "demo").get(0));
        assertEquals("http://" + host + "/v0.1", Host.getDownloadPrivateUrl(null, "demo"));
        assertEquals(host, Host.getApiHosts("http://" + host, "demo").get(0));
        Service demo = Service.getService("demo", null);
        assertEquals("s3", demo.getPlatform());
        assertEquals("demo-bucket", demo.getBucketName());
        assertTrue(!Service.isThridUpload("demo", null) && !Service.isThridDownload("demo", null));
        assertTrue(Service.isThridUpload("direct", null) && Service.isThridDownload("direct", null));
        AtomicInteger served = new AtomicInteger();
        // The first lookup of "lapsing" returns a direct-upload strategy with expires 1; every
        // later lookup returns the service without strategies.
        HttpServer lapsing = StandIn.server(x -> StandIn.answer(x, 200, served.getAndIncrement() == 0
                ? "{\"service_name\":\"lapsing\",\"strategies\":{\"direct\":{\"upload_direct\":1,\"expires\":1}}}"
                : "{\"service_name\":\"lapsing\"}"));
        String lapsingHost = "127.0.0.1:" + lapsing.getAddress().getPort();
        assertTrue(Service.isThridUpload("lapsing", lapsingHost));
        // Sleeps past the one-second expiry so the cached direct setting lapses.
        Thread.sleep(1100);
        // the direct setting has lapsed and the service, asked again, has no strategies any more
        assertFalse(Service.isThridUpload("lapsing", lapsingHost));
        lapsing.stop(0);
        // a lookup that can't connect counts as no direct upload
        assertFalse(Service.isThridUpload("unreached", lapsingHost));
        // With host lookup off, upload hosts come from the SDK's configured host and the
        // protection API host from cs.ndcesHost.
        System.setProperty("cs.isGetHost", "false");
        System.setProperty("cs.ndcesHost", "ndces.example:81");
        try {
            assertEquals(host, Host.getUploadHosts(null, "from-settings").get(0));
            assertEquals("ndces.example:81", Host.getProtectionApiHost(null, "from-settings").get(0));
        } finally {
            System.clearProperty("cs.isGetHost");
            System.clearProperty("cs.ndcesHost");
        }
        try {
            // Looking up an unknown service fails with its name in the message.
            Service.getService("no-such-service", null);
            fail();
        } catch (CSSDKException e) {
            assertTrue(e.getMessage().contains("no-such-service"));
        }
    }

    @Test
    public void tokensForEachTokenTypeAndNewTokens() throws Exception {
        TokenEntity entity = new TokenEntity();
        entity.setTokenType(TokenType.DOWNLOAD_NORMAL_PATH.name());
        entity.setPath("/demo/a.txt");
        entity.setParams("serviceName=demo");
        // The last argument, 123, is the expiry that appears in the string to sign and in the
        // token info.
        TokenParam param = DentryDirect.getToken("demo", entity, Policy.getPolicy(entity, 1L, "admin", null, 123L));
        // The string to sign begins with the method, the download URI built from path and params,
        // the service and the expiry, one per line.
        assertTrue(param.getStringToSign().startsWith("GET\n/v0.1/download?path=/demo/a.txt&serviceName=demo\ndemo\n123\n"));
        // The token is the demo access key, a colon and a signature made only of letters, digits,
        // "_" and "-".
        assertTrue(param.getToken().matches("demo-ak:[A-Za-z0-9_-]+"));
        assertEquals("123", param.toTokenInfo().getExpireAt());
        // An unknown token type is refused with its name in the message.
        entity.setTokenType("NO_SUCH_TYPE");
        try {
            DentryDirect.getToken("demo", entity, Policy.getManagePolicy(1L, "admin"));
            fail();
        } catch (CSSDKException e) {
            assertTrue(e.getMessage().contains("NO_SUCH_TYPE"));
        }
        NewTokenEntity n = new NewTokenEntity();
        // The {path} placeholder in the URI is filled from the entity's path; with the path set to
        // null the call fails with a message naming path.
        n.setUri("/v0.1/urls?path={path}");
        n.setMethod("POST");
        n.setPath("/demo/a.txt");
        n.setExpireAt(99L);
        assertTrue(NewToken.getNewToken("demo", n).getToken().startsWith("demo-ak:"));
        n.setPath(null);
        try {
            NewToken.getNewToken("demo", n);
            fail();
        } catch (CSSDKException e) {
            assertTrue(e.getMessage().contains("path"));
        }
    }

    @Test
    public void errorLogIsUploadedAsADatedLogFile() throws Exception {
        LogInfo log = new LogInfo();
        String id = UUID.randomUUID().toString();
        log.setRequestId(id);
        log.setResponseStatusCode(503);
        // Sending is asynchronous, so the loop below polls up to 100 times at 50 ms, about five
        // seconds in all.
        ErrorSend.sendErrorLog(log);
        // Logs are filed under a folder named for today's date, as yyyyMMdd.
        String folder = "/cscommon/cs_log/java_sdk/" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        String found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(50);
            try {
                String logs = new String(StandIn.read(Dentry.downloadByUrl("http://127.0.0.1:" + stub.getPort()
                        + "/v0.1/dentries?path=" + folder + "&session=%3CSESSION_PRODUCTION%3E")), StandardCharsets.UTF_8);
                if (logs.contains(".log")) {
                    // Takes the path of the first item listed in the dated folder.
                    found = JSON.parseObject(logs).getJSONArray("items").getJSONObject(0).getString("path");
                }
            } catch (CSSDKException e) {
                // the folder is made by the upload
            }
        }
        assertNotNull(found);
        // The log file is read back as GBK and must contain the request id.
        String text = new String(StandIn.read(Dentry.downloadByUrl("http://127.0.0.1:" + stub.getPort() + "/v0.1/static" + found)), "GBK");
        assertTrue(text.contains(id));
    }

    @Test
    public void chunkTempRecordsAreSavedReadAndDeleted() throws Exception {
        // A random key keeps these records apart from any others in the temp store.
        String key = UUID.randomUUID().toString();
        Dentry d = StandIn.dentry("/demo", "t.bin");
        SdkFileUtils.saveTemp(key, "upload-1", d);
        // Etags are saved out of order, part 2 before part 1.
        SdkFileUtils.saveTemp(key, 2, "etag-2");
        SdkFileUtils.saveTemp(key, 1, "etag-1");
        ChunkTempBean bean = SdkFileUtils.getTempBean(key);
        assertEquals("upload-1", bean.getUploadId());
        assertEquals("t.bin", bean.getDentry().getName());
        // They come back ordered by part number.
        assertEquals(java.util.Arrays.asList("etag-1", "etag-2"), bean.getEtagsList());
        SdkFileUtils.deleteTemp(key);
        // After the delete, a lookup still returns a bean, but with no upload id.
        assertNull(SdkFileUtils.getTempBean(key).getUploadId());
        // An etag saved under a key with no upload record is not kept.
        SdkFileUtils.saveTemp(key, 1, "etag-without-upload");
        assertTrue(SdkFileUtils.getTempBean(key).getEtags().isEmpty());
    }
}
