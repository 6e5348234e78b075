/*
 * Exercises dentry management for the demo service through a session and, for each ...ByToken
 * variant, through an admin manage policy. A session for demo is fetched once per class, and each
 * test then gets its own folder, so every name a test creates lives under a unique path. The
 * helpers create folders and zero-filled files inside that folder, so that sizes and names are the
 * only things the assertions depend on. Failures are checked by HTTP status or error code carried
 * on CSSDKException.
 */
package com.nd.sdp.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nd.sdp.cs.bean.Policy;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.sdk.Dentry;
import com.nd.sdp.cs.sdk.Recycle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Folders, edit, capacity, get, list, move, copy, delete and the recycle bin against the stand-in.
 */
public class DentryManageTest {
    private static String session;
    /** A fresh folder for each test. */
    private Dentry home;

    /**
     * StandIn.get() comes before the session request, and that one session is then reused by every
     * test in the class.
     */
    @BeforeClass
    public static void start() throws Exception {
        StandIn.get();
        session = StandIn.session("demo");
    }

    @Before
    public void makeHome() throws Exception {
        // The random UUID keeps each test's folder apart, so names such as a.bin or src never
        // clash across tests or repeated runs, and list assertions see only the entries the
        // current test made.
        home = StandIn.dentry("/demo", "m-" + UUID.randomUUID()).create("demo", null, null, session);
    }

    /**
     * Supplies the policy for every token call here; the session-only test shows that a download
     * policy is refused for these calls.
     */
    private static Policy manage() throws Exception {
        return Policy.getManagePolicy(1L, Policy.ROLE.ADMIN);
    }

    private Dentry folder(String name) throws Exception {
        return StandIn.dentry(home.getPath(), name).create("demo", null, null, session);
    }

    /**
     * The file holds size zero bytes, so size alone drives the capacity sums; a parent folder that
     * does not yet exist, such as box/deeper, is accepted by upload.
     */
    private Dentry file(String folder, String name, int size) throws Exception {
        return StandIn.dentry(folder, name).upload("demo", new byte[size], null, session, null);
    }

    private static List<String> names(List<Dentry> dentries) {
        List<String> names = new ArrayList<>();
        for (Dentry d : dentries) {
            names.add(d.getName());
        }
        return names;
    }

    @Test
    public void createFolderWithSessionOrTokenAndReadItsCapacity() throws Exception {
        // Capacity 1000 and the extra argument 7; the test then expects type 0 for a folder and an
        // expireAt later than now.
        Dentry box = StandIn.dentry(home.getPath(), "box").create("demo", 1000, 7, session);
        assertEquals(Integer.valueOf(0), box.getType());
        assertTrue(box.getExpireAt() > System.currentTimeMillis());
        Dentry byToken = StandIn.dentry(home.getPath(), "byToken").create("demo", null, null, null, null, manage());
        assertEquals(home.getPath() + "/byToken", byToken.getPath());
        file(box.getPath(), "a.bin", 300);
        file(box.getPath() + "/deeper", "b.bin", 200);
        // Used size is 300 + 200 = 500, which counts the file in the nested deeper folder, against
        // the capacity of 1000 given at creation.
        assertEquals(Integer.valueOf(1000), Dentry.getCapacity("demo", box.getDentryId(), session).getCapacity());
        assertEquals(Integer.valueOf(500), Dentry.getCapacity("demo", box.getDentryId(), session).getUsedSize());
        try {
            // Creating box a second time at the same path must fail with 409.
            StandIn.dentry(home.getPath(), "box").create("demo", null, null, session);
            fail();
        } catch (CSSDKException e) {
            assertEquals(409, e.getStatusCode());
        }
    }

    @Test
    public void editAndGetWithSessionAndToken() throws Exception {
        Dentry f = file(home.getPath(), "e.bin", 10);
        Dentry edit = new Dentry();
        edit.setDentryId(f.getDentryId());
        edit.setOtherName("other");
        Map<String, Object> info = new HashMap<>();
        info.put("k", "v");
        edit.setInfo(info);
        assertEquals("other", edit.edit("demo", session).getOtherName());
        edit.setOtherName("by token");
        edit.setInfo(null);
        assertEquals("by token", edit.editByToken("demo", manage()).getOtherName());
        Dentry byId = Dentry.get("demo", f.getDentryId(), session);
        assertEquals("v", byId.getInfo().get("k"));
        assertEquals("by token", Dentry.getByToken("demo", f.getDentryId(), manage()).getOtherName());
        assertEquals(f.getDentryId(), Dentry.getByPath("demo", f.getPath(), session).getDentryId());
        assertEquals(f.getDentryId(), Dentry.getByPathToken("demo", f.getPath(), manage()).getDentryId());
    }

    @Test
    public void sessionOnlyCallsNeedASessionAndManageCallsAManagePolicy() throws Exception {
        Dentry f = file(home.getPath(), "x.bin", 1);
        try {
            // A null session on a session-only call is rejected with a message that names session.
            Dentry.getCapacity("demo", home.getDentryId(), null);
            fail();
        } catch (CSSDKException e) {
            assertTrue(e.getMessage().contains("session"));
        }
        try {
            // A download policy on a manage-type call is refused with CS/POLICY_TYPE_INVALID.
            Dentry.getByToken("demo", f.getDentryId(), Policy.getDownloadPolicy(1L, "admin"));
            fail();
        } catch (CSSDKException e) {
            assertEquals("CS/POLICY_TYPE_INVALID", e.getErrorResponse().getCode());
        }
        try {
            // A session of the direct service can't read a dentry of demo, so the call answers
            // 401.
            Dentry.get("demo", f.getDentryId(), StandIn.session("direct"));
            fail();
        } catch (CSSDKException e) {
            assertEquals(401, e.getStatusCode());
        }
    }

    @Test
    public void multiGetKeepsOrLeavesOutMissingDentries() throws Exception {
        Dentry a = file(home.getPath(), "a.bin", 1);
        Dentry b = file(home.getPath(), "b.bin", 1);
        // With the trailing false, the unknown id is left out, and name asc orders b (by id) and a
        // (by path) as a.bin, b.bin; the overload without the flag answers 404 for the same kind
        // of request.
        List<Dentry> got = Dentry.muliGet("demo", Arrays.asList(b.getDentryId(), "missing"), Arrays.asList(a.getPath()),
                "name asc", session, false);
        assertEquals(Arrays.asList("a.bin", "b.bin"), names(got));
        try {
            Dentry.muliGet("demo", Arrays.asList(a.getDentryId(), "missing"), null, null, session);
            fail();
        } catch (CSSDKException e) {
            assertEquals(404, e.getStatusCode());
        }
    }

    @Test
    public void listFiltersOrdersAndLimits() throws Exception {
        file(home.getPath(), "b.bin", 1);
        // The 5 ms pause gives b.bin an earlier createAt than a.bin, so createAt+desc below
        // returns a.bin before b.bin, the reverse of the upload order.
        Thread.sleep(5);
        file(home.getPath(), "a.bin", 1);
        folder("c");
        // With no filter, order or limit, all three come back in name order.
        assertEquals(Arrays.asList("a.bin", "b.bin", "c"), names(Dentry.list("demo", home.getPath(), null, null, null, null, session)));
        // type+eq+1 keeps the two files and drops folder c, since folders have type 0, as the
        // capacity test checks.
        assertEquals(Arrays.asList("a.bin", "b.bin"), names(Dentry.list("demo", null, home.getDentryId(), "type+eq+1", "createAt+desc", null, session)));
        // createAt+gt+0 matches all three; name+desc puts c first, and the limit of 1 keeps only
        // it.
        assertEquals(Arrays.asList("c"), names(Dentry.listByToken("demo", home.getPath(), null, "createAt+gt+0", "name+desc", 1, manage())));
    }

    @Test
    public void moveOneManyAndByPath() throws Exception {
        Dentry src = folder("src");
        Dentry dst = folder("dst");
        Dentry a = file(src.getPath(), "a.bin", 1);
        Dentry b = file(src.getPath(), "b.bin", 1);
        Dentry c = file(src.getPath(), "c.bin", 1);
        // The three moves use three forms: a single id, a list of ids under the source folder's
        // id, and a list of names relative to the source folder's path.
        Dentry.move("demo", a.getDentryId(), dst.getDentryId(), session);
        Dentry.multiMove("demo", src.getDentryId(), Collections.singletonList(b.getDentryId()), dst.getDentryId(), session);
        Dentry.multiMoveByPath("demo", src.getPath(), Collections.singletonList("c.bin"), dst.getPath(), session);
        assertEquals(Arrays.asList("a.bin", "b.bin", "c.bin"), names(Dentry.list("demo", dst.getPath(), null, null, null, null, session)));
        assertTrue(Dentry.list("demo", src.getPath(), null, null, null, null, session).isEmpty());
        // The move rewrites the stored path, so c is found under dst by its unchanged id.
        assertEquals(dst.getPath() + "/c.bin", Dentry.get("demo", c.getDentryId(), session).getPath());
        try {
            // Moving home into its own child src is rejected with 400.
            Dentry.move("demo", home.getDentryId(), src.getDentryId(), session);
            fail();
        } catch (CSSDKException e) {
            assertEquals(400, e.getStatusCode());
        }
    }

    @Test
    public void copyWithSessionTokenManyAndByPath() throws Exception {
        Dentry src = folder("src");
        Dentry dst = folder("dst");
        Dentry a = file(src.getPath(), "a.bin", 3);
        Dentry b = file(src.getPath(), "b.bin", 4);
        assertEquals(dst.getPath() + "/a.bin", Dentry.copy("demo", a.getDentryId(), dst.getDentryId(), session).getPath());
        // dst already holds a.bin from the line above, so this copy is renamed a(1).bin; in the
        // batch that follows, a gets a(2).bin while b.bin has no clash and keeps its name.
        assertEquals("a(1).bin", Dentry.copy("demo", a.getDentryId(), dst.getDentryId(), manage()).getName());
        List<Dentry> many = Dentry.muliCopy("demo", src.getDentryId(), Arrays.asList(a.getDentryId(), b.getDentryId()), dst.getDentryId(), session);
        assertEquals(Arrays.asList("a(2).bin", "b.bin"), names(many));
        // Copying a folder by name copies its contents: dst/src holds the 2 files, and the copied
        // a.bin keeps the original's inode md5.
        List<Dentry> byPath = Dentry.muliCopyByPath("demo", home.getPath(), Collections.singletonList("src"), dst.getPath(), session);
        assertEquals(dst.getPath() + "/src", byPath.get(0).getPath());
        assertEquals(2, Dentry.list("demo", dst.getPath() + "/src", null, null, null, null, session).size());
        assertEquals(a.getInode().getMd5(), Dentry.getByPath("demo", dst.getPath() + "/src/a.bin", session).getInode().getMd5());
    }

    @Test
    public void deleteEveryWayIntoTheRecycleBinThenRestoreDeleteAndFlush() throws Exception {
        Dentry a = file(home.getPath(), "a.bin", 1);
        Dentry b = file(home.getPath(), "b.bin", 1);
        Dentry c = file(home.getPath(), "c.bin", 1);
        Dentry d = file(home.getPath(), "d.bin", 1);
        Dentry e = file(home.getPath(), "e.bin", 1);
        Dentry f = file(home.getPath(), "f.bin", 1);
        // Each of the six delete forms removes one file (by id, token, path, path with token, many
        // by ids, many by paths), and all six must land in the recycle bin.
        Dentry.delete("demo", a.getDentryId(), session);
        Dentry.deleteByToken("demo", b.getDentryId(), manage());
        Dentry.deleteByPath("demo", c.getPath(), session);
        Dentry.deleteByPathToken("demo", d.getPath(), manage());
        Dentry.multidelete("demo", home.getDentryId(), Collections.singletonList(e.getDentryId()), session);
        Dentry.multiDeleteByToken("demo", home.getPath(), Collections.singletonList(f.getPath()), manage());
        assertTrue(Dentry.list("demo", home.getPath(), null, null, null, null, session).isEmpty());

        List<String> binned = names(Recycle.list("demo", null, "name+asc", null, session));
        assertTrue(binned.containsAll(Arrays.asList("a.bin", "b.bin", "c.bin", "d.bin", "e.bin", "f.bin")));
        // A limit of 1 returns one entry even though at least six are in the bin.
        assertEquals(1, Recycle.list("demo", null, null, 1, session).size());
        Recycle.restore("demo", Collections.singletonList(a.getDentryId()), session);
        // A restored dentry returns to its former path under home.
        assertEquals(a.getPath(), Dentry.get("demo", a.getDentryId(), session).getPath());
        // Deleting from the bin removes b for good, so it no longer appears in the bin's list.
        Recycle.delete("demo", Collections.singletonList(b.getDentryId()), session);
        assertTrue(!names(Recycle.list("demo", null, null, null, session)).contains("b.bin"));
        Recycle.flush("demo", session);
        assertTrue(Recycle.list("demo", null, null, null, session).isEmpty());
        // Flushing empties the bin, but a was restored earlier and so is the only entry left in
        // home.
        assertEquals(Arrays.asList("a.bin"), names(Dentry.list("demo", home.getPath(), null, null, null, null, session)));
        try {
            // c was flushed with the rest of the bin, so restoring it answers 404.
            Recycle.restore("demo", Collections.singletonList(c.getDentryId()), session);
            fail();
        } catch (CSSDKException ex) {
            assertEquals(404, ex.getStatusCode());
        }
    }
}
