/*
 * Resolves the server addresses for a service and caches them per host and service name. getHost
 * normalises the given host string and looks up a cached HostBean. When none exists, it either
 * fetches the host list from the remote /hosts endpoint or builds one from configuration; cached
 * entries are fetched again once their expiry time has passed. The list getters pick the plain or
 * SSL host set by the configured protocol. The URL getters prefix the first host of a list with
 * that protocol and append the configured version.
 */
package com.nd.sdp.cs.sdk;

import com.alibaba.fastjson.JSONObject;
import com.nd.sdp.cs.bean.host.HostBean;
import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.common.HttpClient;
import com.nd.sdp.cs.common.cssdkhttpclient.CsHttpClient;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpMethod;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpRequest;
import com.nd.sdp.cs.common.cssdkhttpclient.HttpResponse;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.utils.ValidateUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 存处服务节点相关
 */
public class Host {

    /**
     * Shared by all callers across threads; keys are the normalised host string joined to the
     * service name with an underscore, e.g. "h_svc". Entries are replaced but never removed.
     */
    private static Map<String, HostBean> hostsMap = new ConcurrentHashMap<>();

    private Host() {
    }

    public static HostBean getHost(String hostStr, String serviceName) throws CSSDKException {
        try {
            ValidateUtils.isBlank(serviceName, "serviceName");
            if (StringUtils.isBlank(hostStr)) {
                hostStr = CsConfig.getHost();
            } else {
                if (hostStr.toLowerCase().startsWith("http")) {
                    hostStr = StringUtils.substringBeforeLast(hostStr.substring(hostStr.indexOf("://") + 3), "/");
                }
            }
            String hostKey = hostStr + "_" + serviceName;
            HostBean hostBean = hostsMap.get(hostKey);
            if (hostBean == null) {
                // With remote lookup enabled, the fetched bean is cached and returned right away.
                // Otherwise a bean is built from the configured host and ndces host with a
                // one-hour expiry and is not stored, so each such call builds it afresh.
                if (CsConfig.getIsGetHost()) {
                    hostBean = questHost(hostStr, serviceName);
                    hostsMap.put(hostKey, hostBean);
                    return hostBean;
                } else {
                    hostBean = new HostBean(CsConfig.getHost(), CsConfig.getNdcesHost());
                    hostBean.setExpiresAt(System.currentTimeMillis() + 60 * 60 * 1000); // 默认过期时间设置为一小时
                }
            }

            // Only beans taken from the cache can be stale here, since the locally built one
            // expires an hour from now; a stale entry is fetched again and overwrites the old map
            // entry.
            if (hostBean.getExpiresAt() < System.currentTimeMillis()) {
                hostBean = questHost(hostStr, serviceName);
                hostsMap.put(hostKey, hostBean);
            }
            return hostBean;
        } catch (Exception e) {
            throw new CSSDKException(e);
        }
    }

    /**
     * 获取api地址(文件相关的列表/元数据/创建文件/aidtool)
     *
     * @param hostStr     hostStr
     * @param serviceName 服务名称,必传
     * @return api地址
     * @throws CSSDKException exception
     */
    public static String getApiUrl(String hostStr, String serviceName) throws CSSDKException {
        List<String> hosts = getApiHosts(hostStr, serviceName);
        String httpHead = CsConfig.getUrlProtocol() + "://";
        return httpHead + hosts.get(0) + "/" + CsConfig.getVersion();
    }

    /**
     * 获取下载地址
     * @param hostStr     hostStr
     * @param serviceName 服务名称,必传
     * @return 下载地址
     * @throws Exception exception
     */
    public static String getDownloadPublicUrl(String hostStr, String serviceName) throws Exception {
        List<String> hosts = getDownloadPublicHosts(hostStr, serviceName);
        String httpHead = CsConfig.getUrlProtocol() + "://";
        return httpHead + hosts.get(0) + "/" + CsConfig.getVersion();
    }

    /**
     * 获取下载地址
     * @param hostStr   hostStr
     * @param serviceName 服务名称,必传
     * @return 下载地址
     * @throws Exception exception
     */
    public static String getDownloadPrivateUrl(String hostStr, String serviceName) throws Exception {
        List<String> hosts = getDownloadPrivateHosts(hostStr, serviceName);
        String httpHead = CsConfig.getUrlProtocol() + "://";
        return httpHead + hosts.get(0) + "/" + CsConfig.getVersion();
    }

    /**
     * 获取DRM保护服务下载地址
     * @param hostStr hostStr
     * @param serviceName 服务名称
     * @return DRM保护服务下载地址
     * @throws Exception Exception
     */
    public static String getProtectionDownloadUrl(String hostStr, String serviceName) throws Exception {
        List<String> hosts = getProtectionDownloadHost(hostStr, serviceName);
        String httpHead = CsConfig.getUrlProtocol() + "://";
        return httpHead + hosts.get(0) + "/" + CsConfig.getVersion();
    }

    /**
     * 获取DRM保护服务API地址
     * @param hostStr hostStr
     * @param serviceName 服务名称
     * @return API地址
     * @throws Exception Exception
     */
    public static String getProtectionApiUrl(String hostStr, String serviceName) throws Exception {
        List<String> hosts = getProtectionApiHost(hostStr, serviceName);
        String httpHead = CsConfig.getUrlProtocol() + "://";
        return httpHead + hosts.get(0) + "/" + CsConfig.getVersion();
    }

    /**
     * 获取上传地址
     * @param hostStr hostStr
     * @param serviceName 服务名称
     * @return 上传地址
     * @throws Exception exception
     */
    public static String getUploadUrl(String hostStr, String serviceName) throws Exception {
        List<String> hosts = getUploadHosts(hostStr, serviceName);
        String httpHead = CsConfig.getUrlProtocol() + "://";
        return httpHead + hosts.get(0) + "/" + CsConfig.getVersion();
    }

    /**
     * 获取服务列表
     * @param hostStr hostStr
     * @param serviceName 服务名称
     * @return 服务列表
     * @throws CSSDKException exception
     */
    public static List<String> getApiHosts(String hostStr, String serviceName) throws CSSDKException {
        HostBean host = getHost(hostStr, serviceName);
        // Only the exact protocol value "http" selects the plain host set; any other value,
        // including "HTTP", selects the SSL set. The other list getters below follow the same
        // rule.
        if (CsConfig.getUrlProtocol().equals("http")) {
            return host.getHosts().getApi();
        } else {
            return host.getSslHosts().getApi();
        }
    }

    /**
     * 获取DRM保护服务下载地址服务器列表
     * @param hostStr hostStr
     * @param serviceName 服务名称,必传
     * @return DRM保护服务下载地址服务器列表
     * @throws Exception exception
     */
    public static List<String> getProtectionDownloadHost(String hostStr, String serviceName) throws Exception {
        HostBean host = getHost(hostStr, serviceName);
        if (CsConfig.getUrlProtocol().equals("http")) {
            return host.getHosts().getProtectionDownload();
        } else {
            return host.getSslHosts().getProtectionDownload();
        }
    }

    /**
     * 获取DRM保护服务API服务列表
     * @param hostStr hostStr
     * @param serviceName 服务名称，必传
     * @return DRM保护服务API服务列表
     * @throws Exception exception
     */
    public static List<String> getProtectionApiHost(String hostStr, String serviceName) throws Exception {
        HostBean host = getHost(hostStr, serviceName);
        if (CsConfig.getUrlProtocol().equals("http")) {
            return host.getHosts().getProtectionAPI();
        } else {
            return host.getSslHosts().getProtectionAPI();
        }
    }

    /**
     * 获取下载地址列表
     * @param hostStr hostStr
     * @param serviceName 服务名称，必传
     * @return 下载地址列表
     * @throws CSSDKException exception
     */
    public static List<String> getDownloadPublicHosts(String hostStr, String serviceName) throws CSSDKException {
        // Public and private download hosts sit one level deeper, under the download group of the
        // chosen host set.
        HostBean host = getHost(hostStr, serviceName);
        if (CsConfig.getUrlProtocol().equals("http")) {
            return host.getHosts().getDownload().getPublicHost();
        } else {
            return host.getSslHosts().getDownload().getPublicHost();
        }
    }

    /**
     * 获取下载地址列表
     * @param hostStr 服务IP
     * @param serviceName 服务名称，必传
     * @return 下载地址列表
     * @throws CSSDKException exception
     */
    public static List<String> getDownloadPrivateHosts(String hostStr, String serviceName) throws CSSDKException {
        HostBean host = getHost(hostStr, serviceName);
        if (CsConfig.getUrlProtocol().equals("http")) {
            return host.getHosts().getDownload().getPrivateHost();
        } else {
            return host.getSslHosts().getDownload().getPrivateHost();
        }
    }

    /**
     * 获取上传地址列表
     * @param hostStr 服务地址
     * @param serviceName 服务名称，必传
     * @return 返回列表
     * @throws CSSDKException exception
     */
    public static List<String> getUploadHosts(String hostStr, String serviceName) throws CSSDKException {
        HostBean host = getHost(hostStr, serviceName);
        if (CsConfig.getUrlProtocol().equals("http")) {
            return host.getHosts().getUpload();
        } else {
            return host.getSslHosts().getUpload();
        }
    }

    /**
     * 获取上传地址
     * @param hostStr 服务地址
     * @param serviceName 服务名称
     * @return 上传地址
     * @throws CSSDKException exception
     */
    public static String getUploadHost(String hostStr, String serviceName) throws CSSDKException {
        // Returns the bare first upload host, without the protocol prefix or version path that
        // getUploadUrl adds.
        return getUploadHosts(hostStr, serviceName).get(0);
    }


    /**
     * Sends a GET to the /hosts URI on the given host and hands the response body to
     * parseHostResponse. When serviceName is not blank, it is added as a query parameter and set
     * on the request.
     */
    private static HostBean questHost(String hostStr, String serviceName) throws Exception {
        HttpRequest r = new HttpRequest();
        r.setHost(hostStr);

        String uri = HttpClient.getUriPre("/hosts");
        if (StringUtils.isNotBlank(serviceName)) {
            uri = uri + "?serviceName=" + serviceName;
            r.setUri(uri);
            r.setServiceName(serviceName);
        } else {
            r.setUri(uri);
        }
        r.setMethod(HttpMethod.METHOD_GET);
        r.setSendLog(false);
        HttpResponse response = CsHttpClient.getHttpClient().execute(r, 200);
        return parseHostResponse(response.getResponseContent());
    }

    /**
     * Reads the data object of the JSON body into a HostBean. An expires value of 0 falls back to
     * 3600 seconds, and the absolute expiry is now plus expires in milliseconds, so expires 600
     * gives now + 600000. A body without data makes data.toJSONString throw, and getHost wraps
     * that failure.
     */
    private static HostBean parseHostResponse(String result) {
        JSONObject jsonObj = JSONObject.parseObject(result);
        JSONObject data = jsonObj.getJSONObject("data");
        HostBean host = JSONObject.parseObject(data.toJSONString(), HostBean.class);
        if (host.getExpires() == 0L) {
            host.setExpires(3600L);
        }
        host.setExpiresAt(System.currentTimeMillis() + host.getExpires() * 1000L);
        return host;
    }

}
