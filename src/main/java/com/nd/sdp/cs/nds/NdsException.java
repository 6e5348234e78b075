/*
 * Exception that carries the request uri and a list of failure messages; getMessage joins them
 * into text with <br/> breaks.
 */
package com.nd.sdp.cs.nds;

import java.util.ArrayList;

public class NdsException extends Exception {
    private final ArrayList<String> fails;
    private final String uri;

    public NdsException(String uri, String message) {
        this.uri = uri;
        fails = new ArrayList<String>();
        fails.add(message);
    }

    public NdsException(String uri, ArrayList<String> fails) {
        super();
        this.fails = fails;
        this.uri = uri;
    }

    @Override
    public String getMessage() {
        // Builds "uri: /b/o " and then each message followed by <br/>, and turns every newline
        // into <br/>. For example, messages a and b\nc give uri: /b/o a<br/>b<br/>c<br/>.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("uri: ")
                    .append(uri)
                    .append(" ");
        for (String fail: fails) {
            stringBuilder.append(fail)
                    .append("<br/>");
        }
        return stringBuilder.toString().replace("\n", "<br/>");
    }

    public ArrayList<String> getFails() {
        return fails;
    }
}
