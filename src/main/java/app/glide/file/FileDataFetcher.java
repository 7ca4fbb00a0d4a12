/*
 * Holds a File as a Glide SimpleResource, so get returns that same File.
 */
package app.glide.file;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;

public class FileDataFetcher extends SimpleResource<File> {

    public FileDataFetcher(File model) {
        super(model);
    }
}
