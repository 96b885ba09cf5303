/*
 * Stores an ASN.1 ENUMERATED value as the big-endian two's-complement bytes produced by
 * BigInteger.toByteArray, and rebuilds the number with new BigInteger(content) on every read.
 */
package com.rsa.sslj.asn1;

import java.math.BigInteger;

/**
 * Models ASN.1 {@link EnumeratedType ENUMERATED} value. This class
 * may be created from a <code>long</code> or a <code>BigInteger</code>.
 */
public final class EnumeratedValue extends PrimitiveValue {
    
    public EnumeratedValue(final BigInteger value) {
        this(EnumeratedType.INSTANCE, value);
    }
    
    public EnumeratedValue(final long value) {
        this(EnumeratedType.INSTANCE, value);
    }
    
    public EnumeratedValue(final EnumeratedType type, final BigInteger value) {
        // toByteArray gives the shortest two's-complement form, so 255 becomes 0x00 0xFF and -1
        // becomes 0xFF; a null value throws NullPointerException here.
        this(type, value.toByteArray());
    }
    
    public EnumeratedValue(final EnumeratedType type, final long value) {
        this(type, BigInteger.valueOf(value));
    }
    
    EnumeratedValue(final EnumeratedType type, final byte[] content) {
        super(type, content);
    }

    @Override
    Value retag(final AsnType newType) {
        return new EnumeratedValue((EnumeratedType)newType, this.content);
    }
    
    public BigInteger getValue() {
        return new BigInteger(this.content);
    }
    
    public long longValue() {
        // BigInteger.longValue keeps only the low 64 bits, so larger values wrap; intValue
        // likewise keeps the low 32 bits.
        return getValue().longValue();
    }
    
    public int intValue() {
        return getValue().intValue();
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o == null || !(o instanceof EnumeratedValue)) {
            return false;
        }
        return super.equals(o);
    }
    
    @Override
    public String toString() {
        return getValue().toString();
    }
}
