/*
 * Receives upload progress as uploaded, total and chunk byte counts.
 */
package com.nd.sdp.cs.sdk;

/**
 * save slicefile 进度回调
 *
 */
public interface UploadProgressCallBack {
    void onUploadProgressCallBack(Long bytesUploaded,Long totalBytes,Long chunkBytes);
}
