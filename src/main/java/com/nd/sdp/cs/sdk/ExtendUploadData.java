/*
 * Carries optional upload settings: chunk position and sizes for a split upload, expiry days,
 * renaming, file size and a storage target. Most fields are nullable wrappers that stay null when
 * unset, while rename defaults to true and fileSize to 0. isForceThirdUpload folds the flag and
 * the two target fields into one yes/no answer.
 */
package com.nd.sdp.cs.sdk;

/**
 * 服务相关扩展信息
 */
public class ExtendUploadData {

    /**
     * 文件路径
     */
    private String filePath;

    /**
     * 分块总数
     */
    private Integer chunks;

    /**
     * 当前分块
     */
    private Integer chunk;

    /**
     * 当前分块大小
     */
    private Integer chunkSize;

    /**
     * 当前分块起始位置
     */
    private Long pos;

    /**
     * 文件过期时间
     */
    private Integer expireDays;

    /**
     * 文件是否重命名
     */
    private boolean rename = true;

    /**
     * 文件大小
     */
    private long fileSize;

    /**
     * 存储服务器节点区域(可空)
     */
    private String regionName;

    /**
     * 存储在指定桶(可空)
     */
    private String bucketName;

    /**
     * 强制使用三方存储(可空)
     */
    private Boolean forceThirdUpload;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Integer getChunks() {
        return chunks;
    }

    public void setChunks(Integer chunks) {
        this.chunks = chunks;
    }

    public Integer getChunk() {
        return chunk;
    }

    public void setChunk(Integer chunk) {
        this.chunk = chunk;
    }

    public Integer getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(Integer chunkSize) {
        this.chunkSize = chunkSize;
    }

    public Long getPos() {
        return pos;
    }

    public void setPos(Long pos) {
        this.pos = pos;
    }

    public Integer getExpireDays() {
        return expireDays;
    }

    public void setExpireDays(Integer expireDays) {
        this.expireDays = expireDays;
    }

    /**
     * Returns true unless setRename(false) was called, since the field starts as true.
     */
    public boolean isRename() {
        return rename;
    }

    public void setRename(boolean rename) {
        this.rename = rename;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getRegionName() {
        return regionName;
    }
    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }
    public String getBucketName() {
        return bucketName;
    }
    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }
    /**
     * Returns the raw flag, which may be null; isForceThirdUpload below gives the combined answer
     * instead.
     */
    public Boolean getForceThirdUpload() {
        return forceThirdUpload;
    }
    public void setForceThirdUpload(Boolean forceThirdUpload) {
        this.forceThirdUpload = forceThirdUpload;
    }
    /**
     * && binds tighter than ||, so this is true when the flag is Boolean.TRUE, or when regionName
     * or bucketName is non-null even if the flag is false. For example, flag false with bucketName
     * "b" yields true, and an empty string still counts as set.
     */
    public boolean isForceThirdUpload() {
        return forceThirdUpload != null && forceThirdUpload || regionName != null || bucketName != null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ExtendUploadData{");
        sb.append("filePath='").append(filePath).append('\'');
        sb.append(", chunks=").append(chunks);
        sb.append(", chunk=").append(chunk);
        sb.append(", chunkSize=").append(chunkSize);
        sb.append(", pos=").append(pos);
        sb.append(", expireDays=").append(expireDays);
        sb.append(", rename=").append(rename);
        sb.append(", regionName='").append(regionName).append('\'');
        sb.append(", bucketName='").append(bucketName).append('\'');
        // The third-upload flag is printed under the label forceDirect and in quotes, so a null
        // flag shows as 'null'.
        sb.append(", forceDirect='").append(forceThirdUpload).append('\'');
        sb.append(", fileSize=").append(fileSize);
        sb.append('}');
        return sb.toString();
    }
}
