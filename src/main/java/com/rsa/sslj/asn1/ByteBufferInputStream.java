package com.rsa.sslj.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

/**
 * An <code>InputStream</code> that reads directly from a
 * <code>ByteBuffer</code>.
 *
 */
public class ByteBufferInputStream extends InputStream {
    /**
     * Reads advance this buffer's own position, and every other holder of the buffer sees the
     * change.
     */
    private final ByteBuffer buffer;
    private boolean open = true;

    /**
     * Constructs a new <code>ByteBufferInputStream</code> which
     * reads directly from the supplied <code>ByteBuffer</code>.
     *
     * @param buffer The buffer to read from.
     */
    public ByteBufferInputStream(final ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Closes this stream.  Following the invocation of this method,
     * all read calls throw an exception.
     */
    @Override
    public void close() {
        // Only marks the stream closed; the buffer is left untouched.
        open = false;
    }

    /**
     * Reads bytes from this stream.  See the {@link
     * InputStream#read(byte[],int,int) read(byte[], int, int)}
     * method in java.io.InputStream for details.
     */
    @Override
    public int read(final byte[] b,
                    final int off,
                    final int len) throws IOException {
        if (!open) {
            throw new IOException();
        }

        if (!buffer.hasRemaining()) {
            return -1;
        }

        // Fewer bytes than requested are returned when the buffer has fewer remaining.
        final int available = buffer.remaining();

        int count;
        if (available > len) {
            count = len;

            // Temporarily limit the buffer to the bytes being read.
            final int limit = buffer.limit();
            // The limit is narrowed to the requested bytes and then restored, so the rest stays
            // readable by later reads.
            buffer.limit(buffer.position() + count);
            buffer.get(b, off, len);
            buffer.limit(limit);
        } else {
            count = available;
            buffer.get(b, off, count);
        }

        return count;
    }

    /**
     * Reads bytes from this stream.  See the {@link
     * InputStream#read(byte[]) read(byte[])} method in
     * java.io.InputStream for details.
     */
    @Override
    public int read(final byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads a single byte from this stream.  See the {@link
     * InputStream#read() read()} method in java.io.InputStream for
     * details.
     */
    @Override
    public int read() throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }

        if (!buffer.hasRemaining()) {
            return -1;
        }

        // Masking gives 0 to 255, so a 0xFF byte is not mistaken for the -1 end marker.
        return buffer.get() & 0xFF;
    }
}
