/*
 * Describes the ASN.1 BIT STRING type: it turns booleans, bytes, BigIntegers or received content
 * into BitStringValue objects and supplies the writer chain used when such values are encoded. The
 * named flag travels with every tagged copy made through copyWith, and valueOf hands out one of
 * two shared untagged instances.
 */
package com.rsa.sslj.asn1;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public final class BitStringType extends AsnType {
    public static final BitStringType UNNAMED_BIT_STRING = new BitStringType(
            false);
    public static final BitStringType NAMED_BIT_STRING = new BitStringType(true);

    /**
     * Set once per instance; copyWith passes it on, so retagged types keep the flag.
     */
    private boolean named;

    // 3 is the universal tag number of BIT STRING
    private BitStringType(int tagClass, int tagNumber, String label,
            boolean named) {
        super(tagClass, tagNumber, 3, label);

        this.named = named;
    }

    private BitStringType(boolean named) {
        this(-1, 3, null, named);
    }

    boolean isNamed() {
        return named;
    }

    static BitStringType valueOf(boolean named) {
        return named ? NAMED_BIT_STRING : UNNAMED_BIT_STRING;
    }

    @Override
    Asn1Value createValue(Object value) {
        if (value == null)
            throw new IllegalArgumentException("The value parameter is null.");

        // Each accepted Java form maps to its own BitStringValue constructor; any other object
        // falls through to the superclass implementation.
        if (value instanceof boolean[])
            return new BitStringValue(this, (boolean[]) value);

        if (value instanceof byte[])
            return new BitStringValue(this, (byte[]) value);

        if (value instanceof BigInteger)
            return new BitStringValue(this, (BigInteger) value);

        return super.createValue(value);
    }

    @Override
    Asn1Value createValueFromBuffer(ByteBuffer content) {
        if (content == null)
            throw new IllegalArgumentException(
                    "The content parameter is null.");

        // Slicing makes the value start at the buffer's current position, and the read-only view
        // keeps the value from writing into the caller's bytes.
        return new BitStringValue(this, content.slice().asReadOnlyBuffer(),
                false);
    }

    @Override
    TlvWriter createEncoder(ValueConsumer savedEncoder) {
        return new StringChecker(getImplicitTag(), getUniversalTag(),
                new IndefiniteLengthWriter(this, savedEncoder), false);
    }

    @Override
    AsnType copyWith(int tagClass, int tagNumber, String label) {
        return new BitStringType(tagClass, tagNumber, label, named);
    }

    @Override
    public String toString() {
        String result = super.toString() + "BIT STRING";

        if (isNamed())
            result += " {" + "}";

        return result;
    }
}
