/*
 * Public enumeration of three log levels: INFO, DEBUG and VERBOSE.
 */
package com.tencent.tcgsdk.api;

public enum LogLevel {
    INFO,
    DEBUG,
    VERBOSE
}
