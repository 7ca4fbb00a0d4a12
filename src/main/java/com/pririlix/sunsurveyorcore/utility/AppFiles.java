package com.pririlix.sunsurveyorcore.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  Provides easy access to the app's file locations.
 */
@SuppressLint("NewApi")
public class AppFiles {
    public final static String FILE_PREFIX = "DorreVan_";

    public static String createTimestampedName(String filenameSuffix) {
        // The pattern has no separators that are unsafe in file names, and it uses the device's
        // default time zone. Names made within the same second are identical.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        String dateText = dateFormatter.format(new Date());
        return FILE_PREFIX + dateText + filenameSuffix;
    }

    public static File getExternalFile(Context context, String filename) {
        // getExternalFilesDir can return null when storage is unavailable; File then resolves the
        // name as a relative path.
        return new File(context.getExternalFilesDir(null), filename);
    }

    public static File getPicturesFile(Context context, String filename) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename);
    }

    /**
     * Local cache storage (app private)
     * @param context application context
     * @param filename filename/path relative to context's cacheDir
     * @return File representing the given path in local cache storage
     */
    public static File getCacheFile(Context context, String filename) {
        return new File(context.getCacheDir(), filename);
    }

    public static File getInternalFile(Context context, String filename) {
        return new File(context.getFilesDir(), filename);
    }
}
