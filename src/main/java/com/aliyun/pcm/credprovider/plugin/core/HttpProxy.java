/*
 * Read-only holder of proxy host, port, username and password, all kept as strings; the port is
 * not parsed or checked here, so callers must convert and validate it.
 */
package com.aliyun.pcm.credprovider.plugin.core;

public class HttpProxy {
    private String host;
    private String port;
    private String username;
    private String password;

    public HttpProxy(String host, String port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return this.host;
    }

    public String getPort() {
        return this.port;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }
}
