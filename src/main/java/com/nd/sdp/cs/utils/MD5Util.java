/*
 * Computes MD5 hex digests through commons-codec DigestUtils, from a file's stream, a byte array,
 * or a string's UTF-8 bytes.
 */
package com.nd.sdp.cs.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * MD5 digests as lower-case hex.
 */
public class MD5Util {

    /**
     * Returns null when the file can't be read.
     */
    public static String md5(File file) {
        // Try-with-resources closes the stream even when hashing fails, and any open or read error
        // comes back as null rather than as an exception.
        try (InputStream in = FileUtils.openInputStream(file)) {
            return DigestUtils.md5Hex(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static String md5(byte[] bytes) {
        return DigestUtils.md5Hex(bytes);
    }

    public static String md5(String str) {
        return DigestUtils.md5Hex(str.getBytes(StandardCharsets.UTF_8));
    }
}
