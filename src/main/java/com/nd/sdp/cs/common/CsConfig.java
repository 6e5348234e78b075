/*
 * Serves SDK settings from static methods, backed by a Properties object loaded once when the
 * class is initialised. Every getter reads the value again on each call, so a system property set
 * later still takes effect. The exceptions are host and debug: a value set in code wins over both
 * sources. The URL getters build a default from protocol, host and version when their own setting
 * is blank. Token keys live in a concurrent map keyed by service name.
 */
package com.nd.sdp.cs.common;

import com.nd.sdp.cs.bean.TokenKey;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The SDK's settings. Values come from cs-sdk.properties on the class path, each overridable by a
 * JVM system property of the same name; host and debug can also be set in code.
 */
public class CsConfig {

    /**
     * Filled once by the static block; it stays empty when the settings file is not on the class
     * path.
     */
    private static final Properties settings = new Properties();
    /**
     * A concurrent map, so keys can be added while other threads read; a second addTokenKey for
     * the same service name replaces the first.
     */
    private static final Map<String, TokenKey> tokenKeys = new ConcurrentHashMap<String, TokenKey>();
    /**
     * volatile so a host set by one thread is seen by others; null means getHost falls back to
     * cs.host.
     */
    private static volatile String host;
    /**
     * Boxed Boolean: null means nothing was set in code, so getDebug reads cs.debug instead.
     */
    private static volatile Boolean debug;

    static {
        // A missing file is not an error, because getResourceAsStream returns null and settings
        // stays empty. Only a failed read stops class initialisation, which reaches callers as
        // ExceptionInInitializerError.
        try (InputStream in = CsConfig.class.getResourceAsStream("/cs-sdk.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cs-sdk.properties can't be read", e);
        }
    }

    /**
     * Reads a setting: the system property wins over the settings file.
     */
    static String get(String name) {
        // A missing setting gives null, which trimToEmpty turns into "", so callers never get
        // null. Example: a value " v0.1 " comes back as "v0.1".
        return StringUtils.trimToEmpty(System.getProperty(name, settings.getProperty(name)));
    }

    private static int getInt(String name) {
        // Throws NumberFormatException when the setting is missing or is not a whole number, since
        // get then returns "" or that text.
        return Integer.parseInt(get(name));
    }

    private static boolean getBoolean(String name) {
        // Only "true", in any letter case, gives true; a missing setting gives false.
        return Boolean.parseBoolean(get(name));
    }

    public static String getHost() {
        // A host set in code wins; calling setHost(null) brings back the configured cs.host.
        return host != null ? host : get("cs.host");
    }

    public static void setHost(String host) {
        CsConfig.host = host;
    }

    public static void addTokenKey(String serviceName, String accessKey, String secretKey) {
        tokenKeys.put(serviceName, new TokenKey(serviceName, accessKey, secretKey));
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect every later lookup.
     */
    public static Map<String, TokenKey> getTokenKeys() {
        return tokenKeys;
    }

    public static boolean getDebug() {
        return debug != null ? debug : getBoolean("cs.debug");
    }

    public static void setDebug(boolean debug) {
        CsConfig.debug = debug;
    }

    public static String getVersion() {
        return get("cs.version");
    }

    public static String getUrlProtocol() {
        return get("cs.urlProtocol");
    }

    public static boolean getIsGetHost() {
        return getBoolean("cs.isGetHost");
    }

    /**
     * The sessions API base; Session joins it with /sessions.
     */
    public static String getHostUrl() {
        String hostUrl = get("cs.hostUrl");
        return StringUtils.isNotBlank(hostUrl) ? hostUrl : getUrlProtocol() + "://" + getHost() + "/" + getVersion();
    }

    public static String getNdcesHost() {
        String ndcesHost = get("cs.ndcesHost");
        // Falls back to getHost, which itself prefers a host set in code over cs.host.
        return StringUtils.isNotBlank(ndcesHost) ? ndcesHost : getHost();
    }

    /**
     * The protection service's API base; the SDK joins it with /urls.
     */
    public static String getNdcesUri() {
        String ndcesUri = get("cs.ndcesUri");
        // Built like getHostUrl, but on the protection host, so it ends up on the main host when
        // no cs.ndcesHost is set.
        return StringUtils.isNotBlank(ndcesUri) ? ndcesUri : getUrlProtocol() + "://" + getNdcesHost() + "/" + getVersion();
    }

    /**
     * The sign-in service; it is joined with bearer_tokens, so it ends with '/'.
     */
    public static String getUcUri() {
        String ucUri = get("cs.ucUri");
        // The built default ends in "/uc/" as joining requires. A configured cs.ucUri is used as
        // given, so it must carry its own trailing '/'.
        return StringUtils.isNotBlank(ucUri) ? ucUri : getUrlProtocol() + "://" + getHost() + "/uc/";
    }

    public static String getUcUsername() {
        return get("cs.ucUsername");
    }

    public static String getUcPassword() {
        return get("cs.ucPassword");
    }

    public static boolean getAws() {
        return getBoolean("cs.aws");
    }

    public static int getClientLinks() {
        // This and the three int settings that follow have no default here, so an unset value
        // throws NumberFormatException on every call.
        return getInt("cs.clientLinks");
    }

    public static int getSocketTimeout() {
        return getInt("cs.socketTimeout");
    }

    public static int getConnectTimeout() {
        return getInt("cs.connectTimeout");
    }

    public static int getHttpTryTimes() {
        return getInt("cs.httpTryTimes");
    }

    public static boolean getCloseSendLog() {
        return getBoolean("cs.closeSendLog");
    }

    public static boolean getIsForceDirectDownload() {
        return getBoolean("cs.isForceDirectDownload");
    }

    public static boolean getIsForceDirectUpload() {
        return getBoolean("cs.isForceDirectUpload");
    }
}
