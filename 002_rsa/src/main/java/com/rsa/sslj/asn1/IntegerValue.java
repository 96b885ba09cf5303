package com.rsa.sslj.asn1;

import java.math.BigInteger;

/**
 * A primitive Value representing an integer of the X.680 Integer ASN.1
 * type.
 */
public final class IntegerValue extends PrimitiveValue {

    /**
     * Creates a new IntegerValue with the given integer.
     * 
     * @param integer
     *            The integer to represent.
     */
    public IntegerValue(final BigInteger integer) {
        this(IntegerType.INSTANCE, integer);
    }

    /**
     * Creates a new IntegerValue with the given integer.
     * 
     * @param value
     *            The integer to represent.
     */
    public IntegerValue(final long value) {
        this(IntegerType.INSTANCE, value);
    }

    /**
     * Creates a new IntegerValue with the given type and integer.
     * 
     * @param type
     *            The IntegerType of this Value.
     * @param integer
     *            The integer to represent.
     */
    public IntegerValue(final IntegerType type, final BigInteger integer) {
        // toByteArray gives minimal big-endian two's complement, the same form decodeValue
        // produces. A null integer throws NullPointerException here.
        this(type, integer.toByteArray());
    }

    /**
     * Creates a new IntegerValue with the given type and integer.
     * 
     * @param type
     *            The IntegerType of this Value.
     * @param value
     *            The integer to represent.
     */
    public IntegerValue(final IntegerType type, final long value) {
        // Going through BigInteger keeps the encoding minimal: 128 becomes 00 80 and -1 becomes
        // FF.
        this(type, BigInteger.valueOf(value));
    }

    /**
     * Creates a new IntegerValue with the given type and content.
     * 
     * @param type
     *            The IntegerType of this Value.
     * @param content
     *            The content of this Value.
     */
    IntegerValue(final IntegerType type, final byte[] content) {
        // The content is stored with no trimming or checks. toBigInteger reads it as two's
        // complement and throws on an empty array.
        super(type, content);
    }

    /*
     * @see com.rsa.sslj.asn1.PrimitiveValue#withType(com.rsa.sslj.asn1.AsnType)
     */
    @Override
    Value withType(final AsnType type) {
        // Only the type changes and the content bytes carry over. A type other than IntegerType
        // throws ClassCastException.
        return new IntegerValue((IntegerType) type, content);
    }

    /**
     * Gets the value of this Object as a BigInteger.
     * 
     * @return The value as a BigInteger.
     */
    public BigInteger toBigInteger() {
        return new BigInteger(content);
    }

    /**
     * Gets the value of this Object as a long.
     * 
     * @return The value as a long.
     */
    public long toLong() {
        // Only the low 64 bits are kept, so 2^64 gives 0.
        return toBigInteger().longValue();
    }

    /**
     * Gets the value of this Object as an integer.
     * 
     * @return The value as an integer.
     */
    public int toInt() {
        // Only the low 32 bits are kept, so 2^31 gives -2147483648.
        return toBigInteger().intValue();
    }

    /**
     * Compares this IntegerValue with the given object for equality.
     * 
     * @return <code>true</code> if the given objects are equal,
     *         <code>false</code> otherwise.
     */
    @Override
    public boolean equals(final Object o) {
        // A value of another class never matches here, whatever super.equals would say.
        if (o != null && o instanceof IntegerValue) {
            return super.equals(o);
        } else {
            return false;
        }
    }

    /**
     * Gets the integer value of this IntegerValue in the given radix.
     * 
     * @return The integer as a string in the given radix.
     */
    public String toRadixString(int radix) {
        return toBigInteger().toString(radix);
    }

    /*
     * @see com.rsa.sslj.asn1.Value#toString()
     */
    @Override
    public String toString() {
        return toBigInteger().toString();
    }

}
