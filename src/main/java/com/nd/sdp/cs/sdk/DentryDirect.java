/*
 * Builds a signed access token for one file object. getToken validates its inputs, fills gaps in
 * the caller's policy from the token entity and resolves the token type. It then signs the type's
 * URI with the service's configured key pair. Download types sign the policy's expiry and other
 * types sign the current GMT time. The result carries the token, the URL-safe Base64 policy and
 * the string that was signed.
 */
package com.nd.sdp.cs.sdk;

import com.nd.sdp.cs.bean.Policy;
import com.nd.sdp.cs.bean.TokenEntity;
import com.nd.sdp.cs.bean.TokenKey;
import com.nd.sdp.cs.bean.TokenParam;
import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.constant.TokenType;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.utils.Base64Utils;
import com.nd.sdp.cs.utils.DateUtils;
import com.nd.sdp.cs.utils.SignatureUtils;
import com.nd.sdp.cs.utils.ValidateUtils;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件对象相关操作
 */
public class DentryDirect {

    /**
     * 获取token
     * @param serviceName 服务名称
     * @param tokenEntity 结构体
     * @param policy 安全策略
     * @return token参数
     * @throws Exception 异常
     */
    public static TokenParam getToken(String serviceName, TokenEntity tokenEntity, Policy policy) throws Exception {
        ValidateUtils.isBlank(serviceName, "serviceName");
        ValidateUtils.isBlank(tokenEntity, "tokenEntity");
        ValidateUtils.isBlank(tokenEntity.getTokenType(), "tokenType");
        ValidateUtils.chooseOne(tokenEntity.getPath(), tokenEntity.getDentryId(), "path", "dentryId");
        ValidateUtils.isBlank(policy, "policy");
        ValidateUtils.checkTokenKey(serviceName);
        // The caller's Policy object is changed in place: a blank path or dentryId is filled from
        // the entity, so the signed policy names the same object as the URI.
        if (StringUtils.isBlank(policy.getPath()) && StringUtils.isNotBlank(tokenEntity.getPath())) {
            policy.setPath(tokenEntity.getPath());
        }
        if (StringUtils.isBlank(policy.getDentryId()) && StringUtils.isNotBlank(tokenEntity.getDentryId())) {
            policy.setDentryId(tokenEntity.getDentryId());
        }
        TokenType tokenType = TokenType.getTokenType(tokenEntity.getTokenType());
        if (tokenType == null) {
            throw new CSSDKException("tokenType类型不支持,tokenType=" + tokenEntity.getTokenType());
        }

        TokenParam tokenParam = new TokenParam();
        // The key pair is looked up by service name after checkTokenKey has already run on that
        // same name.
        Map<String, TokenKey> keys = CsConfig.getTokenKeys();
        TokenKey key = keys.get(serviceName);
        String accessKey = key.getAccessKey();
        String secretKey = key.getSecretKey();

        String dateOrExpireAt = null;

        // Only one of expireAt or dateTime is set on the result, and it matches the value passed
        // to the signer.
        if (tokenType.isDownloadType()) {
            ValidateUtils.isBlank(policy.getExpireAt(), "expireAt");
            dateOrExpireAt = String.valueOf(policy.getExpireAt());
            tokenParam.setExpireAt(String.valueOf(policy.getExpireAt()));
        } else {
            dateOrExpireAt = DateUtils.timestampToGTM(new Date().getTime());
            tokenParam.setDateTime(dateOrExpireAt);
        }

        // Only the first matching placeholder kind is filled: a URI holding {path} gets the path,
        // and {dentryId} is replaced only when no {path} is present.
        String uri = tokenType.getUri();
        if (uri.contains("{path}")) {
            ValidateUtils.isBlank(tokenEntity.getPath(), "path");
            uri = uri.replace("{path}", tokenEntity.getPath());
        } else if (uri.contains("{dentryId}")) {
            ValidateUtils.isBlank(tokenEntity.getDentryId(), "dentryId");
            uri = uri.replace("{dentryId}", tokenEntity.getDentryId());
        }

        String queryString = tokenEntity.getParams();
        // Extra query parameters join with & when the URI already has a query, so "/x?size=80"
        // plus "attachment=true" gives "/x?size=80&attachment=true"; otherwise they join with ?.
        if (StringUtils.isNotBlank(queryString)) {
            if (uri.contains("?")) {
                uri += "&" + queryString;
            } else {
                uri += "?" + queryString;
            }
        }

        // The same policy string is signed here and Base64-encoded below, so the returned policy
        // matches what the token covers.
        SignatureUtils.SignRet signRet = SignatureUtils.sign(serviceName, accessKey, secretKey, dateOrExpireAt, uri,
                tokenType.getMethod(), policy.toPolicyString());
        tokenParam.setToken(signRet.getToken());
        tokenParam.setPolicy(Base64Utils.encodeUrlSafe(policy.toPolicyString()));
        tokenParam.setStringToSign(signRet.getStringToSign());
        return tokenParam;
    }

}
