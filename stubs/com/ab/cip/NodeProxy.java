package com.ab.cip;

import java.io.IOException;

/**
 * Stand-in for the CIP library's proxy of a remote node: a URL such as cip://2:127.0.0.1/1:1 names
 * a stand-in controller (com.ab.logix.tags.Tags), held in this process; no network is used.
 */
public class NodeProxy {

    private final String url;

    NodeProxy(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Fails for a URL that is not of the form cip://port:host[:tcpPort][/path].
     */
    public void connect() throws IOException {
        if (url == null || !url.matches("cip://\\d+:[^/:]+(:\\d+)?(/.*)?")) {
            throw new IOException("cannot read CIP node URL " + url);
        }
    }

    public void disconnect() {
    }
}
