/*
 * Names of event log fields. Each constant's value is the same text as its own name, and getValue
 * returns it.
 */
package com.aliyun.pcm.credprovider.plugin.common.log;

public enum EventLogMessageKeys {

  PcmCostTimeMs("PcmCostTimeMs"),
  PcmErrorMsg("PcmErrorMsg"),
  PcmErrorCode("PcmErrorCode"),
  PcmEndpoint("PcmEndpoint"),
  SecretName("SecretName");

  String value;
  EventLogMessageKeys(String value) {
    this.value = value;
  }
  public String getValue() {
    return this.value;
  }
}
