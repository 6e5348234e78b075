package com.nd.sdp.cs;

import com.nd.sdp.cs.common.CsConfig;
import com.nd.sdp.cs.sdk.Dentry;
import com.nd.sdp.cs.sdk.InputStreamObject;
import com.nd.sdp.cs.sdk.Session;
import com.nd.sdp.cs.stub.ContentServerStub;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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

    /**
     * A plain HTTP server beside the stand-in, for answers the stand-in never gives. /v0.1/hosts
     * names this server for the API, and this server then the stand-in for downloads; the handler
     * answers the rest.
     */
    public static HttpServer server(HttpHandler handler) throws Exception {
        String standIn = "127.0.0.1:" + get().getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            if (!x.getRequestURI().getPath().equals("/v0.1/hosts")) {
                handler.handle(x);
                return;
            }
            String self = "\"127.0.0.1:" + server.getAddress().getPort() + "\"";
            String both = "[" + self + ",\"" + standIn + "\"]";
            answer(x, 200, "{\"data\":{\"hosts\":{\"api\":[" + self + "],\"download\":{\"public_host\":" + both
                    + ",\"private_host\":" + both + "}}}}");
        });
        server.start();
        return server;
    }

    /** Answers with a status, a JSON body and, when given, one header's name and value. */
    public static void answer(HttpExchange x, int status, String json, String... header) throws IOException {
        if (header.length == 2) {
            x.getResponseHeaders().set(header[0], header[1]);
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
