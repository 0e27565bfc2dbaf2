/*
 * Subclass of ClientException, so catching ClientException also catches server failures.
 */
package com.aliyun.pcm.credprovider.plugin.common.error;

// PCM server 一侧的错误（5xx）
public class ServerException extends ClientException {

  public ServerException(String errMsg) {
    super(errMsg);
  }
}
