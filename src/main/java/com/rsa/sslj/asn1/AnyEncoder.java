package com.rsa.sslj.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

public final class AnyEncoder extends AsnEventSink {
    private final AnyType type;
    private final ValueConsumer content;

    AnyEncoder(AnyType type, ValueConsumer content) {
        this.type = type;
        this.content = content;
    }

    @Override
    public void primitive(int tag, ByteBuffer data) {
        content.onValue(type.decodeValue(tag, data));
    }

    @Override
    public WriteTarget beginConstructed(int tag, long length) {
        AnyType newType;

        // The TLV header needs to be included in the value, so we need to
        // handle implicit tagging.
        if (this.type.getImplicitTag() == -1) {
            // It is an untagged type, apply the incoming tag.
            newType = (AnyType) type.copyWith(type.getExplicitTag(), tag, null);
        }
        else if (tag == this.type.getImplicitTag()) {
            // The type is tagged with the matching tag.
            newType = this.type;
        }
        else {
            // The tag does not match.
            throw new CodecException("Actual tag does not match expected "
                    + "implicit tag. (expected: "
                    + Asn1Codec.tagToString(this.type.getImplicitTag()) + ", was: "
                    + Asn1Codec.tagToString(tag) + ')');
        }

        return new WriteTarget(null, new ContentChannel(newType, content));
    }

    // Collects the streamed content and delivers it as one value on close.
    private static class ContentChannel implements WritableByteChannel {
        private final AnyType type;
        private final ValueConsumer encoder;

        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private final WritableByteChannel channel = Channels.newChannel(buffer);

        ContentChannel(AnyType type, ValueConsumer encoder) {
            this.type = type;
            this.encoder = encoder;
        }

        public int write(ByteBuffer src) throws IOException {
            return channel.write(src);
        }

        public boolean isOpen() {
            return true;
        }

        public void close() {
            byte[] bytes = buffer.toByteArray();

            buffer.reset();
            encoder.onValue(new RawValue(type, true, ByteBuffer.wrap(bytes)
                    .asReadOnlyBuffer()));
        }
    }
}
