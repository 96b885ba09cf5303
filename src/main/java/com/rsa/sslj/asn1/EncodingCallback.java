/*
 * Collects string content events into one value for the consumer. A primitive at the top level
 * passes straight through. Segments inside constructed wrappers, and primitive content that
 * arrives in pieces, are buffered until the outermost value ends.
 */
package com.rsa.sslj.asn1;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Event sink that joins the segments of a constructed string encoding
 * (OCTET STRING or a character string) into one content buffer and passes
 * the resulting value to a consumer.
 */
public final class EncodingCallback extends AsnEventSink {
    private final AsnType type;
    private final ValueConsumer sink;
    private final ByteArrayOutputStream collected = new ByteArrayOutputStream();
    /**
     * Nesting level of open constructed values; while it is above zero, segments are only buffered
     * and nothing is emitted.
     */
    private int depth = 0;

    EncodingCallback(AsnType type, ValueConsumer sink) {
        this.type = type;
        this.sink = sink;
    }

    @Override
    public void beginPrimitive(int tag, int length) {
    }

    @Override
    public void updatePrimitiveContent(ByteBuffer content) {
        append(content);
    }

    @Override
    public void endPrimitive() {
        if (depth == 0) {
            emit();
        }
    }

    @Override
    public void primitive(int tag, ByteBuffer content) {
        if (depth == 0) {
            sink.onValue(type.createValueFromBuffer(content));
        } else {
            append(content);
        }
    }

    @Override
    public WriteTarget beginConstructed(int tag, long length) {
        depth++;
        return null;
    }

    @Override
    public void endConstructed() {
        if (--depth == 0) {
            emit();
        }
    }

    private void append(ByteBuffer content) {
        byte[] bytes = new byte[content.remaining()];
        content.get(bytes);
        collected.write(bytes, 0, bytes.length);
    }

    private void emit() {
        ByteBuffer content = ByteBuffer.wrap(collected.toByteArray());
        // Clearing after the copy lets the next value start empty; a constructed value with no
        // segments yields an empty buffer.
        collected.reset();
        sink.onValue(type.createValueFromBuffer(content));
    }
}
