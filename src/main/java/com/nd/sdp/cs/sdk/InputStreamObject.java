/*
 * Wraps one HTTP response so callers can read its body as a stream and release it afterwards;
 * setResponse must be called before getInputStream or close, since both delegate to the held
 * response.
 */
package com.nd.sdp.cs.sdk;

import com.nd.sdp.cs.common.cssdkhttpclient.HttpResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * 服务器响应流处理
 */
public class InputStreamObject {

    /**
     * Http响应
     */
    private HttpResponse response;

    /**
     * 关闭输入流
     */
    public void close() {
        response.close();
    }

    /**
     * 获取输入流
     * 
     * @return 输入流
     * @throws IllegalStateException IllegalStateException
     * @throws IOException IOException
     */
    public InputStream getInputStream() throws IllegalStateException, IOException {
        return response.getResponseInputStream();
    }

    /**
     * 设置http响应体
     * 
     * @param response
     *            http响应对象
     */
    public void setResponse(HttpResponse response) {
        this.response = response;
    }

    /**
     * Returns the held response, which is null until setResponse is called.
     */
    public HttpResponse getResponse() {
        return response;
    }
}
