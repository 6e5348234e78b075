package com.nd.sdp.cs.nds.tools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;

import org.apache.commons.lang3.RandomUtils;

public class Util {

    /**
     * Resolves every address of the host and prefixes each with the original scheme, defaulting to
     * http; an IPv6 address is written in brackets. Only the scheme is stripped; a port or path
     * would reach the resolver unchanged.
     */
    public static ArrayList<String> getDomainIps(String domain) throws Exception {
        String protocol = "http://";
        if (domain.indexOf("http://") == 0) {
            domain = domain.substring(7);
        } else if (domain.indexOf("https://") == 0) {
            protocol = "https://";
            domain = domain.substring(8);
        }

        InetAddress[] ips = InetAddress.getAllByName(domain);
        ArrayList<String> hosts = new ArrayList<String>();
        for (InetAddress ip : ips) {
            hosts.add(protocol + (ip instanceof Inet6Address ? "[" + ip.getHostAddress() + "]" : ip.getHostAddress()));
        }
        return hosts;
    }

    /**
     * Both bounds are inclusive: (1, 3) returns 1, 2 or 3.
     */
    public static int getRandomNum(int min, int max) {
        return RandomUtils.nextInt(min, max + 1);
    }

    /**
     * Overwrites any existing file. The input stream is read to its end but not closed here.
     */
    public static void downloadFile(InputStream inputStream, String fileSavePath) throws IOException {
        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(fileSavePath);
            byte[] buf = new byte[1024 * 512];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
        } finally {
            if (null != fos) {
                fos.close();
            }
        }
    }
}
