/*
 * Lets Glide read a ByteBuffer again from its start. The nested factory builds one rewinder per
 * buffer, and each rewindAndGet returns that same buffer.
 */
package app.glide.data;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Rewinds a ByteBuffer to its start before handing it out.
 */
public class ByteBufferFetcher implements DataRewinder<ByteBuffer> {

    private final ByteBuffer buffer;

    public ByteBufferFetcher(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void cleanup() {
        // Nothing to release.
    }

    /**
     * Only the position is reset to zero; the limit and contents are left as they are. Casting to
     * Buffer binds the call to Buffer.position rather than the covariant ByteBuffer override added
     * in Java 9.
     */
    @NonNull
    @Override
    public ByteBuffer rewindAndGet() {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * Factory class for creating {@code ByteBufferFetcher} instances.
     */
    public static class ByteBufferFetcherFactory implements DataRewinder.Factory<ByteBuffer> {

        @NonNull
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @NonNull
        @Override
        public DataRewinder<ByteBuffer> build(ByteBuffer data) {
            return new ByteBufferFetcher(data);
        }
    }
}
