/*
 * State kept for a chunked upload: the target Dentry, the uploadId returned when the chunked
 * upload is created, and the ETag of each uploaded part keyed by part number. Because the map is a
 * TreeMap, getEtagsList returns ETags in ascending part order whatever order addEtag was called
 * in.
 */
package com.nd.sdp.cs.bean;

import com.nd.sdp.cs.sdk.Dentry;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * 创建分片上传时,需要设置的临时文件信息
 *
 */
public class ChunkTempBean {
	private Dentry dentry;	//文件dentry信息
	private String uploadId;	//上传分片需先创建分片, uploadId 是返回的唯一标识
    private Map<Integer,String> etags=  new TreeMap<>();
    
	public String getUploadId() {
		return uploadId;
	}
	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}
	public Map<Integer, String> getEtags() {
		return etags;
	}
	public String getEtag(Integer partNumber) {
		if(etags==null)return null;
		return etags.get(partNumber);
	}
	/**
	 * Example: parts added as 3, 1, 2 come back ordered 1, 2, 3. A null map gives an empty list,
	 * not null.
	 */
	public ArrayList<String> getEtagsList() {
		ArrayList<String> l  = new ArrayList<String>();
		if(etags==null)return l;
		for(Map.Entry<Integer, String> i:etags.entrySet()) {
			l.add(i.getValue());
		}
		return l;
	}
	/**
	 * A map passed here replaces the TreeMap, so part ordering then depends on the map given.
	 */
	public void setEtags(Map<Integer, String> etags) {
		this.etags = etags;
	}
	/**
	 * A repeated part number overwrites the earlier ETag.
	 */
	public void addEtag(Integer partNumber,String eTag) {
		if(etags==null) etags= new TreeMap<Integer, String>();
		etags.put(partNumber, eTag);
	}
	/**
	 * Needs a non-null map; after setEtags(null) this throws NullPointerException.
	 */
	public void clearEtags() {
		etags.clear();
	}
	public Dentry getDentry() {
		return dentry;
	}
	public void setDentry(Dentry dentry) {
		this.dentry = dentry;
	}
}
