/*
 * Describes the ASN.1 BOOLEAN type with universal tag 1 and turns input into BooleanValue objects:
 * fromObject wraps a java.lang.Boolean, and decode reads a single content octet. withTag yields a
 * new BooleanType with the requested tag class, number and name, so tagged variants keep the same
 * decoding rules.
 */
package com.rsa.sslj.asn1;

/**
 * Models ASN.1 BOOLEAN type.
 */
public final class BooleanType extends PrimitiveType {

    /**
     * Empty instance, it represents ASN.1 definition "BOOLEAN".
     */
    public static final BooleanType INSTANCE = new BooleanType();

    static final int TAG = 1;
    
    private BooleanType(final int tagClass, final int tagNumber, final String typeName) {
        super(tagClass, tagNumber, TAG, typeName);
    }

    private BooleanType() {
        // Tag class -1 and a null name are what the untagged INSTANCE is built with.
        this(-1, 1, null);
    }
    
    @Override
    Value fromObject(final Object content) {
        if (content != null && content instanceof Boolean) {
            return new BooleanValue(this, ((Boolean)content).booleanValue());
        } else {
            return super.fromObject(content);
        }
    }

    @Override
    AsnType withTag(final int tagClass, final int tagNumber, final String typeName) {
        return new BooleanType(tagClass, tagNumber, typeName);
    }
    
    @Override
    public String toString() {
        return super.toString() + "BOOLEAN";
    }

    @Override
    Value decode(final byte[] content) {
        if (content == null) {
            throw new IllegalArgumentException("content parameter is null.");
        }
        if (content.length != 1) {
            throw new SslRuntimeException("BooleanValue content must consist of exactly one octet.");
        }
        // Any nonzero octet reads as true, so 0x01 and 0xFF both decode to true and only 0x00
        // gives false.
        final BooleanValue result = new BooleanValue(this, content[0] != 0);
        return result;
    }
}
