/*
 * Tests PcmCredProviderFactory's setup and lookup in a fixed order, because PcmEnv is static state
 * shared by all the tests. Failed inits must leave PcmEnv uninitialised, and a valid init must
 * store its settings. Providers are cached per ARN. Fetches fall back to the ARN's init credential
 * when no server listens, or when the server's CA is not supplied. credDir is a single static temp
 * dir used by all four tests.
 */
package com.aliyun.pcm.credprovider.plugin.core;

import com.aliyun.pcm.credprovider.plugin.TestServers;
import com.aliyun.pcm.credprovider.plugin.common.cred.PcmCredentials;
import com.aliyun.pcm.credprovider.plugin.common.credprovider.PcmCredentialsProvider;
import com.aliyun.pcm.credprovider.plugin.common.environment.PcmEnv;
import com.aliyun.pcm.credprovider.plugin.common.error.CredProviderException;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.pcm.credprovider.plugin.TestServers.freePort;
import static com.aliyun.pcm.credprovider.plugin.TestServers.startPcmServer;
import static org.junit.jupiter.api.Assertions.*;

// PcmEnv 只初始化一次：先测缺少必填项，再正常初始化
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PcmCredProviderFactoryTest {
    /**
     * The init AK and sk inside this ARN are what the tests expect back whenever the server cannot
     * be reached.
     */
    static final String ARN = "apsara:pcm:akid:InitAk0001:dst_endpoint:gw-test:sk:InitSk0001abcdefghij";

    @TempDir
    static Path credDir;

    /**
     * Each call points the endpoint at a port that freePort has just released, so nothing listens
     * there unless a test starts a server on it.
     */
    static void initEnv() throws Exception {
        PcmCredProviderFactory.initEnvWithOptions("https://localhost:" + freePort(), null, "cn-test", "test-app", null, null,
                new Options(credDir.toString()));
    }

    @Test
    @Order(1)
    void initEnvNeedsMandatoryFieldsThenStoresSettings() throws Exception {
        CredProviderException e = assertThrows(CredProviderException.class,
                () -> PcmCredProviderFactory.initEnv("https://localhost:1", null, "cn-test", null, null, null));
        assertEquals("ErrEnvInit", e.getCode());
        assertTrue(e.getMessage().contains("appName"));
        assertFalse(PcmEnv.isPcmEnvInited());
        // endpoint 缺少 scheme：初始化失败，之后可以重新初始化
        assertThrows(CredProviderException.class, () -> PcmCredProviderFactory.initEnvWithOptions("localhost:1", null,
                "cn-test", "test-app", null, null, new Options(credDir.toString())));
        // "localhost:1" has no scheme; that failure, too, must leave PcmEnv uninitialised.
        assertFalse(PcmEnv.isPcmEnvInited());

        initEnv();
        assertTrue(PcmEnv.isPcmEnvInited());
        assertEquals("test-app", PcmEnv.getAppName());
        // The stored cred dir gets a trailing slash appended.
        assertEquals(credDir + "/", PcmEnv.getCredDir());
        assertTrue(PcmEnv.PcmEnvString.contains("\"AppName\":\"test-app\""));
    }

    @Test
    @Order(2)
    void oneProviderPerValidArn() throws Exception {
        CredProviderException e = assertThrows(CredProviderException.class,
                () -> PcmCredProviderFactory.getPcmCredentialsProvider("apsara:pcm:akid:InitAk0001:sk:NoEndpoint"));
        assertEquals("ErrInvalidSecretName", e.getCode());

        PcmCredentialsProvider provider = PcmCredProviderFactory.getPcmCredentialsProvider(ARN);
        // The cache key is the whole ARN, including sk: appending "x" changes only the sk value,
        // yet it produces a different provider.
        assertSame(provider, PcmCredProviderFactory.getPcmCredentialsProvider(ARN));
        assertNotSame(provider, PcmCredProviderFactory.getPcmCredentialsProvider(ARN + "x"));
    }

    @Test
    @Order(3)
    void unreachableServerGivesInitCredential() throws Exception {
        // Re-initialising is expected to replace the stored endpoint, since test 4 reads the
        // endpoint back to find its port.
        initEnv();
        PcmCredentials credentials = PcmCredProviderFactory.getPcmCredentialsProvider(ARN).getCredentials();
        // Nothing listens on the endpoint port, so the credential is built from the ARN itself:
        // code 401, with the akid and sk parsed out of the ARN.
        assertEquals("401", credentials.getCode());
        assertEquals("InitAk0001", credentials.getAccessKeyId());
        assertEquals("InitSk0001abcdefghij", credentials.getAccessKeySecret());
        assertTrue(credentials.isInitCredential());
    }

    @Test
    @Order(4)
    void defaultTrustStoreRefusesUnknownCa() throws Exception {
        initEnv();
        HttpsServer server = startPcmServer(Integer.parseInt(PcmEnv.getPcmEndpoint().replaceAll(".*:", "")),
                credDir.resolve("server"));
        try {
            // This same ARN gets 203 when its CA PEM is passed. Here no PEM is given, and the 401
            // with the init AK shows the request failed.
            PcmCredentials credentials = PcmCredProviderFactory.getPcmCredentialsProvider(TestServers.ARN).getCredentials();
            assertEquals("401", credentials.getCode());
            assertEquals("InitAkDemo", credentials.getAccessKeyId());
        } finally {
            server.stop(0);
        }
    }
}
