/*
 * Checks that credential requests reach the PCM server through an HTTP proxy set in Options, using
 * Basic proxy authentication. The test runs a small CONNECT proxy on loopback. acceptLoop hands
 * each connection to tunnel, which reads request heads with readHead and answers 407 until
 * Proxy-Authorization matches acceptedAuth. It then records the target in tunnels and relays bytes
 * both ways with pipe. The test reads tunnels to see whether a request got through, and changes
 * acceptedAuth to make the proxy refuse.
 */
package com.aliyun.pcm.credprovider.plugin.core;

import com.aliyun.pcm.credprovider.plugin.common.cred.PcmCredentials;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.pcm.credprovider.plugin.TestServers.*;
import static org.junit.jupiter.api.Assertions.*;

class HttpProxyTest {
    /**
     * Proxy threads write to this list and the test thread reads it, so a copy-on-write list is
     * used.
     */
    static final List<String> tunnels = new CopyOnWriteArrayList<>();
    /**
     * Holds the exact header value the proxy accepts. It is volatile so proxy threads read the
     * value the test set most recently.
     */
    static volatile String acceptedAuth = basic("proxy-user:proxy-pass");

    @TempDir
    Path dir;

    @Test
    void credentialComesThroughAuthenticatingProxy() throws Exception {
        int pcmPort = freePort();
        HttpsServer server = startPcmServer(pcmPort, dir.resolve("server"));
        try (ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> acceptLoop(relay));
            // As a daemon, the acceptor cannot keep the JVM alive. It ends when the relay socket
            // closes at the end of the try block.
            acceptor.setDaemon(true);
            acceptor.start();
            // The second argument is the server.pem that startPcmServer exported under its work
            // dir, so the client is given the CA of the server's own certificate.
            Options options = new Options(dir.resolve("cred").toString(), dir.resolve("server/server.pem").toString());
            options.setProxy(new HttpProxy("127.0.0.1", String.valueOf(relay.getLocalPort()), "proxy-user", "proxy-pass"));
            PcmCredProviderFactory.initEnvWithOptions("https://localhost:" + pcmPort, null, "cn-test", "test-app", null, null, options);
            // Clears anything recorded during initialisation, so the checks below see only what
            // the credential fetch causes.
            tunnels.clear();

            PcmCredentials credentials = PcmCredProviderFactory.getPcmCredentialsProvider(ARN).getCredentials();
            assertEquals("203", credentials.getCode());
            assertEquals("ServerAkDemo", credentials.getAccessKeyId());
            // A code of 203 with the server's AK shows the fetch succeeded, and the
            // "localhost:port" entry shows it went through the proxy as a CONNECT target. The next
            // check asks the JVM-wide default Authenticator for a SERVER credential; null means
            // the proxy user and password are not handed to servers.
            assertTrue(tunnels.contains("localhost:" + pcmPort), "tunnels: " + tunnels);
            // server 发出 Basic 质询时，拿不到代理的用户名密码
            assertNull(Authenticator.requestPasswordAuthentication("localhost", null, pcmPort, "https", "pcm", "basic",
                    null, Authenticator.RequestorType.SERVER));

            // 代理不再接受这组用户名密码：请求到不了 server
            acceptedAuth = basic("proxy-user:another-pass");
            // A different ARN from the first fetch forces a new request. A 401 with that ARN's own
            // init AK, plus no recorded tunnel, shows the proxy stopped the request before it
            // reached the server.
            tunnels.clear();
            PcmCredentials refused = PcmCredProviderFactory.getPcmCredentialsProvider(ROTATING_ARN).getCredentials();
            assertEquals("401", refused.getCode());
            assertEquals("InitAkRotating", refused.getAccessKeyId());
            assertTrue(tunnels.isEmpty());
        } finally {
            // The server stops even if an assertion fails; the relay socket is closed separately
            // by try-with-resources.
            server.stop(0);
        }
    }

    static String basic(String userAndPassword) {
        // For example, "proxy-user:proxy-pass" becomes "Basic " followed by the Base64 of its
        // UTF-8 bytes, which is the exact Proxy-Authorization value a client sends.
        return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
    }

    // 只做 CONNECT 隧道、要求 Basic 认证的 HTTP 代理
    static void acceptLoop(ServerSocket relay) {
        // accept throws once the test closes the relay, and that exception is the only way out of
        // the loop.
        try {
            while (true) {
                // Each connection gets its own thread, so a long-lived tunnel does not block
                // further accepts.
                Socket client = relay.accept();
                new Thread(() -> tunnel(client)).start();
            }
        } catch (Exception e) {
            // relay closed
        }
    }

    static void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            // After a 407 the client may retry on the same socket, so the loop reads the next head
            // instead of closing the connection.
            for (String head; (head = readHead(in)) != null; ) {
                // The \r\n before the header keeps it off the request line, and (?i:) makes only
                // the header name case-insensitive. Pattern.quote keeps the Base64 characters +, /
                // and = literal.
                if (!Pattern.compile("\r\n(?i:Proxy-Authorization): " + Pattern.quote(acceptedAuth) + "\r\n").matcher(head).find()) {
                    // Content-Length 0 lets the client reuse the connection for its retry.
                    out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"pcm\"\r\n"
                            + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    continue;
                }
                // The request line is "CONNECT host:port HTTP/1.1", so the second space-separated
                // token is host:port, for example "localhost:8443".
                String target = head.split(" ")[1];
                tunnels.add(target);
                // The greedy ".*:" strips everything up to the last colon, leaving only the port;
                // the host is always localhost.
                try (Socket upstream = new Socket("localhost", Integer.parseInt(target.replaceAll(".*:", "")))) {
                    // The 200 is sent only after the upstream socket connects. If the connect
                    // fails, the exception closes the client socket instead.
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // One thread copies server-to-client while this thread copies
                    // client-to-server. Closing upstream when this direction ends also stops the
                    // other copy.
                    Thread back = new Thread(() -> pipe(upstream, c));
                    back.start();
                    pipe(c, upstream);
                }
                // A connection carries at most one tunnel, so no further heads are read after it.
                return;
            }
        } catch (Exception e) {
            // connection closed
        }
    }

    static String readHead(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reading one byte at a time stops exactly at the blank line, so no TLS bytes that follow
        // the head are consumed.
        for (int b; (b = in.read()) != -1; ) {
            head.write(b);
            if (head.toString("US-ASCII").endsWith("\r\n\r\n")) {
                return head.toString("US-ASCII");
            }
        }
        // Returns null if the stream ends before a complete head arrives, which ends the loop in
        // tunnel.
        return null;
    }

    static void pipe(Socket from, Socket to) {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = from.getInputStream().read(buf)) != -1; ) {
                to.getOutputStream().write(buf, 0, n);
            }
            // shutdownOutput passes end-of-stream to the peer while leaving the reverse direction
            // open.
            to.shutdownOutput();
        } catch (Exception e) {
            // peer closed
        }
    }
}
