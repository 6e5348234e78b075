/*
 * Wraps an Apache CloseableHttpResponse and the request that produced it, giving access to status,
 * headers, and the body as text or as a stream. setResponse must be called before any header or
 * body accessor. getResponseContent reads the entity once as UTF-8, caches the text and closes the
 * request and the response, while getResponseInputStream leaves the connection open until the
 * caller consumes the stream or calls close. getErrorResponse parses the cached text as JSON.
 */
package com.nd.sdp.cs.common.cssdkhttpclient;

import com.alibaba.fastjson.JSON;
import com.nd.sdp.cs.common.CsConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public class HttpResponse {
	
	/**
	 * Cached so repeated calls return the same stream.
	 */
	private InputStream responseInputStream;
	private String responseContent;
	private CloseableHttpResponse response;
	private HttpRequestBase request;
	private int statusCode;

	public void setRequest(HttpRequestBase request) {
		this.request = request;
	}

	public void setResponse(CloseableHttpResponse response) {
		this.response = response;
		  
	}

	public InputStream getStreamBody() throws IOException {
		return response.getEntity().getContent();
	}

	/**
	 * With repeated header names, the last value read wins in the map.
	 */
	public Map<String, String> getHeaders() {
		Map<String, String> allHeader = new HashMap<String, String>();
		Header[] headers = this.response.getAllHeaders();
		for (Header header : headers) {
			allHeader.put(header.getName(), header.getValue());
		}
		return allHeader;
	}

	/**
	 * For "bytes 0-99/1000" the text after the last '/' is "1000", so 1000 is returned; "*", an
	 * empty tail or any non-numeric tail gives 0.
	 */
	public long getContentRangeTotalSize() {
		String range = this.getHeader("Content-Range");

		int lastIndex = range.lastIndexOf("/");
		long totalSize = 0;
		if (-1 != lastIndex) {
			String totalSizeStr = range.substring(lastIndex + 1);
			if (StringUtils.isNumeric(totalSizeStr)) {
				totalSize = Long.valueOf(range.substring(lastIndex + 1));
			}
		}
		return totalSize;
	}

	public String getHeader(String name) {
		Header header = this.response.getFirstHeader(name);
		if (null == header) {
			return null;
		}
		return header.getValue();
	}

	/**
	 * The connection is released through the request first, then the response is closed; an
	 * IOException is only printed.
	 */
	public void close() {
		if (this.request != null) {
			this.request.releaseConnection();
		}
		try {
			// 对应实体，这里会释放连接
			if (this.response != null) {
				this.response.close();
			}
		} catch (IOException ioe) {
			if(ioe != null) {
				System.out.println("e="+ioe.getMessage());
			}
		}

	}
	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	/**
	 * The text is cached, so only the first call reads and closes; close runs even when there is
	 * no response or entity, and the result is then null.
	 */
	public String getResponseContent() throws ParseException, IOException {
		if (this.responseContent != null) {
			return this.responseContent;
		}
		if (this.response != null) {
			HttpEntity httpEntity = this.response.getEntity();
			if (httpEntity != null) {
				this.responseContent = EntityUtils.toString(httpEntity,
						Charset.forName("UTF-8"));
			}
		}
		this.close();
		if(CsConfig.getDebug()){
			System.out.println("responseBody=" + this.responseContent);
		}
		return this.responseContent;
	}

	public InputStream getResponseInputStream() throws IllegalStateException,
			IOException {
		if (this.responseInputStream != null) {
			return this.responseInputStream;
		}
		if (this.response != null) {
			HttpEntity httpEntity = this.response.getEntity();
			if (httpEntity != null) {
				// 此处注意返回问题，要么消费掉，要么关闭
				this.responseInputStream = httpEntity.getContent();
			}
		}
		return this.responseInputStream;
	}

	/**
	 * Returns null when the body is blank or fails to parse as JSON.
	 */
	public ErrorResponse getErrorResponse() throws ParseException, IOException{
		responseContent = getResponseContent();
		ErrorResponse rfm = null;
		if (StringUtils.isNotBlank(responseContent)) {
			try {
				rfm = JSON
						.parseObject(responseContent, ErrorResponse.class);
			} catch (Exception e) {
				if(e != null) {
					System.out.println("e="+e.getMessage());
				}
			}
		}
		return rfm;
	}
	
	

}
