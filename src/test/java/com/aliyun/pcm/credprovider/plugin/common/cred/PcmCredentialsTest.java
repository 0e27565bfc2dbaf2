/*
 * Unit checks for the credential helpers: masking secrets, parsing a server response or a saved
 * credential JSON back into PcmCredentials, looking up result codes and building exception
 * messages.
 */
package com.aliyun.pcm.credprovider.plugin.common.cred;

import com.aliyun.pcm.credprovider.plugin.common.error.CredProviderCode;
import com.aliyun.pcm.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.pcm.credprovider.plugin.common.error.ServerException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PcmCredentialsTest {

    @Test
    void masksSecretValues() {
        // A 26-character secret keeps its first five and last five characters. The 5-character
        // "short" keeps nothing, and in both cases exactly six asterisks replace the hidden part,
        // whatever its length.
        assertEquals("abcde******vwxyz", PcmCredentials.maskSkValue("abcdefghijklmnopqrstuvwxyz"));
        assertEquals("******", PcmCredentials.maskSkValue("short"));
        // Only the value after :sk: is masked; the akid and dst_endpoint parts stay readable.
        assertEquals("apsara:pcm:akid:Ak:dst_endpoint:gw:sk:abcde******vwxyz",
                PcmCredentials.maskSkValueInSecretArn("apsara:pcm:akid:Ak:dst_endpoint:gw:sk:abcdefghijklmnopqrstuvwxyz"));
        PcmCredentials credentials = new PcmCredentials("Ak", "abcdefghijklmnopqrstuvwxyz");
        // toString must not expose the full secret.
        assertFalse(credentials.toString().contains("abcdefghijklmnopqrstuvwxyz"));
    }

    @Test
    void response2CredReadsServerResponseAndCredentialFile() {
        // SecretData is a JSON string that holds escaped JSON, so the key pair is parsed in two
        // layers. Each \\\" in the Java literal becomes \" in the JSON text.
        String response = "{\"RequestId\":\"r-1\",\"SecretName\":\"apsara:pcm:akid:Ak:dst_endpoint:gw\","
                + "\"CreateTime\":\"2026-01-01T00:00:00+08:00\",\"RotationInterval\":12,"
                + "\"SecretData\":\"{\\\"AccessKeyId\\\":\\\"ServerAk\\\",\\\"AccessKeySecret\\\":\\\"ServerSk\\\"}\"}";
        PcmCredentials fromServer = PcmCredentials.response2Cred(response);
        assertEquals("ServerAk", fromServer.getAccessKeyId());
        assertEquals("ServerSk", fromServer.getAccessKeySecret());
        assertEquals("r-1", fromServer.getRequestId());
        // setExpiration has to run before isPasswordExpired. With this CreateTime and a
        // RotationInterval of 12, the test expects the credential to count as expired.
        fromServer.setExpiration();
        assertTrue(fromServer.isPasswordExpired());

        // The toJson output parses back through the same response2Cred and keeps the AK,
        // RotationInterval and CreateTime.
        PcmCredentials fromFile = PcmCredentials.response2Cred(fromServer.toJson());
        assertEquals("ServerAk", fromFile.getAccessKeyId());
        assertEquals(Integer.valueOf(12), fromFile.getRotationInterval());
        assertEquals("2026-01-01T00:00:00+08:00", fromFile.getCreateTime());

        // A body with only an error Code and no SecretData yields null rather than an exception.
        assertNull(PcmCredentials.response2Cred("{\"Code\":\"NotFound\"}"));
    }

    @Test
    void resultCodeAndExceptionHelpers() {
        assertEquals(ResultCode.MEM_NOTFOUND_FILE_EXPIRED_SERVER_FAILED, ResultCode.getByCode("302"));
        // An unknown code throws IllegalArgumentException instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> ResultCode.getByCode("999"));

        CredProviderException e = CredProviderException.buildCredProviderException(CredProviderCode.ErrEnvInit,
                new ServerException("HTTP 500"));
        // getMsg appends the CredProviderCode name in brackets to the cause's message.
        assertEquals("HTTP 500[ErrEnvInit]", e.getMsg());
    }
}
