/*
 * Holds an ASN.1 BOOLEAN as one content octet, encoding true as 0xFF and false as 0, and reads it
 * back through getValue; retag re-creates the value under another BooleanType with the same
 * content.
 */
package com.rsa.sslj.asn1;

/**
 * Models ASN.1 {@link BooleanType BOOLEAN} value.
 */
public final class BooleanValue extends PrimitiveValue {
    
    private static final byte TRUE_VALUE = (byte)0xFF;
    private static final byte FALSE_VALUE = 0;
    
    public BooleanValue(final boolean value) {
        this(BooleanType.INSTANCE, value);
    }
    
    public BooleanValue(final BooleanType type, final boolean value) {
        super(type, new byte[]{value ? TRUE_VALUE : FALSE_VALUE});
    }
    
    BooleanValue(final BooleanType type, final byte[] content) {
        super(type, content);
    }

    @Override
    Value retag(final AsnType newType) {
        return new BooleanValue((BooleanType)newType, this.content);
    }
    
    public boolean getValue() {
        // Compares against zero rather than 0xFF, so a decoded octet such as 0x01 still reports
        // true.
        return this.content[0] != FALSE_VALUE;
    }
    
    @Override
    public int hashCode() {
        return getValue() ? 1 : 0;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o == null || !(o instanceof BooleanValue)) {
            return false;
        }
        return super.equals(o);
    }
    
    @Override
    public String toString() {
        return Boolean.toString(getValue());
    }
}
