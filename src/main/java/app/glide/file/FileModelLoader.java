/*
 * Decodes a File into itself for Glide. handles accepts every file, and decode ignores the
 * requested size and options, wrapping the file in a FileDataFetcher.
 */
package app.glide.file;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

public class FileModelLoader implements ResourceDecoder<File, File> {

    @Override
    public Resource<File> decode(@NonNull File file, int width, int height, @NonNull Options options) {
        return new FileDataFetcher(file);
    }

    @Override
    public boolean handles(@NonNull File file, @NonNull Options options) {
        return true;
    }
}
