/*
 * Describes what a token may do (upload, download or manage), for which uid and role, on which
 * path or dentry id, with optional scope and expiry. toPolicyString renders it as the JSON policy
 * string that TokenSign signs. Static factories build a policy for each case. A policy may instead
 * wrap an IGetToken; getTokenInfo then fetches the token from it and copies the decoded policy
 * fields back into this object. Fields are checked only when toPolicyString runs, so a missing
 * type, target, uid or role fails at signing, not at construction.
 */
package com.nd.sdp.cs.bean;

import com.alibaba.fastjson.JSONObject;
import com.nd.sdp.cs.constant.TokenType;
import com.nd.sdp.cs.exception.CSSDKException;
import com.nd.sdp.cs.inter.IGetToken;
import com.nd.sdp.cs.utils.Base64Utils;
import com.nd.sdp.cs.utils.ValidateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * newToken 接口的Policy：Object信息
 *
 */
public class Policy{
    private String policyType;
    private Long uid;
    private String role;
    private String path;
    private String dentryId;
    private Integer scope;//权限0.私有 1.公有
    private Long expireAt;//token失效时间点

    /**
     * When set, getTokenInfo asks this provider for tokens, and haveIGetToken reports true.
     */
    private IGetToken iGetToken;

    /**
     * Carries scope but no path or dentry id; one of them must be set before toPolicyString, or it
     * throws.
     */
    public static Policy getUploadPolicy(long uid,String role,int scope)throws Exception{
        ValidateUtils.isBlank(role, "role");
        Policy p = new Policy();
        p.setPolicyType(POLICY_TYPE.UPLOAD);
        p.setUid(uid);
        p.setRole(role);
        p.setScope(scope);
        return p;
    }
    /**
     * Expiry is now plus 1000*3600*24 = 86,400,000 ms, one day; the product fits in an int.
     */
    public static Policy getDownloadPolicy(long uid,String role)throws Exception{
        ValidateUtils.isBlank(role, "role");
        Policy p = new Policy();
        p.setPolicyType(POLICY_TYPE.DOWNLOAD);
        p.setUid(uid);
        p.setRole(role);
        p.setExpireAt(System.currentTimeMillis()+1000*3600*24);//1天过期
        return p;
    }
    /**
     * Scope stays null, so toPolicyString leaves it out for manage.
     */
    public static Policy getManagePolicy(long uid,String role)throws Exception{
        ValidateUtils.isBlank(role, "role");
        Policy p = new Policy();
        p.setPolicyType(POLICY_TYPE.MANAGE);
        p.setUid(uid);
        p.setRole(role);
        return p;
    }

    /**
     * Maps the entity's tokenType string through TokenType.getTokenType to a policy type, and
     * throws if the type is unknown. Path and dentry id come from the entity; scope and expireAt
     * may be null.
     */
    public static Policy getPolicy(TokenEntity tokenEntity,long uid,String role,Integer scope,Long expireAt)throws Exception{
        ValidateUtils.isBlank(tokenEntity, "tokenEntity");
        ValidateUtils.isBlank(tokenEntity.getTokenType(), "tokenEntity.tokenType");
        TokenType tokenType =TokenType.getTokenType(tokenEntity.getTokenType());
        if(tokenType==null) throw new  CSSDKException("tokenType类型不存在");
        Policy p = new Policy();
        p.setPolicyType(tokenType.getPolicyType());
        p.setPath(tokenEntity.getPath());
        p.setDentryId(tokenEntity.getDentryId());
        p.setUid(uid);
        p.setRole(role);
        p.setScope(scope);
        p.setExpireAt(expireAt);
        return p;
    }
    
    /**
     * Policy holding only a token provider; the other fields are filled by getTokenInfo.
     */
    public static Policy getPolicy(IGetToken iGetToken)throws Exception{
        Policy p = new Policy();
        p.setiGetToken(iGetToken);
        return p;
    }

    /**
     * Writes policyType, then the target, uid and role, then scope depending on type. Path wins
     * when both path and dentryId are set. Upload requires scope, manage adds it only when
     * non-null, and download never adds it. expireAt is not written here; TokenSign signs it for
     * download tokens. Example: upload, path "/demo", uid 7, role "user", scope 1 give JSON with
     * keys policyType, path, uid, role and scope.
     */
    public String toPolicyString() throws Exception {
        JSONObject policy = new JSONObject();
        ValidateUtils.isBlank(this.policyType, "policy缺少policyType");
        policy.put("policyType", this.policyType);
        if(StringUtils.isBlank(path)&&StringUtils.isBlank(dentryId))throw new CSSDKException("缺少参数:path,dentryId二选一");
        if(StringUtils.isNotBlank(path)) {
        	policy.put("path", this.path);
        }else {
            policy.put("dentryId", this.dentryId);
        }
        ValidateUtils.isBlank(this.uid, "policy缺少uid");
        policy.put("uid", this.uid);
        ValidateUtils.isBlank(this.role, "policy缺少role");
        policy.put("role", this.role);
       
        if (this.policyType.equals("upload")) {
            ValidateUtils.isBlank(this.scope, "policy缺少scope");
              policy.put("scope",this.scope);
        }else if(this.policyType.equals("manage")) {
            if (this.scope != null) {
                policy.put("scope",this.scope);
            }
        }
        return policy.toJSONString();
    }

    
    /**
     * Role values for the policy's role field.
     */
    public static final class ROLE{
        public static final String USER="user";
        public static final String ADMIN="admin";
    } 
    /**
     * Scope values: 1 public, 0 private.
     */
    public static final class SCOPE{
        public static final int PUBLIC=1;
        public static final int PRIVATE=0;
    }
    /**
     * Policy type strings; toPolicyString and TokenSign compare policyType with these literal
     * values.
     */
    public static final class POLICY_TYPE{
        public static final String UPLOAD="upload";
        public static final String DOWNLOAD="download";
        public static final String MANAGE="manage";
    }
    public String getPolicyType() {
        return policyType;
    }
    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }
    public Long getUid() {
        return uid;
    }
    public void setUid(Long uid) {
        this.uid = uid;
    }
    public String getRole() {
        return role;
    }
    public void setRole(String role) {
        this.role = role;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public Integer getScope() {
        return scope;
    }
    public void setScope(Integer scope) {
        this.scope = scope;
    }
    public Long getExpireAt() {
        return expireAt;
    }
    public void setExpireAt(Long expireAt) {
        this.expireAt = expireAt;
    }

    public String getDentryId() {
        return dentryId;
    }

    public void setDentryId(String dentryId) {
        this.dentryId = dentryId;
    }
	public boolean haveIGetToken() {
		return this.iGetToken!=null;
	}
	/**
	 * Returns null when no provider is set or the provider returns null. When the token carries a
	 * Base64 policy, it decodes it as JSON and overwrites uid, role, path, dentryId, scope and
	 * expireAt; keys missing from the JSON set those fields to null. policyType is not changed.
	 */
	public TokenInfo getTokenInfo(TokenType tokenType,String path,String dentryId,String params) throws CSSDKException {
		if(this.iGetToken==null)return null;
		TokenInfo ti = iGetToken.getToken(tokenType,path,dentryId,params);
		if(ti!=null) {
			String policyBase64 = ti.getPolicy();
			if(StringUtils.isNotBlank(policyBase64)) {
				String policyStr = Base64Utils.decodeToString(policyBase64);
				JSONObject jo =JSONObject.parseObject(policyStr);
				this.setUid(jo.getLong("uid"));
				this.setRole(jo.getString("role"));
				this.setPath(jo.getString("path"));
				this.setDentryId(jo.getString("dentryId"));
				this.setScope(jo.getInteger("scope"));
				this.setExpireAt(jo.getLong("expireAt"));
			}
		}
		return ti;

	}
	public void setiGetToken(IGetToken iGetToken) {
		this.iGetToken = iGetToken;
	}
	/**
	 * Provider-backed policy that also carries type, target, uid and role, so toPolicyString works
	 * before getTokenInfo is called.
	 */
	public static Policy getPolicy(IGetToken iGetToken, String policyType, String path, String dentryId,
			long uid, String role) throws Exception {
        Policy p = new Policy();
        p.setiGetToken(iGetToken);
        p.setPolicyType(policyType);
        p.setPath(path);
        p.setDentryId(dentryId);
        p.setUid(uid);
        p.setRole(role);
        return p;
	}
}
