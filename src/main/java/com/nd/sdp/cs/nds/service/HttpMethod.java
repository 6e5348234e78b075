/*
 * Method codes are positions in METHOD, so METHOD[METHOD_HEAD] is "HEAD"; the two must stay in
 * step.
 */
package com.nd.sdp.cs.nds.service;

public interface HttpMethod {
  final static String[] METHOD        = {"GET", "PUT", "POST", "HEAD", "DELETE"};
  final static int      METHOD_GET    = 0;
  final static int      METHOD_PUT    = 1;
  final static int      METHOD_POST   = 2;
  final static int      METHOD_HEAD   = 3;
  final static int      METHOD_DELETE = 4;
}
