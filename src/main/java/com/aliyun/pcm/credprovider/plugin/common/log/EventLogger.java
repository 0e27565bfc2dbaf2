/*
 * An empty class that declares no fields and no methods.
 */
package com.aliyun.pcm.credprovider.plugin.common.log;

public class EventLogger {
}
