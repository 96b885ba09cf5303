/*
 * Static entry point for decoding and encoding BER-style ASN.1 data, plus helpers for packed tag
 * values. Decoding turns streams into channels for decodeChannel and byte arrays into ByteBuffers
 * for decodeBuffer. Both feed a fresh BerDecodingChannel, which reports what it parses to a
 * TlvWriter handler. The typed readValue and parseValue variants get that handler from an AsnType
 * and capture the single value it produces through a ValueConsumer. Encoding wraps each target in
 * a LengthUtils over a WritableByteChannel and lets the value write itself through writeBer,
 * writeDer or writeIndefinite. Tags pack a class and a number into one int, which makeTag builds
 * and tagClass and tagNumber take apart.
 */
package com.rsa.sslj.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

public final class Asn1Codec {

    /**
     * Sentinel returned by tagClass and tagNumber. Since makeTag caps the class at 3, no packed
     * tag can equal -1.
     */
    public static final int INVALID_TAG = -1;

    public static final long INDEFINITE_LENGTH = -1;

    public static final int ZERO_TAG = 0;

    public static final int PRIVATE_CLASS_MAX = 3;

    public static final int UNIVERSAL_CLASS = 0;

    public static final int APPLICATION_CLASS = 1;

    public static final int CONTEXT_CLASS = 2;

    public static final int PRIVATE_CLASS = 3;

    public static final int MIN_TAG_NUMBER = 0;

    /**
     * Same value as MAX_TAG_NUMBER: the low 29 bits that hold the tag number.
     */
    public static final int MAX_TAG_VALUE = 0x1FFFFFFF;

    public static final int BOOLEAN_TAG = 1;

    public static final int INTEGER_TAG = 2;

    public static final int BIT_STRING_TAG = 3;

    public static final int OCTET_STRING_TAG = 4;

    public static final int NULL_TAG = 5;

    public static final int OBJECT_IDENTIFIER_TAG = 6;

    public static final int ENUMERATED_TAG = 10;

    public static final int RELATIVE_OID_TAG = 13;

    public static final int SEQUENCE_TAG = 16;

    public static final int SET_TAG = 17;

    public static final int UTF8_STRING_TAG = 12;

    public static final int NUMERIC_STRING_TAG = 18;

    public static final int PRINTABLE_STRING_TAG = 19;

    public static final int TELETEX_STRING_TAG = 20;

    /**
     * Same value as TELETEX_STRING_TAG, so either constant names the same tag and maps to the same
     * name in TAG_NAMES.
     */
    public static final int TELETEX_STRING_ALT_TAG = 20;

    public static final int VIDEOTEX_STRING_TAG = 21;

    public static final int IA5_STRING_TAG = 22;

    public static final int GRAPHIC_STRING_TAG = 25;

    public static final int VISIBLE_STRING_TAG = 26;

    /**
     * Same value as VISIBLE_STRING_TAG.
     */
    public static final int VISIBLE_STRING_ALT_TAG = 26;

    public static final int GENERAL_STRING_TAG = 27;

    public static final int UNIVERSAL_STRING_TAG = 28;

    public static final int BMP_STRING_TAG = 30;

    public static final int UTC_TIME_TAG = 23;

    public static final int GENERALIZED_TIME_TAG = 24;

    /**
     * Not registered in TAG_NAMES, so tagName returns null for it.
     */
    static final int RESERVED_TAG = 29;

    /**
     * This is the upper bound makeTag checks tag numbers against.
     */
    static final int MAX_TAG_NUMBER = 0x1FFFFFFF;

    /**
     * Maps packed tags to display names for tagName. Only universal tags are registered, and since
     * the universal class bits are zero, each key is just the tag number.
     */
    private static final Map TAG_NAMES = new HashMap();

    static {
        TAG_NAMES.put(new Integer(BOOLEAN_TAG), "BOOLEAN");
        TAG_NAMES.put(new Integer(INTEGER_TAG), "INTEGER");
        TAG_NAMES.put(new Integer(BIT_STRING_TAG), "BIT STRING");
        TAG_NAMES.put(new Integer(OCTET_STRING_TAG), "OCTET STRING");
        TAG_NAMES.put(new Integer(NULL_TAG), "NULL");
        TAG_NAMES.put(new Integer(OBJECT_IDENTIFIER_TAG), "OBJECT IDENTIFIER");
        TAG_NAMES.put(new Integer(ENUMERATED_TAG), "ENUMERATED");
        TAG_NAMES.put(new Integer(RELATIVE_OID_TAG), "RELATIVE OID");
        TAG_NAMES.put(new Integer(SEQUENCE_TAG), "SEQUENCE");
        TAG_NAMES.put(new Integer(SET_TAG), "SET");
        TAG_NAMES.put(new Integer(UTF8_STRING_TAG), "UTF8String");
        TAG_NAMES.put(new Integer(NUMERIC_STRING_TAG), "NumericString");
        TAG_NAMES.put(new Integer(PRINTABLE_STRING_TAG), "PrintableString");
        TAG_NAMES.put(new Integer(TELETEX_STRING_TAG), "TeletexString");
        TAG_NAMES.put(new Integer(VIDEOTEX_STRING_TAG), "VideotexString");
        TAG_NAMES.put(new Integer(IA5_STRING_TAG), "IA5String");
        TAG_NAMES.put(new Integer(GRAPHIC_STRING_TAG), "GraphicString");
        TAG_NAMES.put(new Integer(VISIBLE_STRING_TAG), "VisibleString");
        TAG_NAMES.put(new Integer(GENERAL_STRING_TAG), "GeneralString");
        TAG_NAMES.put(new Integer(UNIVERSAL_STRING_TAG), "UniversalString");
        TAG_NAMES.put(new Integer(BMP_STRING_TAG), "BMPString");
        TAG_NAMES.put(new Integer(UTC_TIME_TAG), "UTCTime");
        TAG_NAMES.put(new Integer(GENERALIZED_TIME_TAG), "GeneralizedTime");
    }

    private Asn1Codec() {
    }

    /**
     * The handler null check happens in decodeChannel after the stream is wrapped.
     */
    public static long decodeStream(InputStream inputStream, TlvWriter handler) throws IOException  {
        if (inputStream == null) {
            throw new IllegalArgumentException("inputStream parameter is null.");
        }

        return decodeChannel(Channels.newChannel(inputStream), handler);
    }

    /**
     * Returns how many bytes the decoder consumed. A -1 result from the decoder means input ended
     * inside a value, and it is turned into a CodecException, so callers only ever see a real
     * count.
     */
    public static long decodeChannel(ReadableByteChannel channel, TlvWriter handler) throws IOException  {
        if (channel == null) {
            throw new IllegalArgumentException("channel parameter is null.");
        }

        if (handler == null) {
            throw new IllegalArgumentException("handler parameter is null.");
        }

        final BerDecodingChannel decoder = new BerDecodingChannel(handler);
        final long bytesDecoded = decoder.decodeChannel(channel);
        if (bytesDecoded == -1L) {
            throw new CodecException("EOF on input before entire value has been decoded.");
        }

        return bytesDecoded;
    }

    /**
     * An offset equal to buf.length is accepted and leaves nothing to decode. The return value is
     * the number of bytes consumed; for example, starting at offset 4 and stopping at position 10
     * returns 6.
     */
    public static int decodeBytes(byte buf[], int offset, boolean oneValue, TlvWriter handler) {
        if (buf == null) {
            throw new IllegalArgumentException("buf parameter is null.");
        }

        final int bufLen = buf.length;
        if (offset < 0 || offset > bufLen) {
            throw new IllegalArgumentException("offset parameter is out of bounds: " + offset + " (buf length = " + bufLen + ")");
        }

        final ByteBuffer buffer = ByteBuffer.wrap(buf);
        buffer.position(offset);

        // Handler null checking is left to decodeBuffer.
        decodeBuffer(buffer, oneValue, handler);

        return buffer.position() - offset;
    }

    /**
     * With oneValue set, BerDecodingChannel.decode is asked for a single value; otherwise it
     * decodes what the buffer holds. If it returns false because the data ran out mid-value, this
     * throws CodecException. Either way the caller's position is moved past the consumed bytes.
     */
    public static void decodeBuffer(ByteBuffer buffer, boolean oneValue, TlvWriter handler) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer parameter is null.");
        }

        if (handler == null) {
            throw new IllegalArgumentException("handler parameter is null.");
        }

        final BerDecodingChannel dec = new BerDecodingChannel(handler);
        // Decoding works on a read-only view with its own position, so the handler cannot change
        // the caller's bytes. The view starts at the caller's position and shares its limit.
        final ByteBuffer readOnly = buffer.asReadOnlyBuffer();

        try {
            if (!dec.decode(readOnly, oneValue)) {
                throw new CodecException("End of buffer reached before entire value has been decoded.");
            }
        }
        catch (IOException ex) {
            // should not happen
            throw new CodecException(ex);
        }
        finally {
            // always set parent's buffer position before returning/throwing
            buffer.position(readOnly.position());
        }
    }

    /**
     * Resolves the name through TypeRegistry.DEFAULT, then reads as with an AsnType.
     */
    public static Asn1Value readValue(String typeName, InputStream inputStream) throws IOException {
        return readValue(TypeRegistry.DEFAULT.getType(typeName), inputStream);
    }


    public static Asn1Value readValue(AsnType asn1Type, InputStream inputStream) throws IOException {

        if (inputStream == null) {
            throw new IllegalArgumentException("inputStream parameter is null.");
        }

        return readValue(asn1Type, Channels.newChannel(inputStream));
    }

    public static Asn1Value readValue(String typeName, ReadableByteChannel inChannel) throws IOException {
        return readValue(TypeRegistry.DEFAULT.getType(typeName), inChannel);
    }

    /**
     * Decodes from the channel with a decoder built for asn1Type and returns the value it
     * produces. If the decoder never reports a value, the holder stays empty and null is returned.
     */
    public static Asn1Value readValue(AsnType asn1Type, ReadableByteChannel inChannel) throws IOException {
        if (asn1Type == null) {
            throw new IllegalArgumentException("asn1Type parameter is null.");
        }

        if (inChannel == null) {
            throw new IllegalArgumentException("inChannel parameter is null.");
        }

        // A one-element array lets the anonymous consumer store its result in a final local.
        final Asn1Value[] resultHolder = new Asn1Value[1];

        final ValueConsumer consumer = new ValueConsumer() {
            public void onValue(Asn1Value value) {
                // A second value would replace the first one, so it is rejected and at most one
                // value comes back.
                if (resultHolder[0] != null) {
                    throw new CodecException("Unexpected extra value.");
                }

                resultHolder[0] = value;
            }
        };

        final TlvWriter handler = asn1Type.createDecoder(consumer);
        decodeChannel(inChannel, handler);

        return resultHolder[0];
    }

    public static Asn1Value parseValue(String typeName, byte buf[], int offset, boolean oneValue) {
        return parseValue(TypeRegistry.DEFAULT.getType(typeName), buf, offset, oneValue);
    }


    /**
     * Same bounds rules as decodeBytes, but the wrapped buffer is local, so the caller cannot
     * learn how many bytes were consumed.
     */
    public static Asn1Value parseValue(AsnType asn1Type, byte buf[], int offset, boolean oneValue) {

        if (buf == null) {
            throw new IllegalArgumentException("buf parameter is null.");
        }

        final int bufLen = buf.length;
        if (offset < 0 || offset > bufLen) {
            throw new IllegalArgumentException("offset parameter is out of bounds: " + offset + " (buf length = " + bufLen + ")");
        }

        final ByteBuffer buffer = ByteBuffer.wrap(buf);
        buffer.position(offset);

        return parseValue(asn1Type, buffer, oneValue);
    }


    public static Asn1Value parseValue(String typeName, ByteBuffer buffer, boolean oneValue) {
        return parseValue(TypeRegistry.DEFAULT.getType(typeName), buffer, oneValue);
    }



    /**
     * Buffer counterpart of the channel readValue. Like decodeBuffer, it moves the caller's buffer
     * position past what was decoded.
     */
    public static Asn1Value parseValue(AsnType asn1Type, ByteBuffer buffer, boolean oneValue) {
        if (asn1Type == null) {
            throw new IllegalArgumentException("asn1Type parameter is null.");
        }

        if (buffer == null) {
            throw new IllegalArgumentException("buffer parameter is null.");
        }

        final Asn1Value[] resultHolder = new Asn1Value[1];

        final ValueConsumer consumer = new ValueConsumer() {
            public void onValue(Asn1Value value) {
                if (resultHolder[0] != null) {
                    throw new CodecException("Unexpected extra value.");
                }

                resultHolder[0] = value;
            }
        };

        final TlvWriter handler = asn1Type.createDecoder(consumer);
        decodeBuffer(buffer, oneValue, handler);

        return resultHolder[0];
    }

    /**
     * Decodes one value with AnyType.ANY and returns the content buffer of the RawValue it yields.
     */
    public static ByteBuffer readContents(InputStream inputStream) throws IOException {
        return ((RawValue) readValue(AnyType.ANY, inputStream)).getContentBuffer();
    }


    public static ByteBuffer readContents(ReadableByteChannel channel) throws IOException {
        return ((RawValue) readValue(AnyType.ANY, channel)).getContentBuffer();
    }

    /**
     * Returns the full encoding of the next value (identifier, length and contents) and leaves
     * buffer positioned just after it. With zeroCopy the result is a read-only slice sharing the
     * caller's storage; otherwise it is an independent heap copy positioned at 0.
     */
    public static ByteBuffer extractValueBytes(ByteBuffer buffer, boolean zeroCopy) {
        // The view is taken before decoding, so it keeps the value's starting position while
        // decoding advances buffer.
        final ByteBuffer readOnly = buffer.asReadOnlyBuffer();
        // NullEncodingSink only serves to walk past exactly one value; the events it receives are
        // not kept.
        decodeBuffer(buffer, true, NullEncodingSink.INSTANCE);
        // Limiting the view to the new position makes it cover just this value. For example,
        // starting at 10 with a 7-byte value, the view spans 10 to 17.
        readOnly.limit(buffer.position());
        if (!zeroCopy) {
            final ByteBuffer copy = ByteBuffer.allocate(readOnly.remaining());
            copy.put(readOnly);
            // Rewinding puts the copy's position at 0, so all copied bytes are readable.
            copy.rewind();
            return copy;
        }

        return readOnly.slice();
    }


    public static Asn1Value toValue(String typeName, Object data) {
        return toValue(TypeRegistry.DEFAULT.getType(typeName), data);
    }

    /**
     * The conversion from data to a value, and what data types are accepted, are decided by
     * asn1Type.createValue.
     */
    public static Asn1Value toValue(AsnType asn1Type, Object data) {
        if (asn1Type == null) {
            throw new IllegalArgumentException("asn1Type parameter is null.");
        }

        return asn1Type.createValue(data);
    }

    public static LengthUtils createEncoder(OutputStream outputStream) {
        if (outputStream == null) {
            throw new IllegalArgumentException("outputStream parameter is null.");
        }

        return createEncoder(Channels.newChannel(outputStream));
    }

    public static LengthUtils createEncoder(WritableByteChannel channel) {
        if (channel == null) {
            throw new IllegalArgumentException("channel parameter is null.");
        }

        return new LengthUtils(channel);
    }

    /**
     * The adapter channel appends into the caller's buffer, so encoders advance its position
     * directly. isOpen always reports true and close does nothing, so the buffer stays usable
     * afterwards.
     */
    public static LengthUtils createBufferEncoder(final ByteBuffer buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer parameter is null.");
        }

        final WritableByteChannel channel = new WritableByteChannel() {
            public int write(ByteBuffer src) throws IOException {
                // Everything remaining is reported as written, because a write either copies the
                // whole source or throws.
                final int bytesWritten = src.remaining();
                try {
                    buffer.put(src);
                }
                catch (BufferOverflowException ex) {
                    // ByteBuffer.put throws overflow before copying any of src, but earlier writes
                    // from the same encoding stay in the buffer.
                    throw new CodecException("Buffer overrun.", ex);
                }
                return bytesWritten;
            }

            public boolean isOpen() {
                return true;
            }

            public void close() throws IOException {
            }
        };

        return new LengthUtils(channel);
    }


    /**
     * Writes the value through its writeBer form and returns the encoder's running byte count.
     */
    public static long encodeTo(Asn1Value value, OutputStream outputStream) throws IOException {
        if (value == null) {
            throw new IllegalArgumentException("value parameter is null.");
        }

        final LengthUtils encoder = createEncoder(outputStream);
        value.writeBer(encoder);

        return encoder.getWrittenCount();
    }

    public static long encodeTo(Asn1Value value, WritableByteChannel channel) throws IOException {
        if (value == null) {
            throw new IllegalArgumentException("value parameter is null.");
        }

        final LengthUtils encoder = createEncoder(channel);
        value.writeBer(encoder);

        return encoder.getWrittenCount();
    }


    /**
     * Same offset rule as decodeBytes. The returned count is the number of bytes written starting
     * at offset; running out of room ends in CodecException.
     */
    public static int encodeTo(Asn1Value value, byte[] buf, int offset) {
        if (buf == null) {
            throw new IllegalArgumentException("buf parameter is null.");
        }

        final int bufLen = buf.length;
        if (offset < 0 || offset > bufLen) {
            throw new IllegalArgumentException("offset parameter is out of bounds: " + offset + " (buf length = " + bufLen + ")");
        }

        final ByteBuffer buffer = ByteBuffer.wrap(buf);
        buffer.position(offset);

        return encodeTo(value, buffer);
    }

    /**
     * The count is measured as the change in buffer position, since the adapter channel writes
     * straight into buffer.
     */
    public static int encodeTo(Asn1Value value, ByteBuffer buffer) {
        if (value == null) {
            throw new IllegalArgumentException("value parameter is null.");
        }

        if (buffer == null) {
            throw new IllegalArgumentException("buffer parameter is null.");
        }

        final int start = buffer.position();
        value.writeBer(createBufferEncoder(buffer));

        return buffer.position() - start;
    }

    /**
     * ByteArrayOutputStream grows as needed, so the whole encoding ends up in the returned array.
     */
    public static byte[] encode(Asn1Value value) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            encodeTo(value, outputStream);
        }
        catch (IOException ex) {
            // this should NOT happen
            throw new CodecException(ex);
        }

        return outputStream.toByteArray();
    }

    /**
     * Same as encodeTo but uses the value's writeDer form.
     */
    public static long encodeDerTo(Asn1Value value, OutputStream outputStream) throws IOException {
        if (value == null) {
            throw new IllegalArgumentException("value parameter is null.");
        }

        final LengthUtils encoder = createEncoder(outputStream);
        value.writeDer(encoder);

        return encoder.getWrittenCount();
    }

    public static long encodeDerTo(Asn1Value value, WritableByteChannel channel) throws IOException {
        if (value == null) {
            throw new IllegalArgumentException("value parameter is null.");
        }

        final LengthUtils encoder = createEncoder(channel);
        value.writeDer(encoder);

        return encoder.getWrittenCount();
    }

    /**
     * Same offset rule as the other array overloads.
     */
    public static int encodeDerTo(Asn1Value value, byte[] buf, int offset) {
        if (buf == null) {
            throw new IllegalArgumentException("buf parameter is null.");
        }

        final int bufLen = buf.length;
        if (offset < 0 || offset > bufLen) {
            throw new IllegalArgumentException("offset parameter is out of bounds: " + offset + " (buf length = " + bufLen + ")");
        }

        final ByteBuffer buffer = ByteBuffer.wrap(buf);
        buffer.position(offset);

        return encodeDerTo(value, buffer);
    }

    /**
     * The count comes from the change in buffer position, as in the BER buffer overload.
     */
    public static int encodeDerTo(Asn1Value value, ByteBuffer buffer) {
        if (value == null) {
            throw new IllegalArgumentException("value parameter is null.");
        }

        if (buffer == null) {
            throw new IllegalArgumentException("buffer parameter is null.");
        }

        final int start = buffer.position();
        value.writeDer(createBufferEncoder(buffer));

        return buffer.position() - start;
    }

    /**
     * DER counterpart of encode, returning the bytes from writeDer.
     */
    public static byte[] encodeDer(Asn1Value value) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            encodeDerTo(value, outputStream);
        }
        catch (IOException ex) {
            // this should NOT happen
            throw new CodecException(ex);
        }

        return outputStream.toByteArray();
    }


    /**
     * These encodeCer overloads call the value's writeIndefinite form instead of writeBer or
     * writeDer.
     */
    public static long encodeCerTo(Asn1Value value, OutputStream outputStream) throws IOException {
        if (value == null) {
            throw new IllegalArgumentException("value parameter is null.");
        }

        final LengthUtils encoder = createEncoder(outputStream);
        value.writeIndefinite(encoder);

        return encoder.getWrittenCount();
    }


    public static long encodeCerTo(Asn1Value value, WritableByteChannel channel) throws IOException {
        if (value == null) {
            throw new IllegalArgumentException("value parameter is null.");
        }

        final LengthUtils encoder = createEncoder(channel);
        value.writeIndefinite(encoder);

        return encoder.getWrittenCount();
    }


    /**
     * Same offset rule as the other array overloads.
     */
    public static int encodeCerTo(Asn1Value value, byte[] buf, int offset) {
        if (buf == null) {
            throw new IllegalArgumentException("buf parameter is null.");
        }

        final int bufLen = buf.length;
        if (offset < 0 || offset > bufLen) {
            throw new IllegalArgumentException("offset parameter is out of bounds: " + offset + " (buf length = " + bufLen + ")");
        }

        final ByteBuffer buffer = ByteBuffer.wrap(buf);
        buffer.position(offset);

        return encodeCerTo(value, buffer);
    }


    /**
     * The byte count is measured from the buffer position, as in the other buffer overloads.
     */
    public static int encodeCerTo(Asn1Value value, ByteBuffer buffer) {
        if (value == null) {
            throw new IllegalArgumentException("value parameter is null.");
        }

        if (buffer == null) {
            throw new IllegalArgumentException("buffer parameter is null.");
        }

        final int start = buffer.position();
        value.writeIndefinite(createBufferEncoder(buffer));

        return buffer.position() - start;
    }



    /**
     * Collects the writeIndefinite encoding into a new byte array.
     */
    public static byte[] encodeCer(Asn1Value value) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            encodeCerTo(value, outputStream);
        }
        catch (IOException ex) {
            // this should NOT happen
            throw new CodecException(ex);
        }

        return outputStream.toByteArray();
    }

    /**
     * Puts the class in bits 29 and up and the number in the low 29 bits. For example,
     * contextTag(3) is (2 << 29) | 3 = 0x40000003. Since the class is at most 3, bit 31 stays
     * clear and every packed tag is non-negative.
     */
    public static int makeTag(int tagClass, int tagNumber) {
        if (tagClass < 0 || tagClass > PRIVATE_CLASS_MAX) {
            throw new IllegalArgumentException("Tag class out of range: " + tagClass);
        }

        if (tagNumber < MIN_TAG_NUMBER || tagNumber > MAX_TAG_NUMBER) {
            throw new IllegalArgumentException("Tag value out of range: " + tagNumber);
        }

        return (tagClass << 29) | tagNumber;
    }

    public static int universalTag(int tagValue) {
        return makeTag(UNIVERSAL_CLASS, tagValue);
    }

    public static int applicationTag(int tagValue) {
        return makeTag(APPLICATION_CLASS, tagValue);
    }

    public static int contextTag(int tagValue) {
        return makeTag(CONTEXT_CLASS, tagValue);
    }

    public static int privateTag(int tagValue) {
        return makeTag(PRIVATE_CLASS, tagValue);
    }

    /**
     * Unsigned shift recovers the class bits; INVALID_TAG is passed through unchanged.
     */
    public static int tagClass(int tag) {
        return (tag == INVALID_TAG) ? INVALID_TAG : (tag >>> 29);
    }

    /**
     * Masks off the class bits, leaving the low 29 bits; INVALID_TAG is passed through unchanged.
     */
    public static int tagNumber(int tag) {
        return (tag == INVALID_TAG) ? INVALID_TAG : tag & 0x1FFFFFFF;
    }

    /**
     * Produces a bracketed label. For example, universalTag(16) gives "[UNIVERSAL 16]" and
     * contextTag(0) gives "[0]", since context class has no prefix word.
     */
    public static String tagToString(int tag) {
        if (tag == INVALID_TAG) {
            return "[invalid]";
        }

        // makeTag never sets bit 31, so any other negative value cannot be a packed tag.
        if (tag < 0) {
            return "[illegal tag identifier {" + tag + "}]";
        }

        String result = null;
        switch (tagClass(tag)) {
            case UNIVERSAL_CLASS:
                result = "[UNIVERSAL ";
                break;

            case APPLICATION_CLASS:
                result = "[APPLICATION ";
                break;

            case CONTEXT_CLASS:
                result = "[";
                break;

            case PRIVATE_CLASS:
                result = "[PRIVATE ";
                break;

            // A non-negative tag shifted right by 29 is always 0 to 3, so every class has a case
            // above.
            default:
                // this should never happen
                break;
        }

        result += tagNumber(tag) + "]";
        return result;
    }

    /**
     * Looks up the full packed tag, so only universal tags have names. An application or context
     * tag with the same number, or an unregistered tag, returns null.
     */
    public static String tagName(int tag) {
        return (String) TAG_NAMES.get(new Integer(tag));

    }

    /**
     * Moves the position past one identifier and length header without reading the contents, so
     * afterwards the buffer sits at the first content octet. For example, 0x30 0x82 0x01 0x00
     * advances it by four bytes.
     */
    public static void skipTagAndLength(ByteBuffer buffer) {
        try {
            int b = buffer.get();
            // Low five bits all set mark the multi-octet tag form; the loop then consumes octets
            // until one has its top bit clear, which ends the tag.
            if ((b & 0x1F) == 0x1F) {
                // skip higher tag octets
                while ((buffer.get() & 0x80) != 0x00) {
                }
            }

            b = buffer.get();
            // Bytes are signed in Java, so a negative value means the top bit is set (long-form
            // length), and the low seven bits give how many length octets follow. A lone 0x80
            // counts zero of them, so only that octet is skipped.
            if (b < 0) {
                int lenOctets = (b & 0x7F);
                while (lenOctets-- > 0) {
                    // skip high octets of length
                    buffer.get();
                }
            }
        }
        catch (BufferUnderflowException ex) {
            // Running out of bytes inside the header becomes CodecException, as in the decoding
            // methods.
            throw new CodecException(ex);
        }
    }

    /**
     * Forwards to LengthUtils.writeHeader, which puts the header for the tag and length into
     * buffer.
     */
    public static void writeHeader(boolean primitive, int tag, long length, ByteBuffer buffer) {
        LengthUtils.writeHeader(primitive, tag, length, buffer);
    }

    /**
     * Forwards both arguments unchanged to LengthUtils.encodeTag and returns its result.
     */
    public static long computeLength(int tagLength, long valueLength) {
        return LengthUtils.encodeTag(tagLength, valueLength);
    }
}
