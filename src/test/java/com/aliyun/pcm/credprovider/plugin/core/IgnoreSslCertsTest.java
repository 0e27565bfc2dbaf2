/*
 * Checks that a client built with Options(true, "") and no CA PEM still gets a credential from the
 * HTTPS server, whose certificate is self-signed. The 203 code and the server's AK show the TLS
 * handshake was accepted without the certificate being verified.
 */
package com.aliyun.pcm.credprovider.plugin.core;

import com.aliyun.pcm.credprovider.plugin.common.cred.PcmCredentials;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.pcm.credprovider.plugin.TestServers.*;
import static org.junit.jupiter.api.Assertions.*;

class IgnoreSslCertsTest {
    @TempDir
    Path dir;

    @Test
    void ignoreSSLCertsAcceptsUnknownCertificate() throws Exception {
        int port = freePort();
        HttpsServer server = startPcmServer(port, dir.resolve("server"));
        try {
            Options options = new Options(true, "");
            options.setCredDir(dir.resolve("cred").toString());
            PcmCredProviderFactory.initEnvWithOptions("https://localhost:" + port, null, "cn-test", "test-app", null, null, options);
            PcmCredentials credentials = PcmCredProviderFactory.getPcmCredentialsProvider(ARN).getCredentials();
            assertEquals("203", credentials.getCode());
            assertEquals("ServerAkDemo", credentials.getAccessKeyId());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
