/*
 * Holds one log record (message, time, level, tag and thread id) and formats it into text lines
 * with toString. toString splits the message on newlines, drops blank lines, and prefixes each
 * kept line with the time, level, thread id, tag and a number from the static counter shared by
 * all records. The Level constants print as single letters.
 */
package com.tencent.tcgsdk.internal.log;

import androidx.annotation.NonNull;

import com.tencent.tcgsdk.TLog;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicLong;

public class LogData {

    private static final String TAG = "LogData";
    /**
     * Numbers are taken only when lines are formatted, so they follow formatting order, not
     * creation order, and each printed line gets its own number.
     */
    private static final AtomicLong LOG_SEQ = new AtomicLong(0);
    final long mTime;
    final long mTid;
    final Level mLevel;
    final String mTag;
    /**
     * One formatter per record, because SimpleDateFormat is not thread-safe; it uses the default
     * time zone and locale.
     */
    private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final String mMsg;

    LogData(String msg, long time, Level level, String tag, long tid) {
        mTime = time;
        mTid = tid;
        mLevel = level;
        mTag = tag;
        mMsg = msg;
    }

    @Override
    @NonNull
    public String toString() {
        final StringBuilder head = new StringBuilder();
        String logTime = mFormat.format(mTime);
        head.append(logTime)
                .append(" ")
                .append(mLevel)
                .append(" ")
                .append(mTid)
                .append(" ")
                .append(mTag)
                .append(" ");

        StringBuilder content = new StringBuilder();
        // A null message throws on split; the error is logged and whatever was built so far, here
        // nothing, is returned.
        try {
            // Example: "a\n\n b" gives two lines, "a" and " b", each with its own sequence number;
            // a message of only whitespace gives an empty string.
            String[] logs = mMsg.split("\\n");
            for (String l : logs) {
                if (l != null && l.trim().length() > 0) {
                    content.append(head).append(LOG_SEQ.getAndIncrement()).append("\t").append(l).append("\n");
                }
            }
        } catch (Throwable e) {
            TLog.e(TAG, "getPrintableText: " + e.toString());
        }
        return content.toString();
    }

    public enum Level {
        V {
            @NonNull
            @Override
            public String toString() {
                return "V";
            }
        },
        D {
            @NonNull
            @Override
            public String toString() {
                return "D";
            }
        },
        I {
            @NonNull
            @Override
            public String toString() {
                return "I";
            }
        },
        W {
            @NonNull
            @Override
            public String toString() {
                return "W";
            }
        },
        E {
            @NonNull
            @Override
            public String toString() {
                return "E";
            }
        }
    }
}
