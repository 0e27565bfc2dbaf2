/*
 * Runs the credential provider against one PCM server started for the whole class, with that
 * server's CA PEM passed in Options. It follows each credential through the codes the provider
 * reports: a first fetch, a repeat on the same provider, and a fresh PcmSecretCredentialManager
 * reading the file written in the background. Tests 1 and 2 need the server running, and test 3
 * stops it partway through.
 */
package com.aliyun.pcm.credprovider.plugin.core.credmgr;

import com.aliyun.pcm.credprovider.plugin.common.cred.PcmCredentials;
import com.aliyun.pcm.credprovider.plugin.common.credprovider.PcmCredentialsProvider;
import com.aliyun.pcm.credprovider.plugin.core.Options;
import com.aliyun.pcm.credprovider.plugin.core.PcmCredProviderFactory;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.pcm.credprovider.plugin.TestServers.*;
import static org.junit.jupiter.api.Assertions.*;

// 对 PCM server 替身取凭证；最后一个测试停掉替身
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PcmSecretCredentialManagerTest {
    @TempDir
    static Path dir;
    /**
     * Shared by all the tests; only test 3 stops it.
     */
    static HttpsServer server;

    @BeforeAll
    static void startServerAndInitEnv() throws Exception {
        int port = freePort();
        // The server exports server.pem into this work dir, and the next line passes that file as
        // the CA.
        server = startPcmServer(port, dir.resolve("server"));
        Options options = new Options(dir.resolve("cred").toString(), dir.resolve("server/server.pem").toString());
        PcmCredProviderFactory.initEnvWithOptions("https://localhost:" + port, null, "cn-test", "test-app", null, null, options);
    }

    @Test
    @Order(1)
    void fetchesFromServerThenMemoryThenFile() throws Exception {
        PcmCredentialsProvider provider = PcmCredProviderFactory.getPcmCredentialsProvider(ARN);
        PcmCredentials first = provider.getCredentials();
        assertEquals("203", first.getCode());
        assertEquals("ServerAkDemo", first.getAccessKeyId());
        assertEquals("ServerSkDemo0123456789abcdef", first.getAccessKeySecret());
        assertFalse(first.isInitCredential());
        // A repeat call on the same provider reports 201 rather than 203, which tells it apart
        // from a server fetch.
        assertEquals("201", provider.getCredentials().getCode());

        // The file is written by a background thread. Without this wait, the fresh manager below
        // might find no file.
        awaitCredFile(ARN);
        // A fresh manager for the same ARN is expected to report 205 along with the AK saved by
        // the first fetch.
        PcmCredentials fromFile = new PcmSecretCredentialManager(ARN).getCredentials();
        assertEquals("205", fromFile.getCode());
        assertEquals("ServerAkDemo", fromFile.getAccessKeyId());
    }

    @Test
    @Order(2)
    void refusedTokenGivesInitCredential() throws Exception {
        // The server derives its HMAC key from its own sk plus the Host header, so a token signed
        // with a different sk fails with 401. The provider then falls back to the ARN's init AK
        // and the wrong sk.
        String wrongSkArn = ARN.replace(":sk:InitSkDemo", ":sk:NotTheServersSk");
        PcmCredentials credentials = PcmCredProviderFactory.getPcmCredentialsProvider(wrongSkArn).getCredentials();
        assertEquals("401", credentials.getCode());
        assertEquals("InitAkDemo", credentials.getAccessKeyId());
        assertEquals("NotTheServersSk0123456789", credentials.getAccessKeySecret());
        assertTrue(credentials.isInitCredential());
    }

    @Test
    @Order(3)
    void expiredCredentialIsRefreshedOrKeptWhileServerIsDown() throws Exception {
        PcmCredentialsProvider provider = PcmCredProviderFactory.getPcmCredentialsProvider(ROTATING_ARN);
        // Unlike ARN, a repeat here gives 202 instead of 201, and a file read gives 204 instead of
        // 205. The test expects ROTATING_ARN's credential to be treated as due for refresh.
        assertEquals("203", provider.getCredentials().getCode());
        assertEquals("202", provider.getCredentials().getCode());
        awaitCredFile(ROTATING_ARN);
        assertEquals("204", new PcmSecretCredentialManager(ROTATING_ARN).getCredentials().getCode());
        // Waits again so that any file write started by the previous read has finished before the
        // server stops.
        awaitCredFile(ROTATING_ARN);

        server.stop(0);
        PcmCredentials stale = provider.getCredentials();
        // With the server down, the provider is expected to keep returning the last server AK, not
        // the init AK, under code 301.
        assertEquals("301", stale.getCode());
        assertEquals("ServerAkRotating", stale.getAccessKeyId());
        PcmCredentials staleFile = new PcmSecretCredentialManager(ROTATING_ARN).getCredentials();
        // A fresh manager reading the file is expected to return the same server AK under code
        // 302, which getByCode maps to MEM_NOTFOUND_FILE_EXPIRED_SERVER_FAILED.
        assertEquals("302", staleFile.getCode());
        assertEquals("ServerAkRotating", staleFile.getAccessKeyId());
    }
}
