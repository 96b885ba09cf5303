/*
 * Stores an ASN.1 INTEGER as a read-only buffer of the two's-complement big-endian bytes produced
 * by BigInteger.toByteArray, and writes those bytes as primitive content under the tag's implicit
 * tag. For example, 128 is held as 0x00 0x80 (two bytes) and -1 as 0xFF (one byte).
 */
package com.rsa.sslj.engine;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Element class for the built-in Integer ASN.1 type
 *
 */
public final class IntegerValue extends Asn1Element {
    private final ByteBuffer value;

    public IntegerValue(BigInteger value) {
        this(IntegerTag.INSTANCE, value);
    }

    public IntegerValue(long value) {
        this(IntegerTag.INSTANCE, value);
    }

    public IntegerValue(IntegerTag tag, BigInteger value) {
        this(tag, ByteBuffer.wrap(value.toByteArray()).asReadOnlyBuffer());
    }

    public IntegerValue(IntegerTag tag, long value) {
        this(tag, BigInteger.valueOf(value));
    }

    IntegerValue(IntegerTag tag, ByteBuffer value) {
        super(tag, value.remaining(), true);
        this.value = value;
    }

    @Override
    Asn1Element rebind(Asn1Tag newType) {
        return new IntegerValue((IntegerTag)newType, value);
    }

    @Override
    void encode(Asn1Writer writer) {
        writeContent(writer);
    }

    @Override
    void writeContent(Asn1Writer writer) {
        // duplicate gives the writer its own position, so encoding never consumes this value and
        // can be repeated.
        writer.writeTagged(tag.getImplicitTag(), value.duplicate());
    }

    public BigInteger toBigInteger() {
        ByteBuffer clone = value.duplicate();
        // Reads capacity bytes from the duplicate, which for a buffer wrapped from toByteArray is
        // the whole encoding.
        byte[] bytes = new byte[clone.capacity()];
        clone.get(bytes);
        return new BigInteger(bytes);
    }

    public long toLong() {
        // longValue keeps only the low 64 bits, so values outside long range wrap rather than
        // fail; toInt likewise keeps the low 32.
        return toBigInteger().longValue();
    }

    public int toInt() {
        return toBigInteger().intValue();
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof IntegerValue)) {
            return false;
        } else if (other == this) {
            return true;
        } else {
            final IntegerValue that = (IntegerValue)other;
            // Equality and hashCode use only the remaining bytes, not the tag, so equal numbers
            // under different tags compare equal.
            return this.value.equals(that.value);
        }
    }

    public String toStringRadix(int radix) {
        return toBigInteger().toString(radix);
    }

    @Override
    public String toString() {
        return toBigInteger().toString();
    }
}
