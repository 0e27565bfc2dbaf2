/*
 * Thin facade that builds a PcmSecretCredentialManager for one secret name and forwards each
 * credential request to it.
 */
package com.aliyun.pcm.credprovider.plugin.common.credprovider;

import com.aliyun.pcm.credprovider.plugin.common.cred.PcmCredentials;
import com.aliyun.pcm.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.pcm.credprovider.plugin.core.credmgr.PcmSecretCredentialManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PcmCredentialsProvider {
    private PcmSecretCredentialManager manager;
    private Logger log = LoggerFactory.getLogger(PcmCredentialsProvider.class);

    /**
     * Any exception from the manager's constructor propagates, so no provider exists without a
     * manager.
     */
    public PcmCredentialsProvider(String secretName) throws Exception {
        manager = new PcmSecretCredentialManager(secretName);
    }

    public PcmCredentials getCredentials() throws CredProviderException {
        return manager.getCredentials();
    }
}
