/*
 * Stand-in for the content server (see ContentServerStub): one dentry, a folder or a file, held in
 * memory. A file's bytes live in the object store under its inode id.
 */
package com.nd.sdp.cs.stub;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

class Node {
    static final int FOLDER = 0;
    static final int FILE = 1;

    String id;
    String serviceName;
    String serviceId;
    String parentId;
    /** The full path, e.g. /demo/docs/a.txt. */
    String path;
    String name;
    int type;
    String otherName;
    Map<String, Object> info;
    int scope;
    long uid;
    int hits;
    long createAt;
    long updateAt;
    Long expireAt;
    Integer capacity;
    Integer expireDays;
    Inode inode;
    /** A direct upload's dentry before the object is confirmed. */
    boolean pending;
    /** In the recycle bin; recycleRoot marks the dentry that was deleted, not its children. */
    boolean recycled;
    boolean recycleRoot;

    static class Inode {
        String id;
        String bucket;
        String md5;
        long size;
        String mime;
        Map<String, Object> meta;
    }

    Node copyFields() {
        Node n = new Node();
        n.serviceName = serviceName;
        n.serviceId = serviceId;
        n.name = name;
        n.type = type;
        n.otherName = otherName;
        n.info = info;
        n.scope = scope;
        n.uid = uid;
        n.capacity = capacity;
        n.expireDays = expireDays;
        n.inode = inode;
        n.createAt = n.updateAt = System.currentTimeMillis();
        return n;
    }

    JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("dentry_id", id);
        o.put("service_id", serviceId);
        o.put("parent_id", parentId);
        o.put("path", path);
        o.put("type", type);
        o.put("name", name);
        o.put("other_name", otherName);
        o.put("info", info);
        o.put("scope", scope);
        o.put("uid", uid);
        o.put("hits", hits);
        o.put("create_at", createAt);
        o.put("update_at", updateAt);
        o.put("expire_at", expireAt);
        o.put("flag", recycled ? 1 : 0);
        if (inode != null) {
            o.put("inode_id", inode.id);
            JSONObject i = new JSONObject(true);
            i.put("md5", inode.md5);
            i.put("size", inode.size);
            i.put("mime", inode.mime);
            i.put("meta", inode.meta);
            o.put("inode", i);
        }
        return o;
    }

    /** A field of the list and recycle-bin queries ($filter, $orderby), by its camelCase name. */
    Comparable<?> field(String field) {
        switch (field) {
            case "createAt": return createAt;
            case "updateAt": return updateAt;
            case "name": return name;
            case "type": return (long) type;
            case "scope": return (long) scope;
            case "hits": return (long) hits;
            case "size": return inode == null ? 0L : inode.size;
            default: throw new StubException(400, "CS/INVALID_ARGUMENT", "unknown field: " + field);
        }
    }
}
