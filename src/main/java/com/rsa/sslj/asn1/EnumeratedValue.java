/*
 * Holds an ENUMERATED value as two's complement big-endian octets. Values built from numbers wrap
 * BigInteger.toByteArray in a read-only buffer, while EnumeratedType supplies a buffer slice when
 * decoding. Output goes through the DER path as one primitive element, and every numeric accessor
 * goes through BigInteger.
 */
package com.rsa.sslj.asn1;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Value of an ENUMERATED type, held as its two's complement big-endian bytes.
 */
public final class EnumeratedValue extends Asn1Value {
    
    private final ByteBuffer valueBuffer;
    
    public EnumeratedValue(BigInteger value) {
        this(EnumeratedType.INSTANCE, value);
    }
    
    public EnumeratedValue(long value) {
        this(EnumeratedType.INSTANCE, value);
    }
    
    public EnumeratedValue(EnumeratedType type, BigInteger value) {
        // toByteArray gives the shortest form, e.g. 128 becomes 00 80 and -128 becomes 80.
        this(type, ByteBuffer.wrap(value.toByteArray()).asReadOnlyBuffer());
    }
    
    public EnumeratedValue(EnumeratedType type, long value) {
        this(type, BigInteger.valueOf(value));
    }
    
    EnumeratedValue(EnumeratedType type, ByteBuffer bytes) {
        super(type, bytes.remaining(), true);
        this.valueBuffer = bytes;
    }
    
    @Override
    Asn1Value retag(AsnType type) {
        // The new value shares the same buffer, so retagging copies no bytes.
        return new EnumeratedValue((EnumeratedType) type, valueBuffer);
    }
    
    @Override
    void writeValue(TlvWriter tlvWriter) {
        writeDerContent(tlvWriter);
    }

    @Override
    void writeDerContent(TlvWriter tlvWriter) {
        // Rewinding makes the slice start at the first octet, whatever position an earlier read
        // left behind.
        valueBuffer.rewind();
        tlvWriter.primitive(type.getImplicitTag(), valueBuffer.slice());
    }

    public BigInteger toBigInteger() {
        ByteBuffer integer = valueBuffer.duplicate();
        // Reads from a duplicate so that valueBuffer's position stays put; the array is sized by
        // capacity, which for the wrapped arrays and slices built in this code equals the content
        // length.
        byte[] bytes = new byte[integer.capacity()];
        integer.get(bytes);
        // Octets are read as signed: 00 80 gives 128, and 80 gives -128.
        return new BigInteger(bytes);
    }
    
    public long toLong() {
        // longValue keeps only the low 64 bits of larger values, and toInt likewise keeps the low
        // 32.
        return toBigInteger().longValue();
    }
    
    public int toInt() {
        return toBigInteger().intValue();
    }

    @Override
    public int hashCode() {
        // ByteBuffer hashing and equality look only at the remaining octets, so values with the
        // same bytes are equal even when their types or tags differ.
        return valueBuffer.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if ((o == null) || !(o instanceof EnumeratedValue)) {
            return false;
        }
        EnumeratedValue other = (EnumeratedValue) o;
        return valueBuffer.equals(other.valueBuffer);
    }
    
    @Override
    public String toString() {
        return toBigInteger().toString();
    }

}
