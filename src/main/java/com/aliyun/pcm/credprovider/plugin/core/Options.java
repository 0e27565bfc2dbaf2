/*
 * Holds the plugin's settings: a credential directory, whether TLS certificate checks are skipped,
 * a CA certificate string and an optional HTTP proxy. Each constructor and setter that takes a
 * directory runs it through normalizePath, so the stored directory always ends with a slash.
 */
package com.aliyun.pcm.credprovider.plugin.core;

public class Options {
    private String credDir = "./pcm/.cred/";
    private boolean ignoreSSLCerts = false;
    private String SSLCACerts = "";
    /**
     * Stays null unless setProxy is called, because no constructor sets it.
     */
    private HttpProxy proxy;

    public Options(String credDir) {
        this.credDir = normalizePath(credDir);
    }

    public Options(String credDir, boolean ignoreSSLCerts) {
        this.credDir = normalizePath(credDir);
        this.ignoreSSLCerts = ignoreSSLCerts;
    }

    public Options(String credDir, String SSLCACerts) {
        this.credDir = normalizePath(credDir);
        this.SSLCACerts = SSLCACerts;
    }

    /**
     * The directory is not passed here, so credDir keeps its default value.
     */
    public Options(boolean ignoreSSLCerts, String SSLCACerts) {
        this.ignoreSSLCerts = ignoreSSLCerts;
        this.SSLCACerts = SSLCACerts;
    }

    public Options(String credDir, boolean ignoreSSLCerts, String SSLCACerts) {
        this.credDir = normalizePath(credDir);
        this.ignoreSSLCerts = ignoreSSLCerts;
        this.SSLCACerts = SSLCACerts;
    }

    /**
     * Null or empty input gives the default directory. Otherwise a missing trailing slash is
     * added, so "/tmp/cred" becomes "/tmp/cred/" and "/tmp/cred/" stays as it is, which lets
     * callers append a file name directly.
     */
    private static String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return "./pcm/.cred/";
        } else if (!path.endsWith("/")) {
            return  path + "/";
        }
        return path;
    }

    public String getCredDir() {
        return this.credDir;
    }

    public void setCredDir(String credDir) {
        this.credDir = normalizePath(credDir);
    }

    public boolean isIgnoreSSLCerts() {
        return this.ignoreSSLCerts;
    }

    public String getSSLCACerts() {
        return this.SSLCACerts;
    }

    public HttpProxy getProxy() {
        return this.proxy;
    }

    public void setIgnoreSSLCerts(boolean ignoreSSLCerts) {
        this.ignoreSSLCerts = ignoreSSLCerts;
    }

    public void setSSLCACerts(String SSLCACerts) {
        this.SSLCACerts = SSLCACerts;
    }

    public void setProxy(HttpProxy proxy) {
        this.proxy = proxy;
    }

    public Options() {}
}
