/*
 * Subclasses supply the tag number, while readHeader and writeHeader move a tag byte and a 24-bit
 * length through a ByteBuffer and keep the length in a shared field. allocateHeader sizes a buffer
 * from that field, so setLength or readHeader has to run before allocateHeader or writeHeader;
 * otherwise the length is still 0 and only the header fits.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * Base for items written as a one-byte type number followed by a length and the content.
 */
public abstract class BaseType implements Message
{

    /**
     * One tag byte plus three length bytes, matching what readHeader and writeHeader move.
     */
    private static final int HEADER_SIZE = 4;

    public static final int RESERVED_TAG_ZERO = 0;
    public static final int BOOLEAN_TAG = 1;
    public static final int INTEGER_TAG = 2;
    public static final int EMBEDDED_PDV_TAG = 11;
    public static final int UTF8_STRING_TAG = 12;
    public static final int RELATIVE_OID_TAG = 13;
    public static final int TIME_TAG = 14;
    public static final int RESERVED_15_TAG = 15;

    public static final int SEQUENCE_TAG = 16;

    public static final int TELETEX_TAG = 20;
    public static final int VIDEOTEX_TAG = 21;
    public static final int IA5_TAG = 22;

    public static final int ANY_TAG = 255;

    private int length;

    public int getLength()
    {
        return length;
    }

    public int getContentType()
    {
        return RecordProtector.CONTENT_HANDSHAKE;
    }

    protected void setLength(int length)
    {
        this.length = length;
    }

    public abstract int getUniversalTagNumber();

    public abstract void setConstructed(boolean constructed);

    protected void readHeader(ByteBuffer content)
    {
        // The tag byte is consumed and discarded here; it is not compared with
        // getUniversalTagNumber.
        content.get();
        int len = LengthCodec.readUint24(content);
        setLength(len);
    }

    protected void writeHeader(ByteBuffer content)
    {
        content.put((byte)getUniversalTagNumber());
        LengthCodec.writeUint24(content, getLength());
    }

    public ByteBuffer allocateHeader()
    {
        // For a length of 10 this returns a 14-byte buffer at position 0, with room for
        // writeHeader followed by the content.
        return ByteBuffer.allocate(HEADER_SIZE + getLength());
    }
}
