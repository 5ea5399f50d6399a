/*
 * Central logging front end. Each level method checks its threshold, decorates the tag, can copy
 * the line to a LogReporter, and then sends it to exactly one of two sinks. That sink is the
 * external ILogger when one is set and the debug system property is not "true"; otherwise it is
 * logcat, split into 4000-character chunks, plus the optional upload logger. Thresholds combine an
 * internal level, an external level that matters only for debug and verbose, and logcat's own
 * isLoggable on the tcgsdk tag. All configuration is held in static fields written by the setters.
 */
package com.tencent.tcgsdk;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.tcgsdk.api.ILogger;
import com.tencent.tcgsdk.api.LogLevel;
import com.tencent.tcgsdk.internal.LogReporter;
import com.tencent.tcgsdk.internal.log.LogWriter;
import com.tencent.tcgsdk.internal.util.SystemUtil;

public class TLog {
  /**
   * Maximum number of characters per logcat entry; logMany splits longer messages.
   */
  private static final int LOGCAT_LEN_LIMIT = 4000;
  @NonNull
  public static String LOGCAT_TAG_LOG_LEVEL = "tcgsdk";
  @NonNull public static String LOGCAT_TAG_DEBUG_LOG = "debug";
  @NonNull public static String LOGCAT_TAG_DEBUG_VIEW = "debug_view";
  @NonNull public static String LOGCAT_TAG_DUMP_CURSOR = "cursor";
  @NonNull public static String LOGCAT_TAG_DEBUG_POINTER = "pointer";
  private static String TAG_PREFIX = "TCGLOG";
  /**
   * Android priority constants, where a lower value is more verbose (VERBOSE 2 up to ERROR 6). A
   * call is logged when its priority is at or above this value.
   */
  private static int mInternalLogLevel = Log.INFO;
  /**
   * Only isDebug and isVerbose consult this level. It can lower the debug and verbose thresholds
   * but never affects info, warn or error.
   */
  private static int mExternalLogLevel = Log.INFO;
  @Nullable private static ILogger sExtLogger = null;
  private static ILogger sUploadLogger;
  private static LogReporter mReporter;

  private interface IOutput {
    void output(String tag, final String msg);
  }

  /**
   * Messages up to the limit go out as one entry, and longer ones are cut into consecutive slices.
   */
  private static void logMany(@NonNull IOutput log, String tag, @NonNull String msg) {
    if (msg.length() <= LOGCAT_LEN_LIMIT) {
      log.output(tag, msg);
      return;
    }
    // For example, a 9000-character message gives chunkCount 2 and is written as [0,4000),
    // [4000,8000) and [8000,9000); an 8000-character one gives chunkCount 1 and no empty entry.
    int chunkCount = (msg.length() - 1) / LOGCAT_LEN_LIMIT;
    for (int i = 0; i <= chunkCount; i++) {
      int max = LOGCAT_LEN_LIMIT * (i + 1);
      if (max >= msg.length()) {
        log.output(tag, msg.substring(LOGCAT_LEN_LIMIT * i));
      } else {
        log.output(tag, msg.substring(LOGCAT_LEN_LIMIT * i, max));
      }
    }
  }

  /**
   * Default sink with one IOutput per Android Log priority, so that logMany can chunk a message
   * without knowing which priority it writes.
   */
  private static final ILogger sDEFAULT_LOG = new ILogger() {

    private final IOutput logV = new IOutput() {
      @Override
      public void output(String tag, @NonNull String msg) {
        Log.v(tag, msg);
      }
    };
    private final IOutput logI = new IOutput() {
      @Override
      public void output(String tag, @NonNull String msg) {
        Log.i(tag, msg);
      }
    };
    private final IOutput logD = new IOutput() {
      @Override
      public void output(String tag, @NonNull String msg) {
        Log.d(tag, msg);
      }
    };
    private final IOutput logE = new IOutput() {
      @Override
      public void output(String tag, @NonNull String msg) {
        Log.e(tag, msg);
      }
    };
    private final IOutput logW = new IOutput() {
      @Override
      public void output(String tag, @NonNull String msg) {
        Log.w(tag, msg);
      }
    };

    @Override
    public void v(String tag, @NonNull String msg) {
      TLog.logMany(logV, tag, msg);
    }

    @Override
    public void d(String tag, @NonNull String msg) {
      TLog.logMany(logD, tag, msg);
    }

    @Override
    public void i(String tag, @NonNull String msg) {
      TLog.logMany(logI, tag, msg);
    }

    @Override
    public void e(String tag, @NonNull String msg) {
      TLog.logMany(logE, tag, msg);
    }

    @Override
    public void w(String tag, @NonNull String msg) {
      TLog.logMany(logW, tag, msg);
    }
  };

  private TLog() {
  }

  public static void setTagPrefix(String prefix) {
    TAG_PREFIX = prefix;
  }

  public static void setLogger(ILogger logger) {
    sExtLogger = logger;
  }

  public static void setUploadLogger(ILogger logger) {
    sUploadLogger = logger;
  }

  public static void setReporter(LogReporter reporter) {
    mReporter = reporter;
  }

  @NonNull
  private static String tag(@NonNull String tag) {
    String tmp = tag;
    if (mInternalLogLevel <= Log.DEBUG) {
      StackTraceElement[] sts = Thread.currentThread().getStackTrace();
      int i = 2;
      while (i < sts.length && "TLog.java".equals(sts[i].getFileName())) {
        i++;
      }
      tag = sts[i].getFileName() + ":" + sts[i].getLineNumber();
      tmp = tag.contains(tmp) ? "" : ":" + tmp;

      return "[" + TAG_PREFIX + "]" + tag + tmp;
    }
    return "[" + TAG_PREFIX + "]" + tmp;
  }

  public static void setInternalLogLevel(int level) {
    mInternalLogLevel = level;
    // This line is logged through i, so it appears only when the new level still passes isInfo.
    i("TLog", "set debug level:" + level);
  }

  public static void setExternalLogLevel(@NonNull LogLevel level) {
    // Only DEBUG and VERBOSE lower the external threshold; every other LogLevel resets it to INFO.
    switch ( level){
      case DEBUG:
        mExternalLogLevel = Log.DEBUG;
        break;
      case VERBOSE:
        mExternalLogLevel = Log.VERBOSE;
        break;
      default:
        mExternalLogLevel = Log.INFO;
    }
    i("TLog", "set debug level(ex):" + level);
  }

  /**
   * True if any of the three sources allows verbose output, so isLoggable on the tcgsdk tag can
   * enable it even when both levels are INFO.
   */
  public static boolean isVerbose() {
    return mInternalLogLevel <= Log.VERBOSE
        || mExternalLogLevel <= Log.VERBOSE
        || Log.isLoggable(LOGCAT_TAG_LOG_LEVEL, Log.VERBOSE);
  }

  public static boolean isDebug() {
    return mInternalLogLevel <= Log.DEBUG
        || mExternalLogLevel <= Log.DEBUG
        || Log.isLoggable(LOGCAT_TAG_LOG_LEVEL, Log.DEBUG);
  }
  
  /**
   * Unlike isDebug and isVerbose, the warn, error and info checks ignore the external level.
   */
  private static boolean isWarn() {
    return mInternalLogLevel <= Log.WARN || Log.isLoggable(LOGCAT_TAG_LOG_LEVEL, Log.WARN);
  }

  private static boolean isError() {
    return mInternalLogLevel <= Log.ERROR || Log.isLoggable(LOGCAT_TAG_LOG_LEVEL, Log.ERROR);
  }

  private static boolean isInfo() {
    return mInternalLogLevel <= Log.INFO || Log.isLoggable(LOGCAT_TAG_LOG_LEVEL, Log.INFO);
  }

  /**
   * Reads the log.tag.debug system property. When it is "true", the external logger is bypassed
   * and output goes to logcat and the upload logger instead.
   */
  private static boolean enableLogFromAdb() {
    return "true".equalsIgnoreCase(SystemUtil.getSysProperty("log.tag." + LOGCAT_TAG_DEBUG_LOG, ""));
  }

  public static boolean enableDebugViewFromAdb() {
    return "true"
        .equalsIgnoreCase(SystemUtil.getSysProperty("log.tag." + LOGCAT_TAG_DEBUG_VIEW, ""));
  }

  public static void d(String tag, String logs) {
    d(false, tag, logs);
  }

  /**
   * Reporting happens before the sink is chosen and uses the decorated tag, so the reporter gets
   * the line whichever sink writes it. The post flag has no effect when the level check fails.
   */
  public static void d(boolean post, String tag, @NonNull String log) {
    if (isDebug()) {
      tag = tag(tag);
      if (post) {
        postReport(tag, log);
      }
      // The upload logger receives lines only on the logcat path, never alongside the external
      // logger.
      if (null != sExtLogger && !enableLogFromAdb()) {
        sExtLogger.d(tag, log);
      } else {
        sDEFAULT_LOG.d(tag, log);
        if (null != sUploadLogger) {
          sUploadLogger.d(tag, log);
        }
      }
    }
  }

  /**
   * The line is dropped when no reporter has been set. Otherwise the tag and message are joined by
   * two spaces.
   */
  private static void postReport(String tag, String log) {
    if (null != mReporter) {
      mReporter.put(tag + "  " + log);
    }
  }
  
  public static void w(String tag, String logs) {
    w(false, tag, logs);
  }
  
  public static void w(boolean post, String tag, @NonNull String log) {
    if (isWarn()) {
      tag = tag(tag);
      if (post) {
        postReport(tag, log);
      }
      if (null != sExtLogger && !enableLogFromAdb()) {
        sExtLogger.w(tag, log);
      } else {
        sDEFAULT_LOG.w(tag, log);
        if (null != sUploadLogger) {
          sUploadLogger.w(tag, log);
        }
      }
    }
  }  

  /**
   * Verbose has no post variant, so verbose lines never reach the reporter.
   */
  public static void v(String tag, @NonNull String log) {
    if (isVerbose()) {
      tag = tag(tag);
      if (null != sExtLogger && !enableLogFromAdb()) {
        sExtLogger.v(tag, log);
      } else {
        sDEFAULT_LOG.v(tag, log);
        if (null != sUploadLogger) {
          sUploadLogger.v(tag, log);
        }
      }
    }
  }

  public static void e(String tag, String logs) {
    e(false, tag, logs);
  }

  public static void e(boolean post, String tag, @NonNull String log) {
    if (isError()) {
      tag = tag(tag);
      if (post) {
        postReport(tag, log);
      }
      if (null != sExtLogger && !enableLogFromAdb()) {
        sExtLogger.e(tag, log);
      } else {
        sDEFAULT_LOG.e(tag, log);
        if (null != sUploadLogger) {
          sUploadLogger.e(tag, log);
        }
      }
    }
  }

  public static void i(String tag, String logs) {
    i(false, tag, logs);
  }

  public static void i(boolean post, String tag, @NonNull String log) {
    if (isInfo()) {
      tag = tag(tag);
      if (post) {
        postReport(tag, log);
      }
      if (null != sExtLogger && !enableLogFromAdb()) {
        sExtLogger.i(tag, log);
      } else {
        sDEFAULT_LOG.i(tag, log);
        if (null != sUploadLogger) {
          sUploadLogger.i(tag, log);
        }
      }
    }
  }

  /**
   * Uses the same condition that selects the logcat path in the level methods. When an external
   * logger is active and the property is not "true", LogWriter is left untouched.
   */
  public static void stop() {
    if (null == sExtLogger || enableLogFromAdb()) {
      LogWriter.getInstance().stop();
    }
  }

  /**
   * Reports at any level, unlike the post flag on the level methods, and writes nothing to either
   * sink.
   */
  public static void post(String tag, @NonNull String log) {
      tag = tag(tag);
      postReport(tag, log);
  }
}
