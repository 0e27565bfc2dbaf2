/*
 * Enumerates four kinds of error: client, server, throttling and unknown.
 */
package com.aliyun.pcm.credprovider.plugin.common.error;

public enum ErrorType {
  Client,
  Server,
  Throttling,
  Unknown
}
