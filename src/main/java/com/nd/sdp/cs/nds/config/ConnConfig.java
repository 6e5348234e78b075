/*
 * Fixed socket and connect timeouts, in milliseconds, for HTTP requests.
 */
package com.nd.sdp.cs.nds.config;

public class ConnConfig {
  //TCP SOCKET超时时间(毫秒)
  public static final int socketTimeout = 50 * 1000;
  //建立连接超时时间(毫秒)
  public static final int connectionTimeout = 30 * 1000;
}
