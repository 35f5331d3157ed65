/* Stand-in for the toolkit's handle on a CA system: names the host and port where the CA's CMP service answers (RFC 6712, HTTP POST to the root path). */
package com.soltato.dstoolkit.cmp;

public class CA {
    private final String host;
    private final int port;

    public CA(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
