/*
 * Declares the one operation for getting credentials, which can fail with CredProviderException.
 */
package com.aliyun.pcm.credprovider.plugin.core.credmgr;

import com.aliyun.pcm.credprovider.plugin.common.cred.PcmCredentials;
import com.aliyun.pcm.credprovider.plugin.common.error.CredProviderException;

public interface CredentialManager {

    PcmCredentials getCredentials() throws CredProviderException;
}
