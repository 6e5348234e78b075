package com.nd.sdp.cs.bean;

/**
 * Where an upload goes: a dentry id or file path, or a parent (id or path) and a name.
 */
public class UploadEntity {

    private String dentryId;
    private String filePath;
    private String parentId;
    private String path;
    private String name;

    public String getDentryId() {
        return dentryId;
    }

    public void setDentryId(String dentryId) {
        this.dentryId = dentryId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
