package com.nd.sdp.cs.utils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.Charsets;

/**
 * Base64工具类
 *
 */
public class Base64Utils {

    /**
     * 将二进制数据使用base64编码，在编码的结果中去除了换行、回车等不可见字符
     * @param data [byte] 要编码的字节流
     * @return [String] - 编码后的字符串
     */
    public static String encode(byte[] data) {
        // Standard Base64 alphabet with '=' padding; decode() reverses it.
        return Base64.encodeBase64String(data);
    }

    /**
     * 将字符串按UTF-8使用base64编码，在编码的结果中去除了换行、回车等不可见字符
     * @param data [String] 要编码的字符串
     * @return [String] - 编码后的字符串
     */
    public static String encode(String data) {
        // The string is turned into bytes as UTF-8 regardless of the platform default, so
        // decodeToString gets the original text back. A null string throws NullPointerException.
        return Base64.encodeBase64String(data.getBytes(Charsets.UTF_8));
    }

    /**
     * 将二进制数据使用base64编码，在编码的结果中去除了换行、回车等不可见字符
     * 并且使用适合在URL里传输的字母“-”和字母“_”字符替换“+”和“/”字符
     * @param data [byte] 要编码的字节流
     * @return [String] - 编码后的字符串
     */
    public static String encodeUrlSafe(byte[] data) {
        // URL-safe output also leaves out the '=' padding. decode() accepts this form as well as
        // the standard one.
        return Base64.encodeBase64URLSafeString(data);
    }

    /**
     * 将字符串按UTF-8使用base64编码，在编码的结果中去除了换行、回车等不可见字符
     * 并且使用适合在URL里传输的字母“-”和字母“_”字符替换“+”和“/”字符
     * @param data [String] 要编码的字符串
     * @return [String] - 编码后的字符串
     */
    public static String encodeUrlSafe(String data) {
        return Base64.encodeBase64URLSafeString(data.getBytes(Charsets.UTF_8));
    }

    /**
     * 将base64编码过的字符串，使用base64解码
     * @param str [String] 上面encode方法编码过的字符串
     * @return [byte] byte  流
     */
    public static byte[] decode(String str) {
        return Base64.decodeBase64(str);
    }

    /**
     * 将base64编码过的字符串，使用base64解码
     * @param str [String] 上面encode方法编码过的字符串
     * @return [String] 编码前的原始字符串
     */
    public static String decodeToString(String str) {
        byte[] decode = Base64.decodeBase64(str);
        // Bytes are read back as UTF-8, matching encode(String) and encodeUrlSafe(String).
        return new String(decode, Charsets.UTF_8);
    }

}
