/*
 * Closes an HttpResponse, doing nothing when given null.
 */
package com.nd.sdp.cs.common.cssdkhttpclient;

public class CsHttpUtils {

    public static void close(HttpResponse httpResponse){
        if(httpResponse != null){
            httpResponse.close();
        }
    }

}
