/*
 * Wraps a non-null byte array as a Glide Resource. Its size is the array length, and recycle
 * releases nothing, so the same array stays readable through get even after recycling.
 */
package app.glide.data;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class ByteArrayFetcher implements Resource<byte[]> {

    private final byte[] bytes;

    public ByteArrayFetcher(byte[] data) {
        bytes = Preconditions.checkNotNull(data);
    }

    @Override
    public int getSize() {
        return bytes.length;
    }

    @Override
    public void recycle() {
        // do nothing
    }

    @NonNull
    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @NonNull
    @Override
    public byte[] get() {
        return bytes;
    }
}
