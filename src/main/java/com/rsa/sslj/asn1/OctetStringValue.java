/*
 * Holds an OCTET STRING value either as an in-memory read-only buffer or as a channel to be
 * streamed once. Buffered values report their byte count as length and can be retagged, compared,
 * hashed, converted to bytes and encoded any number of times. Streamed values report length -1 and
 * can be encoded only once, after which their channel is closed. Encoding goes through writeValue,
 * which picks DER or BER form.
 */
package com.rsa.sslj.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public final class OctetStringValue extends Asn1Value {

    private final ByteBuffer content;
    private final ReadableByteChannel channel;
    private boolean streamEncoded = false;

    public OctetStringValue(byte[] content, int offset, int length) {
        this(OctetStringType.instance, content, offset, length);
    }

    public OctetStringValue(byte[] content) {
        this(OctetStringType.instance, content);
    }

    public OctetStringValue(ByteBuffer content) {
        this(OctetStringType.instance, content);
    }

    public OctetStringValue(InputStream content) {
        this(OctetStringType.instance, content);
    }

    public OctetStringValue(ReadableByteChannel content) {
        this(OctetStringType.instance, content);
    }

    public OctetStringValue(OctetStringType type, byte[] content, int offset,
            int length) {
        // The array is cloned so later changes by the caller do not leak in; for a 10-byte array
        // with offset 2 and length 3, the slice below keeps exactly bytes 2 to 4.
        this(type, ByteBuffer.wrap(content.clone(), offset, length));
    }

    public OctetStringValue(OctetStringType type, byte[] content) {
        this(type, ByteBuffer.wrap(content.clone()));
    }

    public OctetStringValue(OctetStringType type, ByteBuffer content) {
        super(type, content.remaining(), true);

        // Slicing rebases the view at the current position, so the stored buffer starts at 0 and
        // its limit equals the length passed to super.
        this.content = content.slice().asReadOnlyBuffer();
        this.channel = null;
    }

    public OctetStringValue(OctetStringType type, InputStream content) {
        this(type, Channels.newChannel(content));
    }

    public OctetStringValue(OctetStringType type, ReadableByteChannel content) {
        super(type, -1L, true);

        this.content = null;
        this.channel = content;
    }

    @Override
    Asn1Value retag(AsnType tag) {
        // A channel can be read only once, so a second value cannot share it.
        if (channel != null) {
            throw new CodecException("Streamed OctetStringValues cannot be "
                    + "duplicated.");
        }
        else
            return new OctetStringValue((OctetStringType) tag, content);
    }

    @Override
    void writeValue(TlvWriter writer) {
        if (this.isDerEncodable()) {
            writeDerContent(writer);
        }
        else {
            writeBerContent(writer);
        }
    }

    @Override
    void writeBerContent(TlvWriter writer) {
        try {
            if (channel != null)
                encodeStreamed(writer);
            else
                encodeBuffered(writer);
        }
        catch (IOException e) {
            throw new CodecException(e);
        }
    }

    private void encodeStreamed(TlvWriter writer) throws IOException {
        if (streamEncoded)
            throw new CodecException("Streaming octet string has already been "
                    + "encoded.");
        else {
            try {
                // Set before copying, so even a failed attempt blocks a second encode.
                streamEncoded = true;
                WritableByteChannel buffer = new EncodingChannel(
                        type.getImplicitTag(), type.getUniversalTag(), writer);

                BytesUtil.copyChannel(channel, buffer);

                buffer.close();
            }
            finally {
                // The source channel is closed whether or not the copy succeeds.
                channel.close();
            }
        }
    }

    private void encodeBuffered(TlvWriter writer) throws IOException {
        // 4 is the universal tag number of OCTET STRING
        WritableByteChannel buffer = new EncodingChannel(type.getImplicitTag(),
                4, writer);

        // A duplicate is written so the stored buffer's position stays put and the value can be
        // encoded again.
        buffer.write(content.duplicate());
        buffer.close();
    }

    @Override
    void writeDerContent(TlvWriter writer) {
        writer.primitive(type.getImplicitTag(), content.duplicate());
    }

    public byte[] toBytes() {
        if (content == null)
            throw new CodecException("Streamed OctetStringValues cannot be "
                    + "converted to bytes.");
        ByteBuffer temp = content.duplicate();
        byte[] buffer = new byte[temp.remaining()];
        temp.get(buffer);
        return buffer;
    }

    public ByteBuffer getBuffer() {
        return content.duplicate();
    }

    /**
     * Streamed values fall back to identity hashing, which matches equals, under which they equal
     * only themselves.
     */
    @Override
    public int hashCode() {
        // ByteBuffer implements hash by value
        return content != null ? content.hashCode() : System.identityHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || (!(obj instanceof OctetStringValue)))
            return false;
        else {
            if (obj == this)
                return true;
            else {
                // ByteBuffer implements equality by value
                OctetStringValue other = (OctetStringValue) obj;

                // Two buffered values are equal when their remaining bytes match; a streamed value
                // on either side yields false here.
                return content != null && content.equals(other.content);
            }
        }
    }

    @Override
    public String toString() {
        if (content == null)
            return "(streamed)";
        return BytesUtil.toAbbreviatedHex(toBytes());
    }
}
