/*
 * Checks, without any server, the rules that other code relies on. These cover how HttpRequest
 * builds a URI and its query, rewinding a marked body, chunk index arithmetic, path validation,
 * the JSON that each policy type produces, and the reduced, sorted query that download tokens are
 * signed over.
 */
package com.nd.sdp.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.nd.sdp.cs.bean.Policy;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpRequest;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.utils.ChunkUtils;
import com.nd.sdp.cs.utils.CsUrlUtils;
import com.nd.sdp.cs.utils.ValidateUtils;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The rules the SDK rests on: request URIs and their parameters, chunk arithmetic, path and policy
 * checks, and the query that a download URL's token is signed over.
 */
public class RulesTest {

    @Test
    public void requestUriGetsTrackingParametersOnceAndItsParametersCanBeTakenApart() throws Exception {
        HttpRequest r = new HttpRequest(HttpRequest.REQUEST_TYPE.DOWNLOAD);
        r.setUriSession("/v0.1/download?dentryId=abc&size=80", "s 1");
        // setUriSession appends javaSdkVersion and then the session, leaving the space in s 1
        // unencoded at this point.
        assertEquals("/v0.1/download?dentryId=abc&size=80&javaSdkVersion=1.0.0&session=s 1", r.getUri());
        r.setServiceName("demo");
        // A second setServiceName with the same name still leaves a single serviceName parameter.
        r.setServiceName("demo");
        assertTrue(r.getUri().endsWith("&session=s 1&serviceName=demo"));
        // Naming dentryId returns the rest of the query without it, which the next line confirms
        // by rebuilding the whole query from it.
        assertEquals("size=80&javaSdkVersion=1.0.0&session=s 1&serviceName=demo", r.getParams("dentryId"));
        assertEquals(r.getParams(), "dentryId=abc&" + r.getParams("dentryId"));
        assertEquals(r.getParams(), r.getParams("size"));
        // After addUriParam, values are form-encoded with spaces as +, including the earlier
        // session, and setUriParam with an empty value adds nothing.
        r.addUriParam("name", "a b");
        r.setUriParam("empty", "");
        assertTrue(r.getUri().endsWith("&session=s+1&serviceName=demo&name=a+b"));

        HttpRequest api = new HttpRequest();
        api.setUri("/v0.1/x");
        // A plain setUri puts requestId first in the query.
        assertTrue(api.getUri().startsWith("/v0.1/x?requestId=" + api.getRequestId()));
        assertNull(new HttpRequest().getParams());
    }

    @Test
    public void aMarkedBodyIsRewoundForARetry() throws Exception {
        HttpRequest r = new HttpRequest();
        ByteArrayInputStream body = new ByteArrayInputStream(new byte[] {1, 2, 3});
        // setBody marks the stream, and after one byte has been read, the isRepeatable check
        // rewinds it, so the next read returns the first byte, 1, again.
        r.setBody(body, 3);
        body.read();
        assertTrue(r.isRepeatable());
        assertEquals(1, body.read());
    }

    @Test
    public void chunksAreCountedAndBounded() {
        // countChunks rounds up: 101 over chunks of 10 gives 11, and 100 gives exactly 10.
        assertEquals(11, ChunkUtils.countChunks(101, 10));
        assertEquals(10, ChunkUtils.countChunks(100, 10));
        // The start is chunk index times size, 2 × 10 = 20; the end is capped at the total, so
        // chunk 2 ends at 30 and chunk 10 at 101 rather than 110.
        assertEquals(20, ChunkUtils.countStartIndex(10, 2));
        assertEquals(30, ChunkUtils.countEndIndex(101, 10, 2));
        assertEquals(101, ChunkUtils.countEndIndex(101, 10, 10));
        // The current index is offset divided by size: 0 and 9 fall in chunk 0, and 10 in chunk 1.
        assertEquals(0, ChunkUtils.countCurIndex(0, 10));
        assertEquals(0, ChunkUtils.countCurIndex(9, 10));
        assertEquals(1, ChunkUtils.countCurIndex(10, 10));
    }

    @Test
    public void pathsMustBeAbsoluteWithoutEmptyOrForbiddenParts() throws Exception {
        for (String good : new String[] {"/", "/demo", "/demo/a b/c.txt"}) {
            ValidateUtils.alphaPath(good);
        }
        // An empty path, a relative one, an empty segment, a trailing slash, and any of ?, : or |
        // all fail with a message starting with path.
        for (String bad : new String[] {"", "demo/a", "/demo//a", "/demo/", "/demo/a?b", "/demo/a:b", "/demo/a|b"}) {
            try {
                ValidateUtils.alphaPath(bad);
                fail(bad);
            } catch (CSSDKException e) {
                assertTrue(e.getMessage().startsWith("path"));
            }
        }
    }

    @Test
    public void policyStringCarriesWhatEachTypeNeeds() throws Exception {
        // An upload policy carries dentryId, policyType, role, scope and uid; once a path is set,
        // dentryId is dropped from the JSON.
        Policy upload = Policy.getUploadPolicy(7L, Policy.ROLE.USER, Policy.SCOPE.PUBLIC);
        upload.setDentryId("d1");
        assertEquals(JSON.parseObject("{\"dentryId\":\"d1\",\"policyType\":\"upload\",\"role\":\"user\",\"scope\":1,\"uid\":7}"),
                JSON.parseObject(upload.toPolicyString()));
        upload.setPath("/demo/a");
        assertEquals("/demo/a", JSON.parseObject(upload.toPolicyString()).getString("path"));
        assertNull(JSON.parseObject(upload.toPolicyString()).getString("dentryId"));

        Policy download = Policy.getDownloadPolicy(7L, Policy.ROLE.ADMIN);
        download.setPath("/demo/a");
        // A download policy leaves scope out even when one is set, and emits no expireAt here.
        download.setScope(1);
        assertNull(JSON.parseObject(download.toPolicyString()).get("scope"));
        assertNull(JSON.parseObject(download.toPolicyString()).get("expireAt"));

        Policy manage = Policy.getManagePolicy(7L, Policy.ROLE.ADMIN);
        manage.setPath("/demo");
        assertNull(JSON.parseObject(manage.toPolicyString()).get("scope"));
        try {
            // A manage policy with neither a path nor a dentryId fails, and the message names both
            // fields.
            Policy.getManagePolicy(7L, Policy.ROLE.ADMIN).toPolicyString();
            fail();
        } catch (CSSDKException e) {
            assertTrue(e.getMessage().contains("path,dentryId"));
        }
        // An upload policy built without a scope fails on toPolicyString.
        Policy noScope = Policy.getPolicy(null, "upload", "/demo/a", null, 7L, "admin");
        try {
            noScope.toPolicyString();
            fail();
        } catch (CSSDKException e) {
            assertTrue(e.getMessage().contains("scope"));
        }
    }

    @Test
    public void signedDownloadQueryDropsUselessNamesSortsAndDecodes() {
        // With true, name and attachment are dropped, the rest is sorted by key as dentryId,
        // serviceName, size, and %20 is decoded; with false, token is dropped and the original
        // order kept.
        assertEquals("dentryId=x y&serviceName=demo&size=80",
                CsUrlUtils.getQueryStringWithOutUselessQuery("size=80&serviceName=demo&name=a.txt&dentryId=x%20y&attachment=true", true));
        assertEquals("size=80&dentryId=x", CsUrlUtils.getQueryStringWithOutUselessQuery("size=80&token=t&dentryId=x", false));
        // A query that holds only dropped names gives an empty string, while null gives null.
        assertEquals("", CsUrlUtils.getQueryStringWithOutUselessQuery("name=a", true));
        assertNull(CsUrlUtils.getQueryStringWithOutUselessQuery(null, true));
    }
}
