/*
 * Represents an ASN.1 BOOLEAN whose content is one byte, all bits set for true and zero for false,
 * written under its type's implicit tag; equality and hashing compare only the boolean, so values
 * carrying different tagged types can still be equal.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class BooleanValue extends Asn1Value {
    private static final byte TRUE_BYTE = -1;
    private static final byte FALSE_BYTE = 0;
    private final boolean value;

    public BooleanValue(boolean value) {
        this(BooleanType.INSTANCE, value);
    }

    public BooleanValue(BooleanType type, boolean value) {
        super(type, 1L, true);
        this.value = value;
    }

    @Override
    Asn1Value retag(AsnType type) {
        // Keeps the boolean under a new type, which must be a BooleanType or the cast throws.
        return new BooleanValue((BooleanType)type, this.value);
    }

    @Override
    void writeValue(TlvWriter writer) {
        // Plain value encoding and DER content are the same single byte here.
        this.writeDerContent(writer);
    }

    @Override
    void writeDerContent(TlvWriter writer) {
        writer.primitive(this.type.getImplicitTag(), ByteBuffer.wrap(new byte[]{(byte)(this.value ? -1 : 0)}).asReadOnlyBuffer());
    }

    public boolean getValue() {
        return this.value;
    }

    @Override
    public int hashCode() {
        return this.value ? 1 : 0;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other instanceof BooleanValue && this.value == ((BooleanValue)other).value;
    }

    @Override
    public String toString() {
        return Boolean.toString(this.value);
    }
}
