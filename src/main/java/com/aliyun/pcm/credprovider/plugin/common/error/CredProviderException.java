/*
 * Wraps a CredProviderCode and an optional message in a checked exception, and turns other
 * exceptions into one through a static factory.
 */
package com.aliyun.pcm.credprovider.plugin.common.error;

// 包装SDK异常
public class CredProviderException extends Exception {
  private CredProviderCode code;
  private String msg;

  public CredProviderException(CredProviderCode code, String msg) {
    super(msg + "[" + code.getCode() + "]");
    this.code = code;
    this.msg = msg;
  }

  public CredProviderException(CredProviderCode code) {
    super(code.getCode() + ": " + code.getMsg());
    this.code = code;
    this.msg = null;
  }

  /**
   * Rebuilds the same text given to super: the message followed by the bracketed code, or the code
   * and the code's own message when no message was given.
   */
  public String getMsg() {
    if (this.msg != null) {
      return this.msg + "[" + this.code.getCode() + "]";
    }
    return code.getCode() + ": " + code.getMsg();
  }

  public String getCode() {
    return code.getCode();
  }

  // 直接从 SDK 异常构建 CredProviderException
  public static CredProviderException buildCredProviderException(CredProviderCode code, Exception sdkException) {
    // An existing CredProviderException is returned unchanged, so its own code wins over the code
    // argument. Server and client errors contribute their error message, and any other exception
    // its toString.
    if (sdkException instanceof CredProviderException) {
      return (CredProviderException)sdkException;
    }
    if (sdkException instanceof ServerException) {
      return new CredProviderException(code, ((ServerException) sdkException).getErrMsg());
    }
    if (sdkException instanceof ClientException)  {
      return new CredProviderException(code, ((ClientException) sdkException).getErrMsg());
    }

    return new CredProviderException(code, sdkException.toString());
  }
}
