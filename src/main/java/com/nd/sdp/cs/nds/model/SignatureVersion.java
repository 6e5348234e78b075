/*
 * Signature schemes, each paired with a lowercase name returned by getName.
 */
package com.nd.sdp.cs.nds.model;

public enum SignatureVersion {
  AWSV2("awsv2"),
  AWSV4("awsv4");

  private String name;

  SignatureVersion(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
