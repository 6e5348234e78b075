/*
 * Builds download URLs for the content service and signs them. publicDownloadURL fills a
 * caller-supplied URIBuilder with the protocol, the first public download host, a versioned
 * "/download" path and whichever optional query parameters are set. calcToken then reads the
 * builder's raw path and query back, drops parameter names listed in ConfigConstant.USELESS_QUERY,
 * sorts the rest by name, signs that string as a GET through TokenSign, and appends the time,
 * token and policy parameters to the same builder. Any parameter added after calcToken runs is not
 * part of the signed string.
 */
package com.nd.sdp.cs.utils;

import com.nd.sdp.cs.bean.Policy;
import com.nd.sdp.cs.bean.TokenSign;
import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpMethod;
import com.nd.sdp.cs.constant.ConfigConstant;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.sdk.Host;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

public class CsUrlUtils {

    /**
     * 生成 publicDownloadURL
     * 
     * @throws CSSDKException
     */
    public static URIBuilder publicDownloadURL(URIBuilder builder, String serviceName, String dentryId, String path, Integer size,
        Boolean attachment, String name, String ext, String host) throws CSSDKException {
        builder.setScheme(CsConfig.getUrlProtocol());
        List<String> hosts = Host.getDownloadPublicHosts(host, serviceName);
        // Only the first host returned is used; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        builder.setHost(hosts.get(0));
        // A version string v gives the path "/v/download".
        String uri = String.format("/%s%s", CsConfig.getVersion(), "/download");
        builder.setPath(uri);

        // setParameter replaces any earlier value with the same name rather than adding a second
        // one.
        if (StringUtils.isNotBlank(dentryId)) {
            builder.setParameter("dentryId", dentryId);
        }
        if (StringUtils.isNotBlank(path)) {
            builder.setParameter("path", path);
        }
        // A null, zero or negative size leaves the parameter out.
        if (size != null && size > 0) {
            builder.setParameter("size", size.toString());
        }
        // Only null is skipped, so false is still sent as "attachment=false".
        if (attachment != null) {
            builder.setParameter("attachment", attachment.toString());
        }
        if (StringUtils.isNotBlank(name)) {
            builder.setParameter("name", name);
        }
        if (StringUtils.isNotBlank(ext)) {
            builder.setParameter("ext", ext);
        }

        return builder;
    }

    /**
     * 计算签名并在URL上添加token、policy等参数
     *
     * @param builder
     * @param serviceName
     * @param policy
     * @return
     * @throws Exception
     */
    public static URIBuilder calcToken(URIBuilder builder, String serviceName, Policy policy) throws Exception {
        // The signed string is built from the builder's state at this moment, with the path kept
        // percent-encoded.
        URI rawURI = builder.build();
        String uri = rawURI.getRawPath();
        if (StringUtils.isNotEmpty(rawURI.getRawQuery())) {
            // Sorting is requested so the signed query does not depend on the order in which
            // parameters were added.
            uri = uri + "?" + CsUrlUtils.getQueryStringWithOutUselessQuery(rawURI.getRawQuery(), true);
        }

        TokenSign tokenSign = TokenSign.create(serviceName, policy, uri, HttpMethod.METHOD_GET).toToken();

        String date = null;
        // If encoding fails, the raw date is sent unchanged.
        try {
            date = URLEncoder.encode(tokenSign.getDate(), "UTF-8");
        } catch (Exception e) {
            date = tokenSign.getDate();
        }
        // Download policies carry expireAt in the URL; every other type gets the encoded date. A
        // null policy type throws NullPointerException here.
        if (policy.getPolicyType().equals("download")) {
            builder.addParameter("expireAt", String.valueOf(policy.getExpireAt()));
        } else {
            builder.addParameter("date", date);
        }
        builder.addParameter("token", tokenSign.getToken());
        builder.addParameter("policy", tokenSign.getPolicyBase64());
        return builder;
    }

    /**
     * 删除掉查询参数中无用的参数
     *
     * @param encodeQuery
     *            请求Query部分，包括%编码
     * @param sort
     *            是否需要排序
     * @return 删除后的Query部分，包括%编码
     */
    public static String getQueryStringWithOutUselessQuery(String encodeQuery, boolean sort) {
        if (StringUtils.isEmpty(encodeQuery)) { return encodeQuery; }

        URI uri;
        try {
            // Prefixing "?" makes the query a relative URI that URIBuilder can parse; a malformed
            // query is rethrown as an unchecked RuntimeException.
            uri = new URI("?" + encodeQuery);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        URIBuilder uriBuilder = new URIBuilder(uri);
        // URIBuilder returns these pairs with their names and values percent-decoded.
        List<NameValuePair> queryPair = uriBuilder.getQueryParams();
        Iterator<NameValuePair> iterator = queryPair.iterator();
        while (iterator.hasNext()) {
            // Every pair whose name is in the set is removed, including repeated names.
            if (ConfigConstant.USELESS_QUERY.contains(iterator.next().getName())) {
                iterator.remove();
            }
        }
        uriBuilder.clearParameters();

        if (sort) {
            // Sorting is by name only, using String.compareTo (uppercase before lowercase).
            // Collections.sort is stable, so "b=2&a=1&a=0" becomes "a=1&a=0&b=2".
            Collections.sort(queryPair, new Comparator<NameValuePair>() {
                @Override
                public int compare(NameValuePair o1, NameValuePair o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
        return buildDecodeQueryString(queryPair);
    }

    /**
     * Joins pairs as name=value separated by "&" without re-encoding, so [(a,1),(b,2)] gives
     * "a=1&b=2"; a null value is written as "null".
     */
    public static String buildDecodeQueryString(List<NameValuePair> queryPair) {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair np : queryPair) {
            sb.append(np.getName()).append("=").append(np.getValue()).append("&");
        }
        // An empty list returns "" here, because trimming the last "&" with substring(0, -1) would
        // throw.
        if (sb.length()==0){
            return sb.toString();
        }
        return sb.substring(0, sb.length() - 1);
    }
}
