/*
 * Turns written ASN.1 content into elements and hands each finished element to an ElementConsumer.
 * Primitive content goes straight through writeTagged as one element built by the encoder's
 * TagDescriptor. Constructed content goes through an ElementWriter whose channel buffers every
 * byte in memory. Only when that channel is closed is the whole body wrapped as one constructed
 * TaggedElement and passed to the consumer, so close must be called once the body is written.
 */
package com.rsa.sslj.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

public final class ChannelEncoder extends AbstractEncoder {

    private final TagDescriptor type;
    private final ElementConsumer consumer;

    ChannelEncoder(TagDescriptor type, ElementConsumer consumer) {
        this.type = type;
        this.consumer = consumer;
    }

    @Override
    public void writeTagged(int tag, ByteBuffer nativeContent) {
        consumer.accept(type.createElement(tag, nativeContent));
    }

    @Override
    public ElementWriter beginConstructed(int actualTag, long explicitLength) {
        // Picks the descriptor for the constructed element: an untagged descriptor (implicit tag
        // -1) accepts any actual tag and derives a new type for it, while a tagged one accepts
        // only its own tag.
        final TagDescriptor actualType;
        final int implicitTag = type.getImplicitTag();
        if (implicitTag == -1) {
            actualType = (TagDescriptor)type.createType(type.getUniversalNumber(), actualTag, null);
        } else if (actualTag == type.getImplicitTag()) {
            actualType = type;
        } else {
            throw new Asn1Exception("Actual tag does not match expected implicit tag. (expected: " +
                TagUtil.describe(type.getImplicitTag()) +
                ", was: " + TagUtil.describe(actualTag) + ')');
        }

        return new ElementWriter(null, new BufferingChannel(actualType, consumer));
    }

    private static class BufferingChannel implements WritableByteChannel {
        private final TagDescriptor type;
        private final ElementConsumer consumer;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private final WritableByteChannel channel = Channels.newChannel(buffer);

        BufferingChannel(TagDescriptor type, ElementConsumer consumer) {
            this.type = type;
            this.consumer = consumer;
        }

        public int write(ByteBuffer src) throws IOException {
            return channel.write(src);
        }

        public boolean isOpen() {
            return true;
        }

        /**
         * The bytes are copied out before the buffer is reset, and the copy is wrapped read-only
         * with the constructed flag set.
         */
        public void close() {
            final byte[] bytes = buffer.toByteArray();
            buffer.reset();
            consumer.accept(new TaggedElement(type, true,
                ByteBuffer.wrap(bytes).asReadOnlyBuffer()));
        }
    }
}
