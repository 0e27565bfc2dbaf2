/*
 * Holds process-wide SDK settings in static fields. initEnv stores the endpoints, application
 * identifiers and Options values, checks the proxy settings, serializes a summary into
 * PcmEnvString, then probes whether the PCM endpoint accepts a TCP connection. Other code reads
 * the settings through the static getters, and getHttpProxyWithAuth turns the stored proxy fields
 * into a Proxy and may install a JVM-wide Authenticator. All state is static and guarded by one
 * flag, so only the first successful initEnv call takes effect.
 */
package com.aliyun.pcm.credprovider.plugin.common.environment;

import com.alibaba.fastjson.JSON;
import com.aliyun.pcm.credprovider.plugin.core.Options;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PcmEnv {
    private static String pcmEndpoint;
    private static String ztsEndpoint;
    private static String regionId;
    private static String appName;
    private static String appGroup;
    private static String appEnv;
    private static String credDir;
    private static boolean ignoreSSLCerts;
    private static String SSLCACerts;
    private static String proxyHost;
    private static String proxyPort;
    private static String proxyUsername;
    private static String proxyPassword;

    /**
     * Set true only after the fields and PcmEnvString are filled, and reset to false on any
     * exception so that a later initEnv call can retry.
     */
    private static boolean PcmEnvInited = false;
    /**
     * JSON holding the SDK version, the language and the values added by fillEnvData; proxy
     * details and ztsEndpoint are not included.
     */
    public static String PcmEnvString;

    private static Logger log = LoggerFactory.getLogger(PcmEnv.class);

    /**
     * The synchronized flag check makes every call after a success return at once, ignoring its
     * arguments. A null options fails with NullPointerException, which is logged and rethrown like
     * any other error.
     */
    public static synchronized void initEnv(String pcmEndpoint, String ztsEndpoint, String regionId, String appName, String appGroup, String appEnv, Options options) throws Exception {
        if (PcmEnvInited) {
            return;
        }
        Map<String, String> pcmEnvMap = new HashMap<String, String>();
        pcmEnvMap.put("PcmSDKVersion", "1.0.8");
        pcmEnvMap.put("Language", "PCM-Java-SDK");
        try {
            PcmEnv.pcmEndpoint = pcmEndpoint;
            PcmEnv.ztsEndpoint = ztsEndpoint;
            PcmEnv.regionId = regionId;
            PcmEnv.appName = appName;
            PcmEnv.appGroup = appGroup;
            PcmEnv.appEnv = appEnv;

            PcmEnv.credDir = options.getCredDir();
            PcmEnv.ignoreSSLCerts = options.isIgnoreSSLCerts();
            PcmEnv.SSLCACerts = options.getSSLCACerts();
            // Proxy fields are stored only when host and port are both non-empty. If just one is
            // given, a warning is logged and the fields keep their old values; if both are empty,
            // all four are cleared. Username and password follow the same both-or-neither rule.
            if (options.getProxy() != null) {
                if ((options.getProxy().getHost() != null && !options.getProxy().getHost().isEmpty()) &&
                        (options.getProxy().getPort() != null && !options.getProxy().getPort().isEmpty())) {
                    PcmEnv.proxyHost = options.getProxy().getHost();
                    PcmEnv.proxyPort = options.getProxy().getPort();
                    if ((options.getProxy().getUsername() != null && !options.getProxy().getUsername().isEmpty()) &&
                            (options.getProxy().getPassword() != null && !options.getProxy().getPassword().isEmpty())) {
                        PcmEnv.proxyUsername = options.getProxy().getUsername();
                        PcmEnv.proxyPassword = options.getProxy().getPassword();
                    } else if ((options.getProxy().getUsername() != null && !options.getProxy().getUsername().isEmpty()) ||
                            (options.getProxy().getPassword() != null && !options.getProxy().getPassword().isEmpty())) {
                        // 两个中有一个为空
                        log.warn("Username and Password must both be set or both be unset.");
                    } else {
                        PcmEnv.proxyUsername = null;
                        PcmEnv.proxyPassword = null;
                    }
                } else if ((options.getProxy().getHost() != null && !options.getProxy().getHost().isEmpty()) ||
                        (options.getProxy().getPort() != null && !options.getProxy().getPort().isEmpty())) {
                    log.warn("Host and Port must both be set.");
                } else {
                    PcmEnv.proxyHost = null;
                    PcmEnv.proxyPort = null;
                    PcmEnv.proxyUsername = null;
                    PcmEnv.proxyPassword = null;
                }
            }

            fillEnvData(pcmEnvMap);
            PcmEnvString = JSON.toJSONString(pcmEnvMap);
            // The flag is set before the probe, so an unreachable endpoint still leaves the
            // environment initialized. Runtime errors from the probe, such as
            // NumberFormatException from a non-numeric proxy port, reach the catch below and undo
            // the flag.
            PcmEnvInited = true;
            log.info("Successfully initialized pcm sdk environment.");
            // 检查 PCM endpoint 是否可达
            checkPcmEndpointReachable(PcmEnv.pcmEndpoint);
        } catch (Exception e) {
            log.error("Failed to initialize pcm sdk environment: {}", e.toString());
            PcmEnvInited = false;
            throw e;
        }
    }

    /**
     * Reads the static fields, so it must run after they are assigned above.
     */
    private static void fillEnvData(Map<String, String> map) {
        map.put("PcmEndpoint", pcmEndpoint);
        map.put("RegionId", regionId);
        map.put("AppName", appName);
        map.put("AppGroup", appGroup);
        map.put("AppEnv", appEnv);
        map.put("CredDir", credDir);
        map.put("IgnoreSSLCerts", String.valueOf(ignoreSSLCerts));
        map.put("SSLCACerts", SSLCACerts);
    }

    private static void checkPcmEndpointReachable(String endpoint) {
        if (endpoint == null || endpoint.trim().isEmpty()) {
            return;
        }
        try {
            URI uri = new URI(endpoint);
            String host = uri.getHost();
            int port = uri.getPort() <= 0 ? 443 : uri.getPort(); // 默认端口 443
            Proxy proxy = getHttpProxyWithAuth();
            // getHttpProxyWithAuth returns either null or an HTTP proxy, so this branch runs
            // exactly when a proxy host and port are stored.
            if (proxy != null && proxy.type() == Proxy.Type.HTTP) {
                // 走 HTTP 代理，无需特殊设置，Socket 会建立到代理的 CONNECT 隧道
                checkConnectivityViaProxy(uri, proxy);
            } else {
                // 直接连接
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), 3000); // 3秒超时
                    log.info("PCM endpoint [{}:{}] is reachable.", host, port);
                }
            }
        } catch (URISyntaxException e) {
            log.warn("Invalid PCM endpoint URL format: {}", endpoint, e);
        } catch (IOException e) {
            log.warn("PCM endpoint {} is unreachable.", endpoint, e);
        }
    }

    /**
     * Returns null unless proxy host and port are both stored. With credentials present, each call
     * replaces the JVM-wide default Authenticator and clears the tunneling property, which affects
     * every HTTP connection in the process.
     */
    public static Proxy getHttpProxyWithAuth() {
        String proxyHost = PcmEnv.getProxyHost();
        String proxyPort = PcmEnv.getProxyPort();
        String proxyUser = PcmEnv.getProxyUsername();
        String proxyPass = PcmEnv.getProxyPassword();
        if (proxyHost == null || proxyPort == null) {
            return null;
        }
        int port = Integer.parseInt(proxyPort);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port));
        if (proxyUser != null && !proxyUser.isEmpty() && proxyPass != null && !proxyPass.isEmpty()) {
            Authenticator authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // 只把用户名密码交给所配置的代理，不交给发出质询的其他 server
                    if (getRequestorType() != RequestorType.PROXY || !proxyHost.equalsIgnoreCase(getRequestingHost())
                            || getRequestingPort() != port) {
                        return null;
                    }
                    return new PasswordAuthentication(proxyUser, proxyPass.toCharArray());
                }
            };
            Authenticator.setDefault(authenticator);
            // JDK 默认禁用 HTTPS 隧道的 Basic 认证；须在首次连接前放开
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        }
        return proxy;
    }

    /**
     * Connects through the proxy to the endpoint host with the same 443 default; an IOException
     * goes back to checkPcmEndpointReachable, which logs the endpoint as unreachable.
     */
    private static void checkConnectivityViaProxy(URI uri, Proxy proxy) throws IOException {
        String host = uri.getHost();
        int port = uri.getPort() <= 0 ? 443 : uri.getPort(); // 默认端口 443
        try (Socket socket = new Socket(proxy)) {
            socket.connect(new InetSocketAddress(host, port), 3000); // 3秒超时
            log.info("PCM endpoint [{}:{}] is reachable via proxy.", host, port);
        }
    }

    public static String getPcmEndpoint() {
        return pcmEndpoint;
    }

    public static String getZtsEndpoint() {
        return ztsEndpoint;
    }

    public static String getRegionId() {
        return regionId;
    }

    public static String getAppName() {
        return appName;
    }

    public static String getAppGroup() {
        return appGroup;
    }

    public static String getCredDir() {
        return credDir;
    }

    public static boolean isIgnoreSSLCerts() {
        return ignoreSSLCerts;
    }

    public static String getSSLCACerts() {
        return SSLCACerts;
    }

    public static String getProxyHost() {
        return proxyHost;
    }

    public static String getProxyPort() {
        return proxyPort;
    }

    public static String getProxyUsername() {
        return proxyUsername;
    }

    public static String getProxyPassword() {
        return proxyPassword;
    }

    /**
     * Lets callers check whether initEnv has completed without throwing.
     */
    public static boolean isPcmEnvInited() {
        return PcmEnvInited;
    }
}
