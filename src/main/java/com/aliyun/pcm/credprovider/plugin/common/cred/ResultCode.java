/*
 * Enumerates the outcomes a credential lookup can report, each pairing a three-digit code with a
 * message that PcmCredentials.setResultCode copies onto a credential. Going by the messages, 2xx
 * codes return an unexpired or freshly fetched credential and 3xx return an expired one after a
 * server failure. 401 returns the init credential, and 500 reports an internal error.
 */
package com.aliyun.pcm.credprovider.plugin.common.cred;

public enum ResultCode {
    MEM_UNEXPIRED("201", "Un-expired credential found in memory. Return un-expired credential in memory."),
    MEM_EXPIRED_SERVER_SUCCESS("202", "Expired credential  found in memory. Credential were successfully retrieved  from pcm server. Return credential from pcm server."),
    MEM_NOTFOUND_FILE_NOTFOUND_SERVER_SUCCESS("203", "No credential found in memory or persistent file. Credential were successfully retrieved  from pcm server. Return credential from pcm server."),
    MEM_NOTFOUND_FILE_EXPIRED_SERVER_SUCCESS("204", "No credential found in memory. Expired credential found in persistent file. Credential were successfully retrieved  from pcm server. Return credential from pcm server."),
    MEM_NOTFOUND_FILE_UNEXPIRED("205", "No credential found in memory. Un-expired credential found in persistent file. Return un-expired credential found in persistent file."),
    MEM_EXPIRED_SERVER_FAILED("301", "Credential in memory is expired. Failed to get credential from pcm server. Return expired credential in memory."),
    MEM_NOTFOUND_FILE_EXPIRED_SERVER_FAILED("302", "No credential found in memory. Expired credential found in persistent file. Failed to get credential from pcm server. Return expired credential found in persistent file."),
    MEM_NOTFOUND_FILE_NOTFOUND_SERVER_FAILED("401", "No credential found in memory or persistent file. Failed to get credential from pcm server. Return init credential from secretArn."),
    INTERNAL_ERROR("500", "Internal Error"),
    ;

    private final String code;
    private final String message;

    ResultCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Scans all constants in order; an unknown or null code matches nothing and throws
     * IllegalArgumentException rather than returning null.
     */
    public static ResultCode getByCode(String code) {
        for (ResultCode rc : ResultCode.values()) {
            if (rc.code.equals(code)) {
                return rc;
            }
        }
        throw new IllegalArgumentException("Invalid Code: " + code);
    }
}
