/*
 * Checked exception carrying the error text of a 4xx reply; ServerException reuses it for other
 * failures.
 */
package com.aliyun.pcm.credprovider.plugin.common.error;

// 请求 PCM server 时客户端一侧的错误（4xx）
public class ClientException extends Exception {
  private String errMsg;

  public ClientException(String errMsg) {
    super(errMsg);
    this.errMsg = errMsg;
  }

  public String getErrMsg() {
    return errMsg;
  }
}
