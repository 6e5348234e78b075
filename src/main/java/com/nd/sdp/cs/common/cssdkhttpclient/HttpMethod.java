/*
 * Integer method codes that index the METHOD names, so METHOD[METHOD_PATCH] is PATCH;
 * createHttpRequest compares codes with ==.
 */
package com.nd.sdp.cs.common.cssdkhttpclient;

public interface HttpMethod {
    public static final String[] METHOD={"GET","PUT","POST","HEAD","DELETE","PATCH"};

    public static final int     METHOD_GET=0;

    public static final int     METHOD_PUT=1;

    public static final int     METHOD_POST=2;

    public static final int     METHOD_HEAD=3;

    public static final int     METHOD_DELETE=4;
    
    public static final int     METHOD_PATCH=5;
   

}
