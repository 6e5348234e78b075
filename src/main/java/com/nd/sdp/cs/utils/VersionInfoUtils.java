/*
 * Reads the SDK version once from a classpath properties resource, caches it in a volatile static
 * field, and builds a User-Agent from it. The User-Agent joins that version with the OS name
 * (spaces turned into underscores), the OS version and the Java version, so its first call also
 * triggers the resource load.
 */
package com.nd.sdp.cs.utils;

import com.nd.sdp.cs.common.CsConfig;

import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's version, written into cs-sdk.properties by the build, and the User-Agent built from it.
 */
public class VersionInfoUtils {

    private static volatile String version;

    public static String getVersion() {
        // The check is not synchronized, so concurrent first calls may each load the resource
        // before one of them stores the result.
        if (version == null) {
            Properties p = new Properties();
            try (InputStream in = CsConfig.class.getResourceAsStream("/cs-sdk.properties")) {
                p.load(in);
            } catch (Exception e) {
                // A missing resource gives a null stream, which load rejects, so that case also
                // ends here.
                throw new IllegalStateException("cs-sdk.properties can't be read", e);
            }
            // If sdk.version is absent, version stays null and the next call reads the resource
            // again.
            version = p.getProperty("sdk.version");
        }
        return version;
    }

    public static String getDefaultUserAgent() {
        return "cs-java-sdk/" + getVersion() + " " + System.getProperty("os.name").replace(' ', '_') + "/"
                + System.getProperty("os.version") + " Java/" + System.getProperty("java.version");
    }
}
