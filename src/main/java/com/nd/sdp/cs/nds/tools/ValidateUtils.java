/*
 * Argument guards that throw IllegalArgumentException on missing or invalid input and return
 * normally on success. Each overload applies its own test, chosen by the argument's static type.
 * The message is fixed text, with ":" and the tip appended when the tip is not blank.
 */
package com.nd.sdp.cs.nds.tools;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ValidateUtils {

    /**
     * Blank means null, empty or whitespace-only, so " " fails.
     */
    public static void isBlank(String value, String tip){
        if (StringUtils.isBlank(value)){
            if (StringUtils.isBlank(tip)) {
                throw new IllegalArgumentException("缺少参数");
            } else{
                throw new IllegalArgumentException("缺少参数:" + tip);
            }
        }
    }

    /**
     * Only null fails; Java picks this overload when no more specific type matches, such as for a
     * Map<String,Object>.
     */
    public static void isBlank(Object value, String tip){
        if (value == null){
            if (StringUtils.isBlank(tip)) {
                throw new IllegalArgumentException("缺少参数");
            } else {
                throw new IllegalArgumentException("缺少参数:" + tip);
            }
        }
    }

    /**
     * A null file and a path that does not exist throw with different messages; a directory that
     * exists passes.
     */
    public static void isBlank(File value, String tip) {
        if (value == null) {
            if (StringUtils.isBlank(tip)) {
                throw new IllegalArgumentException("缺少参数");
            } else {
                throw new IllegalArgumentException("缺少参数:" + tip);
            }
        }

        if(!value.exists()) {
            if (StringUtils.isBlank(tip)){
                throw new IllegalArgumentException("文件不存在");
            } else{
                throw new IllegalArgumentException("文件不存在:" + tip);
            }
        }
    }

    public static void isBlank(InputStream value, String tip) {
        if (value == null){
            if (StringUtils.isBlank(tip)) {
                throw new IllegalArgumentException("缺少参数");
            } else {
                throw new IllegalArgumentException("缺少参数:" + tip);
            }
        }
    }

    /**
     * An empty list fails as well as null.
     */
    public static void isBlank(List<?> value, String tip) {
        if (value == null || value.size() == 0){
            if (StringUtils.isBlank(tip)) {
                throw new IllegalArgumentException("缺少参数");
            } else {
                throw new IllegalArgumentException("缺少参数:" + tip);
            }
        }
    }

    /**
     * Only null fails; an empty map passes.
     */
    public static void isBlank(Map<String, String> value, String tip) {
        if (value == null){
            if (StringUtils.isBlank(tip)) {
                throw new IllegalArgumentException("缺少参数");
            } else {
                throw new IllegalArgumentException("缺少参数:" + tip);
            }
        }
    }

    /**
     * Null throws the missing-parameter message; zero passes, and only values below zero throw.
     */
    public static void isNegative(Long value, String tip) {
        if (value == null){
            if (StringUtils.isBlank(tip)) {
                throw new IllegalArgumentException("缺少参数");
            } else {
                throw new IllegalArgumentException("缺少参数:" + tip);
            }
        }
        if (value < 0) {
            if (StringUtils.isBlank(tip)) {
                throw new IllegalArgumentException("不能为负数");
            } else {
                throw new IllegalArgumentException("不能为负数:" + tip);
            }
        }
    }
}
