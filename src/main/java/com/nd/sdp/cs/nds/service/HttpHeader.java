/*
 * Header names shared by request building and ObjectMetadata's parsing; map lookups depend on this
 * exact casing.
 */
package com.nd.sdp.cs.nds.service;

public interface HttpHeader {
  String AUTHORIZATION    = "Authorization";
  String CONTENT_LENGTH   = "Content-Length";
  String CONTENT_TYPE     = "Content-Type";
  String DATE             = "Date";
  String ETAG             = "ETag";
  String RANGE            = "Range";
  String LAST_MODIFIED    = "Last-Modified";
}
