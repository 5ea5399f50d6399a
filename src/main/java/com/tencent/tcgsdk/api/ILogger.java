package com.tencent.tcgsdk.api;

/**
 * A log sink. Set one with {@code TLog.setLogger} to take the place of logcat and the upload
 * logger; tags reach it already decorated by TLog.
 */
public interface ILogger {
    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void e(String tag, String msg);

    void w(String tag, String msg);
}
