/*
 * Singleton ILogger that writes log records to rotating files on a dedicated handler thread. Each
 * logging call wraps its message in a LogData and posts it to the handler; until start has run and
 * the thread's looper is ready, messages are dropped. The handler thread queues records and, once
 * 300 are queued or a flush message arrives, formats them into a text buffer and writes it through
 * a buffered UTF-8 writer. A new file in external or internal app storage is opened when no writer
 * is open or the current file reaches 200 MB, and creating a file first prunes older ones down to
 * nine.
 */
package com.tencent.tcgsdk.internal.log;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.component.utils.StorageUtils;
import com.tencent.tcgsdk.api.ILogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LogWriter implements ILogger, Handler.Callback {

    /**
     * Log file size, 200M
     */
    private static final int MAX_FILE_SIZE = 200 * 1024 * 1024;
    /**
     * Below this much free space, every log file except the current one is deleted before writing.
     */
    private static final int MIN_REMAINING_BYTES = 300 * 1024 * 1024;
    private static final int FLUSH_THRESHOLD = 300;
    private static final int MEGABYTE = 1024 * 1024;
    /**
     * Any message other than MSG_WRITE_LOG is handled as a flush.
     */
    private static final int MSG_WRITE_LOG = 2;
    private static final int MSG_FLUSH_LOG = 3;
    private static final String FILE_SUFFIX = ".tcglog";
    private static final int LAST_RESERVED_LOG_COUNT = 10;
    private static final String TAG = "LogWriter";
    private static final String PARENT_PATH = "tcglogs";
    public static String SDK_VERSION;
    /**
     * Chooses external app storage (true) or internal app files (false), for both the directory
     * lookup and the free-space check.
     */
    private static boolean sWriteLogToSDCard = true;
    /**
     * Records waiting to be formatted; only the handler thread adds to and drains this queue.
     */
    @NonNull
    private final Queue<LogData> mLogs = new ConcurrentLinkedQueue<>();
    /**
     * Formatted text not yet written; it keeps its contents when no writer can be opened or the
     * write throws, so that text is retried on the next write.
     */
    @NonNull
    private final StringBuffer mLogsBuffer = new StringBuffer();
    private HandlerThread mLogThread;
    private Handler mHandler;
    private WeakReference<Context> mContext;
    @Nullable
    private BufferedWriter mWriter;
    private File mLogFile;
    /**
     * Text put once at the top of the next write, then cleared.
     */
    private String mLogHead;

    private LogWriter() {
    }

    /**
     * The Holder class gives lazy creation on the first call.
     */
    @NonNull
    public static LogWriter getInstance() {
        return Holder.sInstance;
    }

    public static void setWriteToSdCard(boolean enable) {
        sWriteLogToSDCard = enable;
    }

    /**
     * Time and thread id are captured on the calling thread before the hop; without a handler,
     * that is before start's looper is ready, the message is dropped without notice.
     */
    private void sendMsg(String tag, String content, LogData.Level level) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_WRITE_LOG);
            msg.obj = new LogData(content, System.currentTimeMillis(), level, tag,
                    Thread.currentThread().getId());
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void v(String tag, String msg) {
        sendMsg(tag, msg, LogData.Level.V);
    }

    @Override
    public void d(String tag, String msg) {
        sendMsg(tag, msg, LogData.Level.D);
    }

    @Override
    public void i(String tag, String msg) {
        sendMsg(tag, msg, LogData.Level.I);
    }

    @Override
    public void e(String tag, String msg) {
        sendMsg(tag, msg, LogData.Level.E);
    }

    @Override
    public void w(String tag, String msg) {
        sendMsg(tag, msg, LogData.Level.W);
    }

    @Nullable
    private File getParentDir() {
        return sWriteLogToSDCard ? getSDCardParentDir() : getAppParentDir();
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Returns the tcglogs folder under the app's external files dir, creating it when needed, or
     * null when the context is gone, storage is not mounted for writing, or mkdir fails.
     */
    @Nullable
    private File getSDCardParentDir() {
        if (mContext != null) {
            Context context = mContext.get();
            if (context == null) {
                Log.d(TAG, "Context is null!!");
            } else {
                if (!isExternalStorageWritable()) {
                    Log.d(TAG, "SdCard is not writable!!");
                    return null;
                }

                if (!isExternalStorageReadable()) {
                    Log.d(TAG, "SdCard is not readable!!");
                    return null;
                }

                String parentDir = context.getExternalFilesDir(null).getAbsolutePath()
                        + File.separator + PARENT_PATH;
                Log.d(TAG, "parentDir is " + parentDir);
                File dir = new File(parentDir);
                if (dir.exists() || dir.mkdir()) {
                    return dir;
                }
            }
        }
        return null;
    }

    @Nullable
    private File getAppParentDir() {
        if (mContext != null) {
            Context context = mContext.get();
            if (context == null) {
                Log.d(TAG, "Context is null!!");
            } else {
                String parentDir = context.getFilesDir().getAbsolutePath()
                        + File.separator + PARENT_PATH;
                File dir = new File(parentDir);
                if (dir.exists() || dir.mkdir()) {
                    return dir;
                }
            }
        }

        return null;
    }

    /**
     * Formats queued records into the buffer in queue order; since only the handler thread adds to
     * mLogs, the clear afterwards removes only the records already appended.
     */
    private void appendToLogBuffer() {
        Iterator<LogData> iterator = mLogs.iterator();
        while (iterator.hasNext()) {
            mLogsBuffer.append(iterator.next().toString());
        }
        mLogs.clear();
    }

    /**
     * Sets mLogFile as a side effect and returns null when no directory or file can be created.
     */
    private BufferedWriter createWriter() throws FileNotFoundException, UnsupportedEncodingException {
        mLogFile = createLogFile(getParentDir());
        if (mLogFile == null) {
            Log.e(TAG, "cannot create writer.");
            return null;
        }
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mLogFile), "UTF-8"));
    }

    private void doWriteFile() {
        appendToLogBuffer();
        if (mLogsBuffer.length() <= 0) {
            //nothing need to dump to file.
            return;
        }

        if (!TextUtils.isEmpty(mLogHead)) {
            mLogsBuffer.insert(0, mLogHead + "\n" + "\n");
            mLogHead = "";
        }

        try {
            // Free space is measured on the same storage that sWriteLogToSDCard selects for the
            // log directory.
            long remaining = sWriteLogToSDCard ? StorageUtils.getExternalRemaining() : StorageUtils.getInternalRemaining();
            if (remaining < MIN_REMAINING_BYTES) {
                //remove old log files, keeping the current one.
                removeOldLogs(getParentDir(), 0, mLogFile);
            }

            // A writer is opened on the first write, after a flush closed the previous one (so
            // each flush starts a new file on the next write), or once the file reaches
            // MAX_FILE_SIZE. File length counts only bytes the buffered writer has already pushed
            // to disk, so the size check can lag.
            if (mWriter == null || (mLogFile.length() >= MAX_FILE_SIZE)) {
                closeWriterIfNeeded();
                mWriter = createWriter();
            }

            if (mWriter != null) {
                mWriter.write(mLogsBuffer.toString());
                // The buffer is cleared only after the write call returns, so after an exception
                // the same text is retried; the head was already cleared and is not inserted
                // twice.
                mLogsBuffer.setLength(0);
            }
        } catch (Exception e) {
            Log.d(TAG, "do write file failed:" + e.toString());
        }
    }

    public void setLogHead(String msg) {
        mLogHead = msg;
    }

    /**
     * Writes happen only in batches: fewer than 300 records stay in memory until more arrive or a
     * flush message is handled.
     */
    private void addLog(LogData logItem) {
        mLogs.add(logItem);
        if (mLogs.size() >= FLUSH_THRESHOLD) {
            doWriteFile();
        }
    }

    /**
     * The handler is created on the new thread once its looper is ready, so logs sent right after
     * start can still be dropped.
     */
    public void start(Context context) {
        mContext = new WeakReference<>(context);
        mLogThread = new HandlerThread("LogWriter-Thread") {
            @Override
            protected void onLooperPrepared() {
                Looper logLooper = mLogThread.getLooper();
                if (logLooper != null) {
                    mHandler = new Handler(logLooper, LogWriter.this);
                }
            }
        };
        mLogThread.start();
    }

    /**
     * Schedules a flush three seconds later that writes queued records and closes the file; the
     * thread keeps running, and later logs open a new file.
     */
    public void stop() {
        final int FLUSH_DELAY = 3 * 1000;
        mHandler.sendEmptyMessageDelayed(MSG_FLUSH_LOG, FLUSH_DELAY);
    }

    private void closeWriterIfNeeded() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                Log.d(TAG, "close writer failed:" + e.toString());
            }
            mWriter = null;
        }
    }

    private void flushLogs() {
        doWriteFile();
        closeWriterIfNeeded();
    }

    /**
     * Returning false lets Handler fall back to its own handleMessage, which does nothing for the
     * plain Handler used here.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MSG_WRITE_LOG: {
                addLog((LogData) msg.obj);
                break;
            }
            default:
                Log.d(TAG, "Msg flush log");
                flushLogs();
                break;
        }
        return false;
    }

    @Nullable
    private File getLogFile() {
        File parentDir = getParentDir();
        if (parentDir == null) {
            return null;
        }

        File[] files = parentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(@NonNull File pathname) {
                return pathname.getName().indexOf(FILE_SUFFIX) > 0;
            }
        });

        if (files == null || files.length == 0) {
            return null;
        }

        if (files.length == 1) {
            return files[0];
        }

        Arrays.sort(files);
        Log.w(TAG, "Number of Log file is " + files.length);

        return files[files.length - 1];
    }

    /**
     * Names sort by SDK version, then process id, then start time to the second, so name order
     * matches age only among files from the same version and process. Two files created in the
     * same second get the same name, so createNewFile fails for the second and no writer is
     * opened.
     */
    @NonNull
    private String logName() {
        return SDK_VERSION + "_" + android.os.Process.myPid() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.ENGLISH).format(new Date()) + FILE_SUFFIX;
    }

    /**
     * Deletes all but the last keepCount files in name order, never deleting exceptFile.
     * Example: 12 files with a count of 9 delete the first 3.
     */
    private void removeOldLogs(File parentDir, int keepCount, File exceptFile) {
        if (parentDir == null) {
            return;
        }

        String[] files = parentDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, @NonNull String name) {
                return name.endsWith(FILE_SUFFIX);
            }
        });

        if (files == null) {
            return;
        }

        if (files.length <= keepCount) {
            return;
        }

        Arrays.sort(files);

        // A skipped exceptFile still uses one of the deletion slots, so a keepCount of 0 deletes
        // every file except it.
        for (int i = 0; i < files.length - keepCount; ++i) {
            File f = new File(parentDir.getAbsolutePath() + File.separator + files[i]);
            if (f.equals(exceptFile)) {
                continue;
            }
            if (!f.delete()) {
                Log.d(TAG, "delete file:" + f + " failed!");
            }
        }
    }

    /**
     * Pruning to LAST_RESERVED_LOG_COUNT - 1 before adding the new file leaves at most ten files,
     * as long as the deletes succeed.
     */
    @Nullable
    private File createLogFile(@Nullable File parentDir) {
        File file = null;
        // create file
        if (parentDir != null && parentDir.exists()) {
            //remove oldest log files.
            removeOldLogs(parentDir, LAST_RESERVED_LOG_COUNT - 1, null);
            String fullName = logName();
            file = new File(parentDir, fullName);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
                Log.e(TAG, "creat log file failed:" + e.getMessage());
            }
            Log.w(TAG, "create file " + fullName + " failed.");
        } else {
            Log.e(TAG, "parent dir is not exists.");
        }

        return null;
    }

    /**
     * Class-loading rules create the instance on the first getInstance call, and only once even
     * under concurrent first calls.
     */
    private static class Holder {
        static final LogWriter sInstance = new LogWriter();
    }

}
