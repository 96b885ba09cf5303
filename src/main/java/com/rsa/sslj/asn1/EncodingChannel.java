package com.rsa.sslj.asn1;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.WritableByteChannel;

/**
 * Channel that collects written bytes into chunks of {@code BUFFER_SIZE} bytes
 * and passes each chunk to a {@link TlvWriter}.
 */
public final class EncodingChannel implements WritableByteChannel {
    private static final int BUFFER_SIZE = 1000; // bytes buffered before writing

    private final int tag;

    private TlvWriter writer;

    /** Buffer for accumulating partial primitives. */
    private ByteBuffer pending;

    private boolean open = true;

    EncodingChannel(int outputTag, int tag, TlvWriter writer) {
        this.tag = tag;
        this.writer = writer;

        // -1 selects the channel's own tag
        if (outputTag == -1) {
            outputTag = tag;
        }

        if (writer.beginConstructed(outputTag, -1L) != null)
            throw new UnsupportedOperationException("Output selection not supported by OctetStringEncoder.");
    }

    // ==================
    // public methods
    // ==================

    public int write(ByteBuffer src) throws IOException {
        if (!open)
            throw new ClosedChannelException();

        int rem = src.remaining();
        int limit = src.limit();

        while (src.hasRemaining()) {
            if (pending == null) {
                pending = ByteBuffer.allocate(BUFFER_SIZE);
            }

            int pendingRemaining = Math.min(src.remaining(), pending.remaining());

            // limit the source to what still fits into the pending buffer
            src.limit(src.position() + pendingRemaining);
            pending.put(src);
            // set the limit back
            src.limit(limit);

            if (!pending.hasRemaining()) {
                pending.rewind();
                writer.primitive(tag, pending);
                pending = null;
            }
        }

        return rem;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        if (!open)
            return;
        open = false;

        if (pending != null) {
            pending.flip();
            writer.primitive(tag, pending);
            pending = null;
        }
        writer.endConstructed();
    }
}
