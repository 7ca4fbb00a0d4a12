/*
 * Writes bitmaps as JPEGs into the device's shared picture collection by two routes.
 * saveImageToGallery inserts a MediaStore row first and streams the JPEG into its content URI,
 * held pending on Android Q and later until written. It then copies the stored image into an app
 * cache file and returns that copy. saveImageWithGps writes the file itself under the public
 * Pictures album folder, adds GPS EXIF, then registers it through addToGallery. Both recycle the
 * bitmap, so callers cannot draw it afterwards.
 */
package com.pririlix.sunsurveyorcore.utility;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import androidx.annotation.NonNull;

import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;

import logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lint's NewApi check is silenced for the whole class; the Q-only columns are guarded by SDK
 * checks in saveImageToGallery.
 */
@SuppressLint({"NewApi", "NewApi"})
public class GalleryHelper {
    public static final String ALBUM_NAME = "Sun Surveyor";
    public static final String PICTURES_PATH = "Pictures/";
    public static final String JPEG_EXTENSION = ".jpg";
    public static final String MIME_JPEG = "image/jpeg";
    public static final int JPEG_QUALITY = 90;

    // Registers a file that already exists on disk. The row points at filePath through the DATA
    // column, and the same millisecond timestamp fills all three date columns, as seconds for the
    // added and modified columns. A missing file gives a size of 0.
    public static void addToGallery(Context context, String filePath, long timestamp, String mimeType, Location location, String title, String description) {
        final File file = new File(filePath);
        final ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.DATE_ADDED, timestamp / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, timestamp);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, timestamp / 1000);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        // The size is read from disk at insert time, so the file must already be fully written.
        values.put("_size", file.length());

        if (location != null) {
            values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
        }

        // The row locates the image by its path on disk rather than by content streamed through
        // the resolver.
        values.put(MediaStore.Images.ImageColumns.DATA, filePath);

        context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);

        // Broadcast the Media Scanner Intent to trigger updating the Media Scanner
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The scan request is sent after the insert, with a file Uri built from the same path.
        scanIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri fileUri = Uri.fromFile(file);
        scanIntent.setData(fileUri);
        context.sendBroadcast(scanIntent);
    }

    public static File getPictureFile(String filename, String subDir) {
        // Resolves Pictures/subDir on shared external storage. mkdirs returns false when the
        // folder already exists, which is ignored, and the returned File is only a target that is
        // not created here.
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), subDir);
        path.mkdirs(); // Make sure the path directory exists.
        return new File(path, filename); // Return the file target for the picture.
    }

    public static File saveImageToGallery(Context context, Bitmap bitmap, @NonNull String filename, String title, String description) throws IOException {
        long now = System.currentTimeMillis();

        ContentResolver resolver = context.getContentResolver();

        ContentValues contentValues = new ContentValues();
        contentValues.put(Images.Media.DISPLAY_NAME, filename);
        contentValues.put(Images.Media.MIME_TYPE, MIME_JPEG);

        // RELATIVE_PATH exists only from Android Q, so on older versions MediaStore picks the
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ALBUM_NAME);
        }

        contentValues.put(Images.Media.DATE_TAKEN, now);
        contentValues.put(Images.Media.DATE_ADDED, now / 1000);
        contentValues.put(Images.Media.DATE_MODIFIED, now / 1000);
        contentValues.put(Images.Media.TITLE, title);
        contentValues.put(Images.Media.DESCRIPTION, description);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // IS_PENDING 1 keeps the new item hidden from other apps until it is reset to 0 after
            // the write.
            contentValues.put(Images.Media.IS_PENDING, 1);
        }

        Uri uri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        Logger.log("GalleryHelper.saveImageToGallery: uri: " + uri);
        // A null Uri means no row was created and nothing has been written yet, so the method
        // stops with an IOException.
        if (uri == null) {
            throw new IOException("MediaStore insert failed for " + filename);
        }

        OutputStream stream = resolver.openOutputStream(uri);
        // The compress result is only logged; false does not stop the pending flag from being
        // cleared or the cache copy from being made.
        boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        stream.flush();
        stream.close();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The update resends every value in contentValues, now with IS_PENDING 0, which
            // publishes the item.
            contentValues.put(Images.Media.IS_PENDING, 0);
            resolver.update(uri, contentValues, null, null);
        }

        Logger.log("GalleryHelper.saveImageToGallery:: saved: " + saved);

        // Copy the saved image into a cache file
        File imageCacheFile = AppFiles.getCacheFile(context, filename);

        // Reads the image back through the content URI rather than reusing the bitmap, so the
        // cache copy holds the JPEG bytes the gallery stored.
        FileOutputStream imageOutputStream = new FileOutputStream(imageCacheFile);
        InputStream inputStream = resolver.openInputStream(uri);

        byte[] byteBuffer = new byte[1024];
        int byteCount;
        // Copies in 1 KB chunks until read reports the end of the stream with -1.
        while ((byteCount = inputStream.read(byteBuffer)) > 0) {
            imageOutputStream.write(byteBuffer, 0, byteCount);
        }
        inputStream.close();
        imageOutputStream.close();

        // Recycling frees the pixel memory, so the caller's bitmap cannot be drawn after this
        // returns.
        bitmap.recycle();

        Logger.log("GalleryHelper.saveImageToGallery: written to cache: " + imageCacheFile.length() + " " + imageCacheFile.getAbsolutePath());
        return imageCacheFile;
    }

    // Writes through a plain FileOutputStream into the public Pictures album folder. A failure
    // while writing EXIF is logged and skipped, and the image is still registered.
    public static File saveImageWithGps(Context context, Bitmap bitmap, @NonNull String filename, Location location, String title, String description) throws IOException {
        File imageFile = getPictureFile(filename, ALBUM_NAME);
        FileOutputStream stream = new FileOutputStream(imageFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        stream.flush();
        stream.close();
        Logger.log("GalleryHelper.saveImageToGalleryPMinus(): created saved image file: " + imageFile.length());

        // Write the EXIF GPS data
        try {
            LocationAvailability.writeGpsExif(imageFile, location);
            Logger.log("GalleryHelper.saveImageToGalleryPMinus(): exif saved to image");
        } catch (Exception ex) {
            Logger.log("GalleryHelper.saveImageToGalleryPMinus(): error creating EXIF gps data: " + ex.getMessage());
        }

        // All date columns take the current time, read after the file and EXIF writes, not the
        // time the bitmap was made.
        addToGallery(context, imageFile.getAbsolutePath(), System.currentTimeMillis(), MIME_JPEG, location, title, description);

        bitmap.recycle();

        return imageFile;
    }
}
