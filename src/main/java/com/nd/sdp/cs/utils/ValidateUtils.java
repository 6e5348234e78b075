/*
 * Checks SDK arguments. Every method except isCover returns normally on good input and throws
 * CSSDKException otherwise, with a message naming the parameter given as tip. Token-based calls
 * are checked against the per-service accessKey/secretKey pairs in CsConfig.getTokenKeys(), while
 * session-based calls only need a non-blank session. Upload checks accept either an existing
 * target (dentryId or filePath) or a location (parentId or path) plus a name, and the UploadEntity
 * variant splits a full path into parent path and name in place. The isBlank overloads differ in
 * what they refuse: a blank string, a null object, a null or missing file, a null or empty list, a
 * null map or a null array.
 */
package com.nd.sdp.cs.utils;

import com.nd.sdp.cs.bean.Policy;
import com.nd.sdp.cs.bean.TokenInfo;
import com.nd.sdp.cs.bean.TokenKey;
import com.nd.sdp.cs.bean.UploadEntity;
import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.sdk.Dentry;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * SDK参数校验工具
 *
 */
public class ValidateUtils {
    /**
     * The session is required whenever no policy is given.
     */
    public static void sessionOrToken(String serviceName, String session, Policy policy) throws CSSDKException {
        sessionOrToken(serviceName, session, policy, true);
    }

    /**
     * A non-null policy takes priority: the session is ignored and only the service keys are
     * checked. With isNeed false and no policy, nothing is checked.
     */
    public static void sessionOrToken(String serviceName, String session, Policy policy, boolean isNeed) throws CSSDKException {
        if (policy != null) {
            checkTokenKey(serviceName);
        } else {
            if (isNeed && StringUtils.isBlank(session)) {
                throw new CSSDKException("缺少参数:session");
            }
        }
    }

    public static void checkTokenKey(String serviceName) throws CSSDKException {
        Map<String, TokenKey> keys = CsConfig.getTokenKeys();
        // Fails when the map is absent or has no entry for this service name.
        if (keys == null || keys.get(serviceName) == null) {
            throw new CSSDKException("缺少参数:服务“" + serviceName + "”未设置accessKey,secretKey");
        }
        TokenKey key = keys.get(serviceName);
        if (StringUtils.isBlank(key.getAccessKey())) {
            throw new CSSDKException("缺少参数:服务“" + serviceName + "”未设置accessKey");
        }
        if (StringUtils.isBlank(key.getSecretKey())) {
            throw new CSSDKException("缺少参数:服务“" + serviceName + "”未设置secretKey");
        }
    }

    public static void isBlank(String serviceName, Policy policy) throws CSSDKException {
        isBlank(serviceName, policy, null);
    }

    /**
     * A blank policyType skips the type check. Otherwise the policy passes if haveIGetToken() is
     * true or its type equals policyType. For example, policyType "upload" with a "download"
     * policy throws "...请使用uploadPolicy".
     */
    public static void isBlank(String serviceName, Policy policy, String policyType) throws CSSDKException {
        if (policy == null) {
            throw new CSSDKException("缺少参数policy");
        } else {
            if (CsConfig.getTokenKeys() == null) {
                throw new CSSDKException("缺少参数:服务“" + serviceName + "”未设置accessKey,secretKey");
            }
            Map<String, TokenKey> keys = CsConfig.getTokenKeys();
            if (keys == null || keys.get(serviceName) == null) {
                throw new CSSDKException("缺少参数:服务“" + serviceName + "”未设置accessKey,secretKey");
            }
            TokenKey key = keys.get(serviceName);
            if (StringUtils.isBlank(key.getAccessKey())) {
                throw new CSSDKException("缺少参数:服务“" + serviceName + "”未设置accessKey");
            }
            if (StringUtils.isBlank(key.getSecretKey())) {
                throw new CSSDKException("缺少参数:服务“" + serviceName + "”未设置secretKey");
            }
            if (StringUtils.isBlank(policyType)) {
                return;
            }
            // When haveIGetToken() is false and the policy type is null, equals throws
            // NullPointerException.
            if (policy.haveIGetToken() || policy.getPolicyType().equals(policyType)) {
                return;
            }
            throw new CSSDKException("policy类型不正确,请使用" + policyType + "Policy");
        }
    }
    
    /**
     * StringUtils.isBlank treats null, "" and whitespace-only strings as missing. A blank tip
     * gives the generic message.
     */
    public static void isBlank(String value, String tip) throws CSSDKException {
        if (StringUtils.isBlank(value)) {
            if (StringUtils.isBlank(tip)) {
                throw new CSSDKException("缺少参数");
            } else {
                throw new CSSDKException("缺少参数:" + tip);
            }
        }
    }

    /**
     * 校验对象不为null
     * @param value
     * @param tip
     * @throws CSSDKException
     */
    public static void isBlank(Object value, String tip) throws CSSDKException {
        // The overload is chosen by the argument's compile-time type, so a String passed as an
        // Object only gets this null check.
        if (value == null) {
            if (StringUtils.isBlank(tip)) {
                throw new CSSDKException("缺少参数");
            } else {
                throw new CSSDKException("缺少参数:" + tip);
            }
        }
    }

    /**
     * 校验文件不为null且存在
     * @param value
     * @param tip
     * @throws CSSDKException
     */
    public static void isBlank(File value,String tip) throws CSSDKException {
        // exists() accepts a directory as well as a regular file.
        if (value == null) {
            if (StringUtils.isBlank(tip)) {
                throw new CSSDKException("缺少参数");
            } else {
                throw new CSSDKException("缺少参数:" + tip);
            }
        } else if (!value.exists()){
            if (StringUtils.isBlank(tip)) {
                throw new CSSDKException("文件不存在");
            } else {
                throw new CSSDKException("文件不存在:" + tip);
            }
        }
    }
    
    /**
     * 校验输入流不为null
     * @param value
     * @param tip
     * @throws CSSDKException
     */
    public static void isBlank(InputStream value,String tip) throws CSSDKException {
        if (value == null) {
            if (StringUtils.isBlank(tip)) {
                throw new CSSDKException("缺少参数");
            } else {
                throw new CSSDKException("缺少参数:" + tip);
            }
        }
    }
    
    /**
     * An empty list is refused here, unlike the Map overload below.
     */
    public static void isBlank(List<?> value,String tip) throws CSSDKException {
        if (value == null || value.size() == 0) {
            if (StringUtils.isBlank(tip)) {
                throw new CSSDKException("缺少参数");
            } else {
                throw new CSSDKException("缺少参数:" + tip);
            }
        }
    }
    
    /**
     * Only null is refused; an empty map passes.
     */
    public static void isBlank(Map<String, String> value,String tip) throws CSSDKException {
        if (value == null) {
            if (StringUtils.isBlank(tip)) {
                throw new CSSDKException("缺少参数");
            } else {
                throw new CSSDKException("缺少参数:" + tip);
            }
        }
    }
    
    public static void isBlank(byte[] value,String tip) throws CSSDKException {
        if (value == null) {
            if (StringUtils.isBlank(tip)) {
                throw new CSSDKException("缺少参数");
            } else {
                throw new CSSDKException("缺少参数:" + tip);
            }
        }
    }
    
    /**
     * Zero passes; only null and values below zero are refused.
     */
    public static void isNegative(Long value, String tip) throws CSSDKException {
        if (value == null) {
            if (StringUtils.isBlank(tip)) {
                throw new CSSDKException("缺少参数");
            } else {
                throw new CSSDKException("缺少参数:" + tip);
            }
        }
        if (value < 0) {
            if (StringUtils.isBlank(tip)) {
                throw new CSSDKException("不能为负数");
            } else {
                throw new CSSDKException("不能为负数:" + tip);
            }
        }
    }
    
    /**
     * Accepts "/" or segments that each start with "/". "/a/b" passes, while "a/b", "/a//b", "/a/"
     * and "/a:b" fail. Segment text may not contain \ : * ? " < > or |.
     */
    public static void alphaPath(String path) throws CSSDKException {
        if (StringUtils.isBlank(path)) {
            throw new CSSDKException("path不为空");
        }
        if (path.indexOf("//") >= 0) {
            throw new CSSDKException("path不合法");
        }
        // A trailing slash is refused except for the root path "/".
        if (path.lastIndexOf("/") == path.length() - 1 && path.length() != 1) {
            throw new CSSDKException("path不合法");
        }
        String regexPath = "/|(/[^\\\\:*?\"<>|]+)+";
        Pattern pattern = Pattern.compile(regexPath, Pattern.CASE_INSENSITIVE);
        if (!pattern.matcher(path).matches()) {
            throw new CSSDKException("path不合法");
        }
    }
    
    /**
     * The location checks run only when neither dentryId nor filePath is set. In that case
     * parentId or path is needed, and so is a name.
     */
    public static void checkUploadPath(Dentry dentry, String filePath) throws CSSDKException{
        if (!ValidateUtils.isCover(dentry.getDentryId(), filePath)) {
            ValidateUtils.chooseOne(dentry.getParentId(), dentry.getPath(), "parentId", "path");
            ValidateUtils.isBlank(dentry.getName(), "name");
        }
    }
    
    public static void checkUploadPath(UploadEntity dentry) throws CSSDKException{
        // Rewrites the entity: a path of "/a/b.txt" becomes name "b.txt" and path "/a", and any
        // name already set is overwritten. "/b.txt" leaves an empty path. A path with no "/" is
        // refused.
        if (!ValidateUtils.isCover(dentry.getDentryId(), dentry.getFilePath())) {
            ValidateUtils.chooseOne(dentry.getParentId(), dentry.getPath(), "parentId", "path");
            if (StringUtils.isNotBlank(dentry.getPath())) {
                // 将完整路径拆分为父路径和文件名
                StringBuilder path = new StringBuilder(dentry.getPath());
                if (path.lastIndexOf("/") < 0) {
                    throw new CSSDKException("path不合法");
                }
                // The name is the text after the last "/". A trailing slash, as in "/a/", gives an
                // empty name, which is not checked here.
                dentry.setName(path.substring(path.lastIndexOf("/")+1, path.length()));
                dentry.setPath(path.delete(path.lastIndexOf("/"), path.length()).toString());
            } else {
                // With only parentId given, the name has to be supplied directly.
                ValidateUtils.isBlank(dentry.getName(), "name");
            }
        }
    }
    
    /**
     * Returns true when either value is non-blank, which makes both checkUploadPath methods skip
     * their location checks.
     */
    public static boolean isCover(String dentryId, String filePath) {
        if (StringUtils.isBlank(dentryId) && StringUtils.isBlank(filePath)) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Passes if at least one value is non-blank. Otherwise the message names both, e.g.
     * "缺少参数：parentId 和 path 二选一 ".
     */
    public static void chooseOne(String value1, String value2, String tip1, String tip2) throws CSSDKException {
        if (StringUtils.isBlank(value1) && StringUtils.isBlank(value2)) {
            throw new CSSDKException("缺少参数：" + tip1 + " 和 " + tip2 + " 二选一 ");
        } else {
            return;
        }
    }
    
    /**
     * An empty map counts as missing, the same as null.
     */
    public static void chooseOne(Map<String, String> value1, Map<String, String> value2, String tip1, String tip2) throws CSSDKException {
        if ((value1 == null || value1.size() == 0) && (value2 == null || value2.size() == 0)) {
            throw new CSSDKException("缺少参数：" + tip1 + " 和 " + tip2 + " 二选一 ");
        } else {
            return;
        }
    }
    
    /**
     * An empty list counts as missing, the same as null.
     */
    public static void chooseOne(List<String> value1, List<String> value2, String tip1, String tip2) throws CSSDKException {
        if ((value1 == null || value1.size() == 0) && (value2 == null || value2.size() == 0)) {
            throw new CSSDKException("缺少参数：" + tip1 + " 和 " + tip2 + " 二选一 ");
        } else {
            return;
        }
    }
    
    /**
     * token and policy are both required, but either dateTime or expireAt is enough; only both
     * blank is refused.
     */
    public static void checkTokenInfo(TokenInfo tokenInfo) throws CSSDKException {
        if (tokenInfo == null) {
            throw new CSSDKException("缺少参数：tokenInfo");
        }
        if (StringUtils.isBlank(tokenInfo.getToken())) {
            throw new CSSDKException("缺少参数：tokenInfo缺少token");
        }
        if (StringUtils.isBlank(tokenInfo.getPolicy())) {
            throw new CSSDKException("缺少参数：tokenInfo缺少policy");
        }
        if (StringUtils.isBlank(tokenInfo.getDateTime()) && StringUtils.isBlank(tokenInfo.getExpireAt())) {
            throw new CSSDKException("缺少参数：dateTime或expireAt");
        }
    }
    
    
}
