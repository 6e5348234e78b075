/*
 * Stand-in for the content server (see ContentServerStub): the dentry tree of every service, held
 * in memory, with the files' bytes in the object store that s3proxy serves.
 */
package com.nd.sdp.cs.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.domain.Blob;

class Store {
    final BlobStore blobs;
    private final Map<String, Node> byId = new HashMap<>();
    /** Dentries in use (not in the bin, not pending), by full path. */
    private final Map<String, Node> byPath = new HashMap<>();
    private final Map<String, Node.Inode> inodesByMd5 = new HashMap<>();
    /** Chunks of chunked uploads, by service, target path and chunk count. */
    private final Map<String, Map<Integer, byte[]>> chunks = new HashMap<>();

    Store(BlobStore blobs) {
        this.blobs = blobs;
    }

    synchronized void addService(ContentServerStub.Svc svc) {
        blobs.createContainerInLocation(null, svc.bucket);
        if (!byPath.containsKey("/" + svc.name)) {
            Node root = new Node();
            root.serviceName = svc.name;
            root.serviceId = svc.id;
            root.name = svc.name;
            root.type = Node.FOLDER;
            root.createAt = root.updateAt = System.currentTimeMillis();
            add(root, null);
        }
    }

    private void add(Node n, Node parent) {
        n.id = n.id == null ? UUID.randomUUID().toString() : n.id;
        n.parentId = parent == null ? null : parent.id;
        n.path = (parent == null ? "" : parent.path) + "/" + n.name;
        byId.put(n.id, n);
        if (!n.pending) {
            byPath.put(n.path, n);
        }
    }

    static String serviceOf(String path) {
        int end = path.indexOf('/', 1);
        return end < 0 ? path.substring(1) : path.substring(1, end);
    }

    synchronized Node byId(String id) {
        Node n = byId.get(id);
        if (n == null || n.pending || n.recycled) {
            throw new StubException(404, "CS/DENTRY_NOT_FOUND", "dentry not found: " + id);
        }
        return n;
    }

    synchronized Node anyById(String id) {
        Node n = byId.get(id);
        if (n == null) {
            throw new StubException(404, "CS/DENTRY_NOT_FOUND", "dentry not found: " + id);
        }
        return n;
    }

    synchronized Node byPath(String path) {
        Node n = byPath.get(path);
        if (n == null) {
            throw new StubException(404, "CS/DENTRY_NOT_FOUND", "dentry not found: " + path);
        }
        return n;
    }

    synchronized Node find(String path) {
        return byPath.get(path);
    }

    /** The folder at path, made with its missing parents when create is set. */
    synchronized Node folder(String path, boolean create) {
        Node n = byPath.get(path);
        if (n == null && create && path.lastIndexOf('/') > 0) {
            Node parent = folder(path.substring(0, path.lastIndexOf('/')), true);
            n = new Node();
            n.serviceName = parent.serviceName;
            n.serviceId = parent.serviceId;
            n.name = path.substring(path.lastIndexOf('/') + 1);
            n.type = Node.FOLDER;
            n.createAt = n.updateAt = System.currentTimeMillis();
            add(n, parent);
        }
        if (n == null || n.type != Node.FOLDER) {
            throw new StubException(404, "CS/DENTRY_NOT_FOUND", "folder not found: " + path);
        }
        return n;
    }

    synchronized List<Node> children(Node folder) {
        List<Node> list = new ArrayList<>();
        for (Node n : byPath.values()) {
            if (folder.id.equals(n.parentId)) {
                list.add(n);
            }
        }
        list.sort(Comparator.comparing(n -> n.name));
        return list;
    }

    /** The dentry and everything below it. */
    private List<Node> subtree(Node top) {
        List<Node> list = new ArrayList<>();
        list.add(top);
        for (int i = 0; i < list.size(); i++) {
            for (Node n : byId.values()) {
                if (list.get(i).id.equals(n.parentId) && !n.pending) {
                    list.add(n);
                }
            }
        }
        return list;
    }

    synchronized long usedSize(Node folder) {
        long used = 0;
        for (Node n : subtree(folder)) {
            used += n.inode == null || n.recycled ? 0 : n.inode.size;
        }
        return used;
    }

    /**
     * Puts a new dentry into parent under name. On a name clash a renaming upload takes the next
     * free "name(k).ext"; otherwise an existing file is given the new node's content.
     */
    synchronized Node put(Node parent, Node n, boolean rename) {
        Node old = byPath.get(parent.path + "/" + n.name);
        if (old != null && !rename && old.type == Node.FILE && n.type == Node.FILE) {
            old.inode = n.inode;
            old.updateAt = System.currentTimeMillis();
            return old;
        }
        if (old != null) {
            if (!rename) {
                throw new StubException(409, "CS/DENTRY_EXIST", "dentry exists: " + old.path);
            }
            int dot = n.name.lastIndexOf('.');
            String base = dot > 0 ? n.name.substring(0, dot) : n.name;
            String ext = dot > 0 ? n.name.substring(dot) : "";
            for (int k = 1; byPath.containsKey(parent.path + "/" + n.name); k++) {
                n.name = base + "(" + k + ")" + ext;
            }
        }
        n.serviceName = parent.serviceName;
        n.serviceId = parent.serviceId;
        add(n, parent);
        return n;
    }

    /** Stores bytes as an inode, or finds the inode that already holds them. */
    synchronized Node.Inode store(String bucket, byte[] data, String mime) {
        String md5 = DigestUtils.md5Hex(data);
        Node.Inode inode = inodesByMd5.get(md5);
        if (inode != null && inode.size == data.length) {
            return inode;
        }
        inode = new Node.Inode();
        inode.id = UUID.randomUUID().toString();
        inode.bucket = bucket;
        inode.md5 = md5;
        inode.size = data.length;
        inode.mime = mime == null ? "application/octet-stream" : mime;
        Blob blob = blobs.blobBuilder(inode.id).payload(data).contentLength(data.length).build();
        blobs.putBlob(bucket, blob);
        inodesByMd5.put(md5, inode);
        return inode;
    }

    /** An inode over an object that was put into the store directly; null when it is not there. */
    synchronized Node.Inode confirm(String bucket, String objectName, String mime) throws Exception {
        Blob blob = blobs.getBlob(bucket, objectName);
        if (blob == null) {
            return null;
        }
        byte[] data;
        try (java.io.InputStream in = blob.getPayload().openStream()) {
            data = in.readAllBytes();
        }
        Node.Inode inode = new Node.Inode();
        inode.id = objectName;
        inode.bucket = bucket;
        inode.md5 = DigestUtils.md5Hex(data);
        inode.size = data.length;
        inode.mime = mime == null ? "application/octet-stream" : mime;
        inodesByMd5.putIfAbsent(inode.md5, inode);
        return inode;
    }

    synchronized Node.Inode inodeByMd5(String md5) {
        Node.Inode inode = inodesByMd5.get(md5);
        if (inode == null) {
            throw new StubException(404, "CS/INODE_NOT_FOUND", "no file has md5 " + md5);
        }
        return inode;
    }

    byte[] read(Node.Inode inode) throws Exception {
        Blob blob = blobs.getBlob(inode.bucket, inode.id);
        if (blob == null) {
            throw new StubException(404, "CS/OBJECT_NOT_FOUND", "object not found: " + inode.id);
        }
        try (java.io.InputStream in = blob.getPayload().openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Keeps one chunk; returns the joined file once every chunk is held, else null.
     */
    synchronized byte[] chunk(String key, int chunk, int count, byte[] data) {
        Map<Integer, byte[]> held = chunks.computeIfAbsent(key, k -> new HashMap<>());
        held.put(chunk, data);
        if (held.size() < count) {
            return null;
        }
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            all.writeBytes(held.get(i));
        }
        chunks.remove(key);
        return all.toByteArray();
    }

    synchronized Map<String, Object> chunksHeld(String key) {
        Map<String, Object> status = new HashMap<>();
        for (Map.Entry<Integer, byte[]> e : chunks.getOrDefault(key, new HashMap<>()).entrySet()) {
            status.put(String.valueOf(e.getKey()), e.getValue().length);
        }
        return status;
    }

    synchronized void move(Node n, Node dst) {
        if (dst.path.equals(n.path) || dst.path.startsWith(n.path + "/")) {
            throw new StubException(400, "CS/INVALID_ARGUMENT", "can't move a folder into itself");
        }
        if (byPath.containsKey(dst.path + "/" + n.name)) {
            throw new StubException(409, "CS/DENTRY_EXIST", "dentry exists: " + dst.path + "/" + n.name);
        }
        List<Node> tree = subtree(n);
        for (Node t : tree) {
            byPath.remove(t.path);
        }
        String oldPath = n.path;
        n.parentId = dst.id;
        for (Node t : tree) {
            t.path = dst.path + "/" + n.name + t.path.substring(oldPath.length());
            t.updateAt = System.currentTimeMillis();
            if (!t.recycled) {
                byPath.put(t.path, t);
            }
        }
    }

    synchronized Node copy(Node n, Node dst) {
        Node c = put(dst, n.copyFields(), true);
        for (Node child : children(n)) {
            copy(child, c);
        }
        return c;
    }

    synchronized void recycle(Node n) {
        if (n.parentId == null) {
            throw new StubException(403, "CS/FORBIDDEN", "a service's root can't be deleted");
        }
        n.recycleRoot = true;
        for (Node t : subtree(n)) {
            t.recycled = true;
            byPath.remove(t.path);
        }
    }

    synchronized void restore(Node n) {
        if (!n.recycleRoot) {
            throw new StubException(404, "CS/DENTRY_NOT_FOUND", "not in the recycle bin: " + n.id);
        }
        if (byPath.containsKey(n.path)) {
            throw new StubException(409, "CS/DENTRY_EXIST", "dentry exists: " + n.path);
        }
        n.recycleRoot = false;
        for (Node t : subtree(n)) {
            t.recycled = false;
            byPath.put(t.path, t);
        }
    }

    synchronized void purge(Node n) {
        if (!n.recycleRoot) {
            throw new StubException(404, "CS/DENTRY_NOT_FOUND", "not in the recycle bin: " + n.id);
        }
        for (Node t : subtree(n)) {
            byId.remove(t.id);
        }
    }

    synchronized List<Node> recycleBin(String serviceName) {
        List<Node> list = new ArrayList<>();
        for (Node n : byId.values()) {
            if (n.recycleRoot && n.serviceName.equals(serviceName)) {
                list.add(n);
            }
        }
        return list;
    }

    /** A direct upload's dentry, kept out of the tree until its object is confirmed. */
    synchronized Node pending(Node parent, Node n, boolean rename) {
        n.pending = true;
        if (rename) {
            return put(parent, n, true);
        }
        n.serviceName = parent.serviceName;
        n.serviceId = parent.serviceId;
        add(n, parent);
        return n;
    }

    /** Brings a confirmed direct upload into the tree, replacing a file at the same path. */
    synchronized void activate(Node n) {
        Node old = byPath.get(n.path);
        if (old != null) {
            byId.remove(old.id);
        }
        n.pending = false;
        byPath.put(n.path, n);
    }

    synchronized Node pendingByPath(String path) {
        for (Node n : byId.values()) {
            if (n.pending && n.path.equals(path)) {
                return n;
            }
        }
        return byPath(path);
    }

}
