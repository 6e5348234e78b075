/*
 * Builds request payloads for the storage service from a Dentry: a multipart upload HttpRequest,
 * and JSON strings for create, pack and multi-get bodies. getUploadCsRequest gathers non-blank
 * dentry, inode and chunk fields into a string map with camelCase keys. getMultipartEntity turns
 * that map into text parts plus an optional file part. The JSON builders use snake_case keys
 * instead, and optional fields are omitted rather than sent empty.
 */
package com.nd.sdp.cs.common.cssdkhttpclient;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.sdk.Dentry;
import com.nd.sdp.cs.sdk.ExtendUploadData;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class CsRequestCreator {

    /**
     * Short form for a whole upload: chunkType 0 and no tokenParams.
     */
    public static HttpRequest getUploadCsRequest(Dentry dentry,ExtendUploadData extendUploadData,byte[] data,File file) throws CSSDKException {
        return getUploadCsRequest(dentry, extendUploadData, data, file, 0, null);
    }
    
    /**
     * 获取创建的request,设置HttpEntity
     * @param dentry
     * @param data
     */
    public static HttpRequest getUploadCsRequest(Dentry dentry,ExtendUploadData extendUploadData,byte[] data,File file,int chunkType,String tokenParams) throws CSSDKException {

        // A null extendUploadData is replaced with a fresh instance, so the reads below need no
        // null checks on it.
        if(extendUploadData ==null){
            extendUploadData = new ExtendUploadData();
        }
        HttpRequest r = new HttpRequest(HttpRequest.REQUEST_TYPE.UPLOAD);

        // A HashMap, so the multipart text parts have no fixed order.
        Map<String, String> body = new HashMap<String, String>();
        if(StringUtils.isNotBlank(dentry.getDentryId())){
            body.put("dentryId", dentry.getDentryId());
        }
        
        if(StringUtils.isNotBlank(extendUploadData.getFilePath())){
            body.put("filePath", extendUploadData.getFilePath());
        }
        
        if(StringUtils.isNotBlank(dentry.getParentId())){
            body.put("parentId", dentry.getParentId());
        }
        
        if(StringUtils.isNotBlank(dentry.getPath())){
            body.put("path", dentry.getPath());
        }

        // name is put even when null; getMultipartEntity later skips null values, so a null name
        // sends no part.
        body.put("name", dentry.getName());        

        if(StringUtils.isNotBlank(dentry.getOtherName())){
            body.put("otherName", dentry.getOtherName());
        }
        
        // info and inode meta are sent as JSON text in infoJson and metaJson, and only when
        // non-empty.
        if (dentry.getInfo()!=null && dentry.getInfo().size()>0) {
            body.put("infoJson", JSONObject.toJSONString(dentry.getInfo()));
        }
        
        // Each inode field is guarded separately; a null inode skips md5, metaJson, mime and size.
        if (dentry.getInode() != null){
            if(StringUtils.isNotBlank(dentry.getInode().getMd5())) {
                body.put("md5", dentry.getInode().getMd5());
            }
        }
        
        
        if (dentry.getInode() != null) {
            if (dentry.getInode().getMeta() != null) {
                if (dentry.getInode().getMeta().size() > 0) {
                    body.put("metaJson", JSONObject.toJSONString(dentry.getInode().getMeta()));
                }
            }
        }
        
        
        if (dentry.getScope() != null) {
            body.put("scope", String.valueOf(dentry.getScope()));
        }
        
        if (dentry.getInode() != null) {
            if(StringUtils.isNotBlank(dentry.getInode().getMime())){
                body.put("mime", dentry.getInode().getMime());
            }
        }
        
        if (dentry.getInode() != null) {
            if(dentry.getInode().getSize() != null){
                body.put("size", String.valueOf(dentry.getInode().getSize()));
            }
        }
        
        if(extendUploadData.getChunks() != null){
            body.put("chunks", String.valueOf(extendUploadData.getChunks()));
        }
        
        if(extendUploadData.getChunk() != null){
            body.put("chunk", String.valueOf(extendUploadData.getChunk()));
        }
        
        if(extendUploadData.getChunkSize() != null){
            body.put("chunkSize", String.valueOf(extendUploadData.getChunkSize()));
        }
        
        if(extendUploadData.getPos() != null){
            body.put("pos", String.valueOf(extendUploadData.getPos()));
        }
        
        if(extendUploadData.getExpireDays() != null){
            body.put("expireDays", String.valueOf(extendUploadData.getExpireDays()));
        }
        
        // chunkType is always sent, e.g. 0 from the short form.
        body.put("chunkType", String.valueOf(chunkType));
        
        if(StringUtils.isNotBlank(tokenParams)){
            body.put("tokenParams", tokenParams);
        }
        HttpEntity entity = getMultipartEntity(body,data, file);

        r.setHttpEntity(entity);
        // The plain field map, not the entity, goes into the request log, so file bytes are never
        // logged.
        r.getLogInfo().setRequestBody(body);

        return r;

    }

    /**
     * Builds a dentry JSON body with snake_case keys; capacity, expireDays, md5 and filePath come
     * from the arguments rather than from the Dentry.
     */
    public static String dentryBeanToJson(Dentry dentry, Integer capacity, Integer expireDays, String md5, String filePath) {
        JSONObject result = new JSONObject();
        if (StringUtils.isNotBlank(dentry.getDentryId())) {
            result.put("dentry_id", dentry.getDentryId());
        }

        if (StringUtils.isNotBlank(filePath)) {
            result.put("file_path", filePath);
        }

        if (StringUtils.isNotBlank(dentry.getParentId())) {
            result.put("parent_id", dentry.getParentId());
        }

        if (StringUtils.isNotBlank(dentry.getPath())) {
            result.put("path", dentry.getPath());
        }

        // name is put unconditionally here, unlike in packBeanToJson.
        result.put("name", dentry.getName());

        if (StringUtils.isNotBlank(dentry.getOtherName())) {
            result.put("other_name", dentry.getOtherName());
        }

        if (dentry.getInfo() != null && dentry.getInfo().size() > 0) {
            // toJSON keeps info as a nested JSON object, whereas the multipart upload sends it as
            // a string.
            result.put("info", JSONObject.toJSON(dentry.getInfo()));
        }

        if (dentry.getScope() != null) {
            result.put("scope", dentry.getScope());
        }

        if (capacity != null) {
            result.put("capacity", capacity);
        }

        if (expireDays != null) {
            result.put("expire_days", expireDays);
        }

        if (StringUtils.isNotBlank(md5)) {
            result.put("md5", md5);
        }

        return result.toJSONString();
    }

    /**
     * Builds a pack JSON body; the dentryIds and paths maps become nested JSON objects and are
     * skipped when null or empty.
     */
    public static String packBeanToJson(Dentry dentry, String filePath, Map<String, String> dentryIds, Map<String, String> paths, Integer expireDays) {
        JSONObject result = new JSONObject();
        if (StringUtils.isNotBlank(dentry.getDentryId())) {
            result.put("dentry_id", dentry.getDentryId());
        }
        if (StringUtils.isNotBlank(filePath)) {
            result.put("file_path", filePath);
        }
        if (StringUtils.isNotBlank(dentry.getParentId())) {
            result.put("parent_id", dentry.getParentId());
        }
        if (StringUtils.isNotBlank(dentry.getPath())) {
            result.put("path", dentry.getPath());
        }

        if (dentryIds != null && dentryIds.size() > 0) {
            result.put("dentry_ids", JSONObject.toJSON(dentryIds));
        }
        if (paths != null && paths.size() > 0) {
            result.put("paths", JSONObject.toJSON(paths));
        }

        if (StringUtils.isNotBlank(dentry.getName())) {
            result.put("name", dentry.getName());
        }

        if (StringUtils.isNotBlank(dentry.getOtherName())) {
            result.put("other_name", dentry.getOtherName());
        }
        if (dentry.getScope() != null) {
            result.put("scope", dentry.getScope());
        }
        if (dentry.getInfo() != null && dentry.getInfo().size() > 0) {
            result.put("info", JSONObject.toJSON(dentry.getInfo()));
        }

        if (expireDays != null) {
            result.put("expire_days", expireDays);
        }
        return result.toJSONString();
    }

    /**
     * 处理从文件或者从byte数据上传到cs
     * 
     * @param multipart
     * @param data
     * @param file
     * @return
     */
    private static HttpEntity getMultipartEntity(Map<String, String> multipart, byte[] data, File file) {
        // Each non-blank key with a non-null value becomes a text part typed application/json.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        if (multipart != null && multipart.size() > 0) {
            for (Map.Entry<String, String> entry : multipart.entrySet()) {
                if (!StringUtils.isBlank(entry.getKey()) && entry.getValue() != null) {
                    builder.addPart(entry.getKey(), new StringBody(entry.getValue(), ContentType.APPLICATION_JSON));
                }
            }
        }

        // Byte data takes precedence over the file and is sent under the filename file; with both
        // null, no file part is added.
        if (data != null) {
            builder.addPart("file", new ByteArrayBody(data, "file"));
        }else if (file != null) {
            builder.addPart("file", new FileBody(file));
        }

        return builder.build();
    }
    
    
    /**
     * The lists become JSON arrays; with both null or empty the result is {}.
     */
    public static String muliGetBeanToJson(List<String> dentryIds,List<String> paths) {
        JSONObject result = new JSONObject();
        
        
        if (dentryIds != null && dentryIds.size() > 0) {
            result.put("dentry_ids", JSONArray.toJSON(dentryIds));
        }
        if (paths != null && paths.size() > 0) {
            result.put("paths", JSONArray.toJSON(paths));
        }

        return result.toJSONString();
    }

}
