package com.rsa.sslj.asn1;

import java.io.BufferedOutputStream;
import java.io.Closeable;

/**
 * A {@link BufferedOutputStream} with a buffer of 1000 bytes that
 * writes to an {@link EncodingOutputStream}.
 */
public final class BufferedEncoderStream extends BufferedOutputStream {
    /**
     * Constructs a <code>BufferedEncoderStream</code> over an
     * <code>EncodingOutputStream</code> created with the specified
     * <code>expectedTagClass</code>, <code>expectedTag</code> and
     * encoder.
     *
     * @param expectedTagClass The expected tag class.
     * @param expectedTag The expected tag.
     * @param encoder The encoder to encode the resulting value.
     */
    public BufferedEncoderStream(final int expectedTagClass,
                                 final int expectedTag,
                                 final Encoder encoder) {
        // No extra object is closed together with this stream.
        this(expectedTagClass, expectedTag, encoder, null);
    }

    /**
     * Constructs a <code>BufferedEncoderStream</code> over an
     * <code>EncodingOutputStream</code> created with the specified
     * <code>expectedTagClass</code>, <code>expectedTag</code>,
     * encoder and closeable.
     *
     * @param expectedTagClass The expected tag class.
     * @param expectedTag The expected tag.
     * @param encoder The encoder to encode the resulting value.
     * @param toBeClosed The object to be closed when this stream is closed.
     */
    public BufferedEncoderStream(final int expectedTagClass,
                                 final int expectedTag,
                                 final Encoder encoder,
                                 final Closeable toBeClosed) {
        // Writes shorter than 1000 bytes collect in the buffer and reach the encoder only when the
        // buffer fills, on flush or on close. Close flushes before it closes the underlying
        // stream. A single write of 1000 bytes or more bypasses the buffer.
        super(new EncodingOutputStream(expectedTagClass,
                                       expectedTag,
                                       encoder,
                                       toBeClosed),
              1000);
    }
}
