/*
 * Holds an ASN.1 INTEGER as its big-endian two's-complement content bytes, as
 * BigInteger.toByteArray produces them, and converts back to BigInteger, long, int or text on
 * demand. Every constructor funnels into the package-private buffer constructor, and encoding
 * always emits a single primitive TLV under the type's implicit tag.
 */
package com.rsa.sslj.asn1;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public final class IntegerValue extends Asn1Value {

    private final ByteBuffer content;

    public IntegerValue(BigInteger content) {
        this(IntegerType.INSTANCE, content);
    }

    public IntegerValue(long content) {
        this(IntegerType.INSTANCE, content);
    }

    public IntegerValue(IntegerType type, BigInteger content) {
        // For example 255 becomes the two bytes 00 FF and -1 the single byte FF, so the stored
        // length is the minimal signed encoding.
        this(type, ByteBuffer.wrap(content.toByteArray()).asReadOnlyBuffer());
    }

    public IntegerValue(IntegerType type, long content) {
        this(type, BigInteger.valueOf(content));
    }

    IntegerValue(IntegerType type, ByteBuffer content) {
        super(type, content.remaining(), true);
        this.content = content;
    }

    @Override
    Asn1Value retag(AsnType tag) {
        // The new value shares the same content buffer; only the type, and so the tag written,
        // changes.
        return new IntegerValue((IntegerType) tag, content);
    }

    @Override
    void writeValue(TlvWriter writer) {
        // Integers are always written in primitive form.
        writeDerContent(writer);
    }

    @Override
    void writeDerContent(TlvWriter writer) {
        // A duplicate is handed over so the writer can consume it without moving the position of
        // the stored buffer, which later reads rely on.
        writer.primitive(type.getImplicitTag(), content.duplicate());
    }

    public BigInteger toBigInteger() {
        // BigInteger doesn't support ByteBuffers
        ByteBuffer temp = content.duplicate();
        byte[] buffer = new byte[temp.capacity()];
        temp.get(buffer);

        return new BigInteger(buffer);
    }

    public long toLong() {
        // Values wider than 64 bits keep only their low-order bits, as BigInteger.longValue does.
        return toBigInteger().longValue();
    }
    
    public int toInt() {
        return toBigInteger().intValue();
    }

    @Override
    public int hashCode() {
        // ByteBuffer implements hash by value
        return content.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || (!(obj instanceof IntegerValue)))
            return false;

        if (obj == this)
            return true;

        IntegerValue other = (IntegerValue) obj;

        // ByteBuffer implements equality by value
        return content.equals(other.content);
    }

    public String toRadixString(int radix) {
        return toBigInteger().toString(radix);
    }

    @Override
    public String toString() {
        return toBigInteger().toString();
    }
}
