package com.rsa.sslj.asn1;

/**
 * A primitive Object representing an empty value of the X.680 Null type.
 */
public final class NullValue extends PrimitiveValue {

    /**
     * Creates a new NullValue with the standard NullType.
     */
    public NullValue() {
        this(NullType.INSTANCE);
    }

    /**
     * Creates a new NullValue with the given NullType.
     * 
     * @param type
     *            The NullType.
     */
    public NullValue(final NullType type) {
        // A NULL carries no content bytes.
        super(type, new byte[0]);
    }

    /*
     * @see com.rsa.sslj.asn1.PrimitiveValue#withType(com.rsa.sslj.asn1.AsnType)
     */
    @Override
    Value withType(final AsnType type) {
        return new NullValue((NullType) type);
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Every NullValue hashes alike, which matches equals below.
        return (int) NullType.ZERO;
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object o) {
        // The NullType is ignored, so NullValues with different types or tags compare equal.
        return o != null && o instanceof NullValue;
    }

    /*
     * @see com.rsa.sslj.asn1.Value#toString()
     */
    @Override
    public String toString() {
        return "null";
    }

}
