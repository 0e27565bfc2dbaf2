package com.aliyun.pcm.credprovider.plugin.core;

import com.aliyun.pcm.credprovider.plugin.common.credprovider.PcmCredentialsProvider;
import com.aliyun.pcm.credprovider.plugin.common.environment.PcmEnv;
import com.aliyun.pcm.credprovider.plugin.common.error.CredProviderCode;
import com.aliyun.pcm.credprovider.plugin.common.error.CredProviderException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  create and store a credentials provider object
 */
public class PcmCredProviderFactory {

    private static Logger log = LoggerFactory.getLogger(PcmCredProviderFactory.class);

    /**
     * Set only after PcmEnv.initEnv returns. Once true, later init calls do nothing, even if their
     * arguments differ.
     */
    private static boolean envInitSuccess = false;

    // Use a ConcurrentMap to store credentials providers keyed by secret name
    private static ConcurrentMap<String, PcmCredentialsProvider> credentialsProviderCache = new ConcurrentHashMap<>();
    // Make the lock object static
    public static final Object lock = new Object();

    /**
     * Initializes the environment for the PCM Credential Provider Factory.
     *
     * This method must be called at the beginning of the process before using any other methods in the PCM Credential Provider Factory.
     * It sets up necessary configuration settings such as endpoints and application identifiers.
     *
     * @param pcmEndpoint The endpoint for the PCM service. This is a mandatory field.
     * @param regionId    The region ID for deployment. This is a mandatory field.
     * @param appName     The application name. This is a mandatory field.
     * @param ztsEndpoint The endpoint for the ZTS service. This is optional.
     * @param appGroup    The application group. This is optional.
     * @param appEnv      The application environment. This is optional.
     */
    public synchronized static void initEnv(String pcmEndpoint, String ztsEndpoint, String regionId, String appName, String appGroup, String appEnv) throws CredProviderException {
        // Same as initEnvWithOptions with a default Options.
        Options options = new Options();
        initEnvWithOptions(pcmEndpoint, ztsEndpoint, regionId, appName, appGroup, appEnv, options);
    }

    /**
     * Only the first successful call takes effect. A failed call leaves envInitSuccess false, so
     * it can be called again. Only pcmEndpoint, regionId and appName are required, and only null
     * counts as missing. Null optional fields are passed on as empty strings.
     */
    public synchronized static void initEnvWithOptions(String pcmEndpoint, String ztsEndpoint, String regionId, String appName, String appGroup, String appEnv, Options options) throws CredProviderException {
        if (!envInitSuccess) {
            log.info("Initialize aliyun Pcm env with pcm-endpoint:{}, zts-endpoint:{}, region-id: {}, app-name: {}, app-group: {}, app-env: {}", pcmEndpoint, ztsEndpoint, regionId, appName, appGroup, appEnv);
            // Check for null mandatory fields
            StringBuilder missingFields = new StringBuilder();
            if (pcmEndpoint == null) {
                missingFields.append("pcmEndpoint ");
            }
            if (regionId == null) {
                missingFields.append("regionId ");
            }
            if (appName == null) {
                missingFields.append("appName ");
            }
            // All missing fields are reported in one exception, e.g. "pcmEndpoint appName".
            if (missingFields.length() > 0) {
                // Throw CredProviderException if any mandatory field is null
                log.error("Failed to init PcmCredProviderFactory environment: [{}]", missingFields.toString().trim());
                throw new CredProviderException(CredProviderCode.ErrEnvInit, String.format("Missing null fields: %s", missingFields.toString().trim()));
            }
            try {
                PcmEnv.initEnv(pcmEndpoint, ztsEndpoint == null ? "" : ztsEndpoint, regionId, appName, appGroup == null ? "" : appGroup, appEnv == null ? "" : appEnv, options);
                envInitSuccess = true;
            } catch (Exception e) {
                log.error("Failed to init PcmCredProviderFactory environment: [{}]", e.toString());
                envInitSuccess = false;
                throw new CredProviderException(CredProviderCode.ErrEnvInit, String.format("Failed to init PcmCredProviderFactory: [%s]",e));
            }
        }
    }

    /**
     * Returns one shared provider per secret name and creates it on first use. Throws
     * CredProviderException if the name is null or does not match the pattern.
     */
    public static PcmCredentialsProvider getPcmCredentialsProvider(String secretName) throws Exception {
        // The name must start with "apsara:pcm" and contain non-empty akid, dst_endpoint and sk
        // segments, in that order.
        String pattern = "^apsara:pcm.*:akid:.+:dst_endpoint:.+:sk:.+$";

        if (secretName == null || !secretName.startsWith("apsara:pcm") || !Pattern.matches(pattern, secretName)){
            log.error("Invalid secretArn format. Please make sure it follows the specified format: apsara:pcm:akid:<accessKeyID>:dst_endpoint:<gatewayCode>\n:sk:<accessKeySecret>. Invalid input secretName: [{}]", secretName);
            throw new CredProviderException(CredProviderCode.ErrInvalidSecretName);
        }
        String key = "PcmCredentialsProvider:"+secretName;
        // If credentials provider does not exist in cache, create and store it
        PcmCredentialsProvider provider = credentialsProviderCache.get(key);
        // Fast path without the lock for providers already cached.
        if(provider != null){
            return provider;
        }
        // The second lookup under the lock stops two threads from both constructing a provider for
        // the same name.
        synchronized(lock) {
            provider = credentialsProviderCache.get(key);
            if(provider != null){
                return provider;
            }
            provider = new PcmCredentialsProvider(secretName);
            credentialsProviderCache.put(key, provider);
            return provider;
        }
    }

}
