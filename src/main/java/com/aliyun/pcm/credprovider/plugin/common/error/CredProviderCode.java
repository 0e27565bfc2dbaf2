/*
 * Fixed SDK error codes, each pairing a code string identical to its constant name with an English
 * message for environment setup or secret ARN format failures.
 */
package com.aliyun.pcm.credprovider.plugin.common.error;

// SDK 错误码
public enum CredProviderCode {
  ErrEnvInit("ErrEnvInit", "Failed to initialize pcm sdk environment."),
  ErrInvalidSecretName("ErrInvalidSecretName", "Invalid secretArn format.");

  private final String code;
  private final String msg;

  CredProviderCode(String code, String msg) {
    this.code = code;
    this.msg = msg;
  }

  public String getCode() {
    return code;
  }

  public String getMsg() {
    return msg;
  }
}
