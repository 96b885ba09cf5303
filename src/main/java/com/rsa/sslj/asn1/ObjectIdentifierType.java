/*
 * Defines the ASN.1 OBJECT IDENTIFIER type, building ObjectIdentifierValue objects from a string,
 * an int or long array, or raw content bytes, and producing variants with other tag settings
 * through copyWith.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class ObjectIdentifierType extends AsnType {

    public static final ObjectIdentifierType INSTANCE =
        new ObjectIdentifierType();

    private ObjectIdentifierType(int typeByte, int canonicalTag, String typeName) {
        super(typeByte, canonicalTag, 6, typeName);
    }

    /**
     * The shared default instance has typeByte -1, canonical tag 6 and no name.
     */
    private ObjectIdentifierType() {
        this(-1, 6, null);
    }

    @Override
    Asn1Value createValue(Object value) {
        if (value != null) {
            if (value instanceof String) {
                return new ObjectIdentifierValue(this, (String) value);
            }

            if (value instanceof int[]) {
                return new ObjectIdentifierValue(this, (int[]) value);
            }

            if (value instanceof long[]) {
                return new ObjectIdentifierValue(this, (long[]) value);
            }
        }

        return super.createValue(value);
    }

    @Override
    Asn1Value createValueFromBuffer(ByteBuffer content) {
        if (content == null) {
            throw new IllegalArgumentException("content parameter is null.");
        }

        // Zero-length content is rejected because an identifier needs at least one encoded byte.
        if (!content.hasRemaining()) {
            throw new CodecException("Empty content for Object Identifier.");
        }

        // slice() takes only the bytes from the current position to the limit, so later position
        // or limit changes on the caller's buffer do not shift the value's view.
        return new ObjectIdentifierValue(this, content.slice());
    }

    @Override
    TlvWriter createEncoder(ValueConsumer consumer) {
        return new PrimitiveDecoder (this, consumer);
    }

    @Override
    AsnType copyWith(int typeByte, int code, String name) {
        return new ObjectIdentifierType(typeByte, code, name);
    }

    @Override
    public String toString() {
        return super.toString() + "OBJECT IDENTIFIER";
    }

}
