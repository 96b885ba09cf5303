/*
 * ASN.1 BOOLEAN type. The shared INSTANCE builds BooleanValue objects either from a Java Boolean
 * or from a single content octet, and copyWith makes variants with a different tag or name.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class BooleanType extends AsnType {

    /**
     * Singleton instance of this type
     */
    public static final BooleanType INSTANCE = new BooleanType();

    static final int TAG_NUMBER = 0x01;

    private BooleanType(int tagClass, int tagNumber, String name) {
        super(tagClass, tagNumber, 1, name);
    }

    private BooleanType() {
        this(-1, TAG_NUMBER, null);
    }

    Asn1Value createValue(Object value) {
        // Any non-Boolean input, null included, is left to the superclass's createValue.
        if (value == null || !(value instanceof Boolean)) {
            return super.createValue(value);
        }

        return new BooleanValue(this, ((Boolean) value).booleanValue());
    }

    Asn1Value createValueFromBuffer(ByteBuffer content) {
        if (content == null) {
            throw new IllegalArgumentException("The content parameter is null.");
        }
        // Boolean content must be exactly one octet. Any nonzero octet decodes as true, so 0x01 or
        // 0xFF give true and 0x00 gives false.
        if (content.remaining() != 1)
            throw new CodecException("BooleanValue content must consist of exactly one octet.");
        return new BooleanValue(this, (content.get() != 0));
    }

    TlvWriter createEncoder(ValueConsumer context) {
        return new PrimitiveDecoder(this, context);
    }

    AsnType copyWith(int tagClass, int tagNumber, String name) {
        return new BooleanType(tagClass, tagNumber, name);
    }

    public String toString() {
        return super.toString() + "BOOLEAN";
    }
}
