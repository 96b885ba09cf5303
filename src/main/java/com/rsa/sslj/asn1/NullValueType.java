/*
 * Represents an ASN.1 NULL value, encoded as the type's implicit tag with zero content bytes; all
 * instances compare equal whatever their tagging.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class NullValueType extends Asn1Value {

    public NullValueType() {
        this(NullType.INSTANCE);
    }

    public NullValueType(NullType entityCodingMode) {
        super (entityCodingMode, 0L, true);
    }

    @Override
    Asn1Value retag(AsnType newType) {
        return new NullValueType((NullType) newType);
    }

    @Override
    void writeValue(TlvWriter writer) {
        writeDerContent(writer);
    }

    @Override
    void writeDerContent(TlvWriter writer) {
        writer.primitive(type.getImplicitTag(), ByteBuffer.allocate(0));
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        return ((other != null) && (other instanceof NullValueType));
    }

    @Override
    public String toString() {
        return "null";
    }

}
