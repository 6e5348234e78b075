/*
 * Collects the inputs for building a download URL and is created through the nested Builder. Each
 * Builder setter stores one value and returns the same builder for chaining. build passes the
 * builder to a private constructor that copies every field through the public setters. The result
 * stays mutable afterwards, since those setters are public. Unset values stay null or false,
 * except mode, which starts at AUTO, and withHost, which starts at true.
 */
package com.nd.sdp.cs.sdk;

import com.nd.sdp.cs.bean.Policy;

public class GetDownloadUrlParams {
    private String schema;
    private String serviceName;
    private String dentryId;
    private String path;
    private Integer size;
    private Boolean attachment;
    private String name;
    private String ext;
    private String session;
    private Policy policy;
    private String host;
    /**
     * Starts at AUTO here and in the Builder; calling mode(null) on the Builder would carry null
     * into this field.
     */
    private GetDownloadUrlMode mode = GetDownloadUrlMode.AUTO;
    /**
     * Primitive flags: disableNdCdn is false and withHost is true unless the Builder changes them.
     */
    private boolean disableNdCdn;
    private boolean withHost = true;

    /**
     * Its fields mirror the outer class one to one with the same defaults, so a new field has to
     * be added in both places and copied in the constructor.
     */
    public static final class Builder {
        private String schema;
        private String serviceName;
        private String dentryId;
        private String path;
        private Integer size;
        private Boolean attachment;
        private String name;
        private String ext;
        private String session;
        private Policy policy;
        private String host;
        /**
         * The constructor overwrites the outer default with this value, so this line decides the
         * mode when mode() is never called.
         */
        private GetDownloadUrlMode mode = GetDownloadUrlMode.AUTO;
        private boolean disableNdCdn;
        private boolean withHost = true;

        public Builder schema(String val) {
            schema = val;
            return this;
        }

        public Builder serviceName(String val) {
            serviceName = val;
            return this;
        }

        public Builder dentryId(String val) {
            dentryId = val;
            return this;
        }

        public Builder path(String val) {
            path = val;
            return this;
        }

        public Builder size(Integer val) {
            size = val;
            return this;
        }

        public Builder attachment(Boolean val) {
            attachment = val;
            return this;
        }

        public Builder name(String val) {
            name = val;
            return this;
        }

        public Builder ext(String val) {
            ext = val;
            return this;
        }

        public Builder session(String val) {
            session = val;
            return this;
        }

        public Builder policy(Policy val) {
            policy = val;
            return this;
        }

        public Builder host(String val) {
            host = val;
            return this;
        }

        public Builder mode(GetDownloadUrlMode val) {
            mode = val;
            return this;
        }

        public Builder disableNdCdn(boolean val) {
            disableNdCdn = val;
            return this;
        }

        public Builder withHost(boolean val) {
            withHost = val;
            return this;
        }

        /**
         * Each call builds a new object from the builder's current values, so one builder can
         * produce several instances. Reassigning a builder field later does not affect instances
         * already built, though a Policy passed in is shared by reference.
         */
        public GetDownloadUrlParams build() {
            return new GetDownloadUrlParams(this);
        }
    }

    /**
     * Copying goes through the setters rather than direct field writes, so any logic added to a
     * setter also applies at build time.
     */
    private GetDownloadUrlParams(Builder builder) {
        setSchema(builder.schema);
        setServiceName(builder.serviceName);
        setDentryId(builder.dentryId);
        setPath(builder.path);
        setSize(builder.size);
        setAttachment(builder.attachment);
        setName(builder.name);
        setExt(builder.ext);
        setSession(builder.session);
        setPolicy(builder.policy);
        setHost(builder.host);
        setMode(builder.mode);
        setDisableNdCdn(builder.disableNdCdn);
        setWithHost(builder.withHost);
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getDentryId() {
        return dentryId;
    }

    public void setDentryId(String dentryId) {
        this.dentryId = dentryId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Boolean getAttachment() {
        return attachment;
    }

    public void setAttachment(Boolean attachment) {
        this.attachment = attachment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public GetDownloadUrlMode getMode() {
        return mode;
    }

    public void setMode(GetDownloadUrlMode mode) {
        this.mode = mode;
    }

    public boolean isDisableNdCdn() {
        return disableNdCdn;
    }

    public void setDisableNdCdn(boolean disableNdCdn) {
        this.disableNdCdn = disableNdCdn;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public boolean isWithHost() {
        return withHost;
    }

    public void setWithHost(boolean withHost) {
        this.withHost = withHost;
    }

}
