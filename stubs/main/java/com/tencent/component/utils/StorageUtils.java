/*
 * Stand-in for the storage helper of a separate utility library that can't be had here: only the
 * two calls LogWriter makes, reading free space from android.os.StatFs.
 */
package com.tencent.component.utils;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

    private StorageUtils() {
    }

    /**
     * Free bytes on external storage.
     */
    public static long getExternalRemaining() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    /**
     * Free bytes on the internal data partition.
     */
    public static long getInternalRemaining() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }
}
