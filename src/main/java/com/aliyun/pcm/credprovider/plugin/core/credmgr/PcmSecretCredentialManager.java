/*
 * Supplies credentials for one secret name from three sources in order: the in-memory copy, an
 * encrypted file under the credential directory, and a remote fetch from the PCM endpoint.
 * getCredentials picks the source. When a fetch fails, it falls back to an expired copy or to
 * credentials built from the access key and secret inside the secret name. Fetches run on a
 * single-thread executor under a configurable timeout and try up to three times. A fetch whose
 * secret data is not empty is also written to the file on a separate thread. Every returned object
 * carries a result code that names the path that produced it.
 */
package com.aliyun.pcm.credprovider.plugin.core.credmgr;

import com.aliyun.pcm.credprovider.plugin.common.cred.PcmCredentials;
import com.aliyun.pcm.credprovider.plugin.common.cred.ResultCode;
import com.aliyun.pcm.credprovider.plugin.common.environment.PcmEnv;
import com.aliyun.pcm.credprovider.plugin.common.error.CredProviderCode;
import com.aliyun.pcm.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.pcm.credprovider.plugin.common.log.EventLogMessageKeys;
import com.aliyun.pcm.credprovider.plugin.common.utils.FileUtils;
import com.aliyun.pcm.credprovider.plugin.common.utils.HKDFUtils;
import com.aliyun.pcm.credprovider.plugin.common.utils.JwtUtils;
import com.aliyun.pcm.credprovider.plugin.common.utils.PcmUtils;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PcmSecretCredentialManager implements CredentialManager {

    /**
     * Looked up first as a system property and then as an environment variable. It overrides the
     * fetch timeout, in milliseconds.
     */
    private static final String PCM_TASK_DELAY_ENV = "PCM_TASK_DELAY";
    /**
     * Used when the override is unset, not a number, or not positive.
     */
    private static final long DEFAULT_PCM_TASK_DELAY_MS = 1000L;
    /**
     * Holds the last loaded or fetched credentials. It is null until the first load, and
     * getCredentials sets it back to null when reading the file fails.
     */
    protected PcmCredentials credentials;
    protected String secretName;
    private String pcmEndpoint;
    /**
     * Set once the file name derived from secretName has been computed, so FileUtils.getFileName
     * runs at most once per instance.
     */
    private boolean FilePathInited = false;
    private String CredFileName = "credfile";
    private String CredFilePath;

    /**
     * Records how long the last successful remote call took, under the PcmCostTimeMs key.
     */
    private Map<String, Object> messageLog = new HashMap<>();
    protected Map<String, String> secretInfoLog = new HashMap<>();
    static {
        FileUtils.setDefaultCredDir();
    }


    protected Logger log = LoggerFactory.getLogger(PcmSecretCredentialManager.class);

    /**
     * Copies the endpoint from PcmEnv when the object is built. No validation or fetch happens
     * here.
     */
    public PcmSecretCredentialManager(String secretName) throws Exception {
        this.secretName = secretName;
        this.secretInfoLog.put(EventLogMessageKeys.SecretName.getValue(), secretName);
        this.pcmEndpoint = PcmEnv.getPcmEndpoint();
    }

    @Override
    public PcmCredentials getCredentials() throws CredProviderException {
        // The environment check comes first, so nothing is read or fetched before initialization
        // has run.
        if (!PcmEnv.isPcmEnvInited()){
            log.error("PCM SDK Env is not initialized!");
            throw new CredProviderException(CredProviderCode.ErrEnvInit, "PCM SDK Env is not initialized!");
        }
        // The pattern accepts a form like "apsara:pcm:akid:A:dst_endpoint:G:sk:S". Any text may
        // sit between "apsara:pcm" and ":akid".
        String pattern = "^apsara:pcm.*:akid:.+:dst_endpoint:.+:sk:.+$";

        if (secretName == null || !secretName.startsWith("apsara:pcm") || !Pattern.matches(pattern, secretName)){
            log.error("Invalid secretArn format. Please make sure it follows the specified format: apsara:pcm:akid:<accessKeyID>:dst_endpoint:<gatewayCode>\n:sk:<accessKeySecret>. Invalid input secretName: [{}]", secretName);
            throw new CredProviderException(CredProviderCode.ErrInvalidSecretName);
        }
        // Every return path below passes this access key to isInitCredential.
        String initAk = JwtUtils.getAkFromSecretArn(this.secretName);
        // For a memory hit, unexpired credentials are returned at once and expired ones trigger a
        // refresh. If the refresh fails, the old expired object is still returned, marked
        // MEM_EXPIRED_SERVER_FAILED.
        if (credentials != null) {
            if(! credentials.isPasswordExpired()){
                credentials.isInitCredential(initAk);
                credentials.setResultCode(ResultCode.MEM_UNEXPIRED);
                return credentials;
            } else {
                try {
                    refreshCredentials();
                    credentials.isInitCredential(initAk);
                    credentials.setResultCode(ResultCode.MEM_EXPIRED_SERVER_SUCCESS);
                    return credentials;
                } catch (Exception e) {
                    log.warn("Credentials expired, Failed to refresh credentials: ", e);
                    credentials.isInitCredential(initAk);
                    credentials.setResultCode(ResultCode.MEM_EXPIRED_SERVER_FAILED);
                    return credentials;
                }
            }
        } else {
            try {
                // The decrypted file copy becomes the cached value, and setExpiration() is called
                // before its expiry is checked.
                PcmCredentials persistCredentials = getPersistCredentials();
                if (persistCredentials != null ) {
                    credentials = persistCredentials;
                    credentials.setExpiration();
                    if (!persistCredentials.isPasswordExpired()) {
                        credentials.setResultCode(ResultCode.MEM_NOTFOUND_FILE_UNEXPIRED);
                        credentials.isInitCredential(initAk);
                        return credentials;
                    } else {
                        try {
                            refreshCredentials();
                            credentials.setResultCode(ResultCode.MEM_NOTFOUND_FILE_EXPIRED_SERVER_SUCCESS);
                            credentials.isInitCredential(initAk);
                            return credentials;
                        } catch (Exception e) {
                            log.warn("Credentials expired, Failed to refresh credentials: ", e);
                            credentials.setResultCode(ResultCode.MEM_NOTFOUND_FILE_EXPIRED_SERVER_FAILED);
                            credentials.isInitCredential(initAk);
                            return credentials;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reading or decrypting clears the cache so that the remote
                // fetch below runs.
                log.warn("Failed to get persist credentials: ", e);
                credentials = null;
            }

            // Reached when there is no file, the file is empty, or reading it failed.
            if (credentials == null) {
                try {
                    refreshCredentials();
                    credentials.setResultCode(ResultCode.MEM_NOTFOUND_FILE_NOTFOUND_SERVER_SUCCESS);
                    credentials.isInitCredential(initAk);
                    return credentials;
                } catch (Exception e) {
                    // This is the last resort: credentials are built from the key pair in the
                    // secret name and given a fixed expiration, without contacting the endpoint.
                    PcmCredentials initCredentials = getInitCredentials();
                    initCredentials.setResultCode(ResultCode.MEM_NOTFOUND_FILE_NOTFOUND_SERVER_FAILED);
                    initCredentials.isInitCredential(initAk);
                    initCredentials.setExpiration("2025-01-01T00:00:00Z");
                    return initCredentials;
                }
            } else {
                log.error("The Code Should Never Run to Here");
                if(credentials!= null) {
                    credentials.setResultCode(ResultCode.INTERNAL_ERROR);
                }
                return credentials;
            }

        }
    }


    /**
     * Creates a new executor for each call and shuts it down in finally, so the worker does not
     * outlive the call. this.credentials changes only after a fetch succeeds.
     */
    private void refreshCredentials() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<PcmCredentials> future = executor.submit(() -> {
                return getSecretValueFromPcm(this.pcmEndpoint);
            });

            try {
                // Default timeout in milliseconds
                long timeoutMs = DEFAULT_PCM_TASK_DELAY_MS;
                // The system property wins over the environment variable. For example, a property
                // of "500" with an environment value of "2000" gives 500 ms.
                String delayEnvValue = Objects.nonNull(System.getProperty(PCM_TASK_DELAY_ENV))?System.getProperty(PCM_TASK_DELAY_ENV):System.getenv(PCM_TASK_DELAY_ENV);

                // Check if the system property or environment variable is set
                if (delayEnvValue != null && !delayEnvValue.isEmpty()) {
                    try {
                        timeoutMs = Long.parseLong(delayEnvValue);

                        // Validate the timeout value (e.g., ensure it's positive)
                        if (timeoutMs <= 0) {
                            log.warn("Invalid value for {}: {}. Using default timeout {} ms.",
                                    PCM_TASK_DELAY_ENV, delayEnvValue, DEFAULT_PCM_TASK_DELAY_MS);
                            timeoutMs = DEFAULT_PCM_TASK_DELAY_MS;
                        } else {
                            log.info("Using custom timeout from {}: {} ms", PCM_TASK_DELAY_ENV, timeoutMs);
                        }
                    } catch (NumberFormatException e) {
                        log.warn("Failed to parse {} environment variable: {}. Using default timeout {} ms.",
                                PCM_TASK_DELAY_ENV, delayEnvValue, DEFAULT_PCM_TASK_DELAY_MS);
                        // timeoutMs already set to default, no need to set again
                    }
                } else {
                    log.debug("Environment variable {} not set. Using default timeout {} ms.",
                            PCM_TASK_DELAY_ENV, DEFAULT_PCM_TASK_DELAY_MS);
                }
                // A failed fetch comes out of get as an ExecutionException. It is logged by the
                // outer catch and rethrown to getCredentials.
                PcmCredentials response = future.get(timeoutMs, TimeUnit.MILLISECONDS);
                // The cache is replaced before the write starts, so callers see the new values
                // even if writing the file fails.
                this.credentials = response;
                credentials.setExpiration();
                if (response.getSecretData() != null && !response.getSecretData().isEmpty()) {
                    log.info("Succeed in getting raw secret credential. RequestId: {}, accessKeyID: {} ", response.getRequestId(), response.getAccessKeyId());
                    log.debug("Succeed in getting raw secret credential with secret {}", response);
                    // Encryption and the file write happen off the caller's thread, and failures
                    // there are only logged. A response with null or empty secret data is never
                    // written.
                    new Thread(() -> {
                        try {
                            persistCredentials(response);
                        } catch (Exception e) {
                            log.warn("Failed to persist credentials: ", e);
                        }
                    }).start();
                }
            } catch (TimeoutException e) {
                // Cancelling with interruption stops a fetch still in progress. The caller then
                // receives a RuntimeException that wraps the TimeoutException.
                future.cancel(true);
                throw new RuntimeException("Call to getSecretValueFromPcm timed out after " + System.getenv(PCM_TASK_DELAY_ENV) + " ms.", e);
            } finally {
                executor.shutdownNow();
            }
        } catch (Exception e) {
            log.error("Error while refreshing credentials", e);
            throw e;
        }
    }


    /**
     * Makes at most three attempts (retryIdx 0, 1, 2) with no delay between them. An exception
     * whose message starts with "NonRetryable" is rethrown at once, and the third failure is
     * rethrown.
     */
    private PcmCredentials getSecretValueFromPcm(String pcmEndpoint) throws Exception {
        int retryIdx = 0;
        Long timeStart = null;
        PcmCredentials response = null;
        while (retryIdx < 3) {
            try{
                timeStart = System.currentTimeMillis();
                response = getSecretValueFromPcm(pcmEndpoint, secretName);
                messageLog.put(EventLogMessageKeys.PcmCostTimeMs.getValue(), System.currentTimeMillis() - timeStart);
                return response;
            } catch (Exception e) {
                log.warn("Failed to call GetSecretValue as: ", e);
                if ( e.getMessage() != null && e.getMessage().startsWith("NonRetryable")){
                    throw e;
                }
                if (retryIdx == 2) {
                    throw e;
                }
                retryIdx++;
            }
        }
        throw new RuntimeException("This code path should never be reached");
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from SecureRandom and HKDFUtils leave without
     * a throws clause. The background thread in refreshCredentials catches them.
     */
    @SneakyThrows
    private void persistCredentials(PcmCredentials response) {
        // Prefers the NativePRNGNonBlocking algorithm from the SUN provider. If that provider is
        // missing, the same algorithm is taken from any provider. If the algorithm is missing,
        // getInstanceStrong is used.
        SecureRandom secureRandom = null;
        try {
            secureRandom = SecureRandom.getInstance("NativePRNGNonBlocking", "SUN");
        } catch (NoSuchProviderException noSuchProviderException) {
            secureRandom = SecureRandom.getInstance("NativePRNGNonBlocking");
        } catch (NoSuchAlgorithmException e) {
            secureRandom = SecureRandom.getInstanceStrong();
        }
        if (Objects.isNull(secureRandom)) {
            secureRandom = SecureRandom.getInstanceStrong();
        }
        // The file layout is a 16-byte salt, then a 12-byte nonce, then the ciphertext.
        // getPersistCredentials slices at offsets 0, 16 and 28, so these sizes must stay in step.
        // A fresh salt on each write means a fresh key, derived from secretName and that salt.
        byte[] salt = new byte[16];
        secureRandom.nextBytes(salt);
        byte[] key = HKDFUtils.getByteKey(secretName, salt);
        byte[] nonce = new byte[12];
        secureRandom.nextBytes(nonce);
        byte[] encryptedData = HKDFUtils.encrypt(response.toJson(), key, nonce);
        byte[] encryptedText = HKDFUtils.concatByteArrays(salt, nonce, encryptedData);

        // The file name is cached per instance, but the full path is rebuilt on each write from
        // the current FileUtils.CRED_DIR.
        if (!this.FilePathInited) {
            this.CredFileName = FileUtils.getFileName(secretName);
            this.FilePathInited = true;
        }
        this.CredFilePath = FileUtils.CRED_DIR + this.CredFileName;
        FileUtils.writeFile(encryptedText, this.CredFilePath);
    }

    /**
     * Returns null when the file is missing or empty. Read and decrypt failures surface as
     * RuntimeException, which getCredentials treats the same as having no file.
     */
    private PcmCredentials getPersistCredentials() {
        // If persistCredentials ran first, it already set the flag and CredFilePath, so the path
        // is set whichever method runs first.
        if (!FilePathInited) {
            this.CredFileName = FileUtils.getFileName(secretName);
            FilePathInited = true;
            this.CredFilePath = FileUtils.CRED_DIR + this.CredFileName;
        }
        if (FileUtils.exists(this.CredFilePath)) {
            try {
                byte[] encryptedText = FileUtils.readFile(this.CredFilePath);
                if (encryptedText == null || encryptedText.length == 0) {
                    return null;
                }

                try {
                    // Rebuilding the key needs the same secret name and the stored salt. A file
                    // shorter than 28 bytes throws while slicing and is handled like any other
                    // unreadable file.
                    byte[] salt = Arrays.copyOfRange(encryptedText, 0, 16);
                    byte[] nonce = Arrays.copyOfRange(encryptedText, 16, 28);
                    byte[] key = HKDFUtils.getByteKey(secretName, salt);
                    byte[] encryptedData = Arrays.copyOfRange(encryptedText, 28, encryptedText.length);
                    String decryptedData = HKDFUtils.decrypt(encryptedData, key, nonce);
                    return PcmCredentials.response2Cred(decryptedData);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * The parameter secretName hides the field, so the reassignment below changes only the local.
     * The token is built from the full name, while the request uses the result of
     * JwtUtils.removeSkFromSecretArn.
     */
    private PcmCredentials getSecretValueFromPcm(String pcmEndpoint, String secretName) throws Exception {
        // 12 × 3600 × 1000 = 43,200,000 ms, which fits in an int.
        long expirationMilliSeconds = 12 * 3600 * 1000; // 12 hour
        String appName = PcmEnv.getAppName();
        String regionId = PcmEnv.getRegionId();
        String token = JwtUtils.generateToken(secretName, pcmEndpoint, regionId, appName, expirationMilliSeconds);
        log.debug("Generated Token");
        // The verification result is only logged at debug level and does not affect the request.
        boolean isValid = JwtUtils.verifyToken(token, secretName, pcmEndpoint, regionId);
        log.debug("Token is valid: {}",isValid);
        secretName = JwtUtils.removeSkFromSecretArn(secretName);
        return PcmUtils.getSecretValue(pcmEndpoint, token, appName, secretName, PcmEnv.isIgnoreSSLCerts(), PcmEnv.getSSLCACerts());
    }

    @Override
    protected void finalize(){
    }

    /**
     * Builds credentials only from the key pair parsed out of the secret name. getCredentials
     * calls this only after both the file and the remote fetch have failed.
     */
    private PcmCredentials getInitCredentials(){
        String ak = JwtUtils.getAkFromSecretArn(secretName);
        String sk = JwtUtils.getSkFromSecretArn(secretName);
        return new PcmCredentials(ak, sk);
    }

    public String getPcmEndpoint() {
        return pcmEndpoint;
    }
}
