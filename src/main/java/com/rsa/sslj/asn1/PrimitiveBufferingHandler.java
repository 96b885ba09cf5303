package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * A handler which buffers incoming primitive types and
 * passes completed TLV triplets to an ancestral handler.
 *
 * <p/>
 *
 * Primitive types normally need to be dealt with in their entirety, not
 * incrementally, unlike constructed types. This class buffers altering events from
 * primitive types in order to present them to ancestral handlers all at once.
 *
 * <p/>
 *
 * This handler forwards events directly to the delegate handler unless
 * event callbacks specific to primitive types are received. While a primitive
 * type is being buffered, only event callbacks specific to primitive
 * types are expected, other events will be rejected.
 *
 * <p/>
 *
 * This class is reusable.
 *
 * <p/>
 *
 * This class is not thread-safe.
 */
public final class PrimitiveBufferingHandler implements TlvWriter {

    /** Delegate handler to receive events. */
    private final TlvWriter delegate;

    /** Buffer to hold primitive type content. */
    private ByteBuffer buffer = null;

    /** Tag of buffered primitive type, only valid when buffer != null. */
    private int tag;

    /** Length of buffered primitive type, only valid when buffer != null. */
    private int length;

    /**
     * Constructs handler that passes events to the specified delegate.
     *
     * @param delegate delegate to forward events.
     */
    PrimitiveBufferingHandler(final TlvWriter delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("handler parameter is null.");
        }

        this.delegate = delegate;
    }

    /** {@inheritDoc} */
    public void beginPrimitive(final int tag, final int length) {
        if (this.buffer != null) {
            throw new CodecException(
                "Received unexpected beginPrimitive event while already buffering a primitive."
                + " (tag: " + Asn1Codec.tagToString(tag) + ", length: " + length + ")");
        } else {
            /*
             * Note: store length for use in validation checks.
             */
            this.tag = tag;
            this.length = length;
            this.buffer = ByteBuffer.allocate(length);
        }
    }

    /** {@inheritDoc} */
    public void updatePrimitiveContent(final ByteBuffer content) {
        if (this.buffer == null) {
            throw new CodecException(
                "Received updatePrimitiveContent event without a previous corresponding beginPrimitive event.");
        } else if (content.remaining() > this.buffer.remaining()) {
            throw new CodecException(
                "Too many content octets provided to updatePrimitiveContent()."
                + " (tag: " + Asn1Codec.tagToString(this.tag) + ", length: " + this.length
                + ", remaining: " + this.buffer.remaining() + ", provided: " + content.remaining() + ")");
        } else {
            this.buffer.put(content);
        }
    }

    /** {@inheritDoc} */
    public void endPrimitive() {
        if (this.buffer == null) {
            throw new CodecException(
                "Received endPrimitive event without a previous corresponding beginPrimitive event.");
        } else if (this.buffer.hasRemaining()) {
            throw new CodecException(
                "Received unexpected endPrimitive event before all content provided."
                + " (tag: " + Asn1Codec.tagToString(this.tag) + ", length: " + this.length
                + ", remaining: " + this.buffer.remaining() + ")");
        } else {
            this.buffer.flip();
            this.delegate.primitive(this.tag, this.buffer);
            this.buffer = null;
        }
    }

    /** {@inheritDoc} */
    public void primitive(final int tag, final ByteBuffer content) {
        if (this.buffer != null) {
            throw new CodecException(
                "Received unexpected primitive event while already buffering a primitive."
                + " (tag: " + Asn1Codec.tagToString(tag)
                + ", buffering tag: " + Asn1Codec.tagToString(this.tag)
                + ", length: " + this.length
                + ", buffered: " + buffer.position() + ")");
        } else {
            this.delegate.primitive(tag, content);
        }
    }

    /** {@inheritDoc} */
    public WriteTarget beginConstructed(final int tag, final long length) {
        if (this.buffer != null) {
            throw new CodecException(
                "Received unexpected beginConstructed event while buffering a primitive.");
        } else {
            return this.delegate.beginConstructed(tag, length);
        }
    }

    /** {@inheritDoc} */
    public void endConstructed() {
        if (this.buffer != null) {
            throw new CodecException(
                "Received unexpected endConstructed event while buffering a primitive.");
        } else {
            this.delegate.endConstructed();
        }
    }

    /** {@inheritDoc} */
    public void preEncoded(final ByteBuffer content) {
        if (this.buffer != null) {
            throw new CodecException(
                "Received unexpected preEncoded event while buffering a primitive.");
        } else {
            this.delegate.preEncoded(content);
        }
    }

}
