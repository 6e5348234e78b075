package com.nd.sdp.cs;

import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.sdk.Dentry;
import com.nd.sdp.cs.sdk.InputStreamObject;
import com.nd.sdp.cs.sdk.Session;
import com.nd.sdp.cs.stub.ContentServerStub;

import org.apache.commons.io.IOUtils;

/**
 * The content-server stand-in, started once in this JVM on a free port, with the SDK pointed at it.
 */
public class StandIn {
    private static ContentServerStub stub;

    public static synchronized ContentServerStub get() throws Exception {
        if (stub == null) {
            stub = new ContentServerStub(0, "stubs/content-server.json");
            CsConfig.setHost("127.0.0.1:" + stub.getPort());
            CsConfig.addTokenKey("demo", "demo-ak", "demo-sk");
            CsConfig.addTokenKey("direct", "direct-ak", "direct-sk");
        }
        return stub;
    }

    /** A new session of a service, from the sessions API. */
    public static String session(String serviceName) throws Exception {
        get();
        return Session.getSession("/" + serviceName, serviceName, 100000L, "admin", null).getSession();
    }

    public static byte[] read(InputStreamObject iso) throws Exception {
        try {
            return IOUtils.toByteArray(iso.getInputStream());
        } finally {
            iso.close();
        }
    }

    /** Random bytes, the same for the same size. */
    public static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new java.util.Random(size).nextBytes(data);
        return data;
    }

    public static Dentry dentry(String path, String name) throws Exception {
        Dentry d = new Dentry();
        d.setPath(path);
        d.setName(name);
        return d;
    }
}
