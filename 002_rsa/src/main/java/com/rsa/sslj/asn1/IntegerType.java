package com.rsa.sslj.asn1;

import java.math.BigInteger;

/**
 * A primitive ASN.1 type representing the X.680 Integer type.
 * 
 * <p>
 * <strong>Natural Mapping:</strong> <code>java.math.BigInteger</code>,
 * <code>java.lang.Number</code>
 * </p>
 */
public final class IntegerType extends PrimitiveType {

    /**
     * The default instance of an IntegerType.
     */
    public static final IntegerType INSTANCE = new IntegerType();

    /**
     * Creates a new IntegerType.
     * 
     * @param optimal
     *            The optimal tag of this IntegerType, or -1 for default.
     */
    private IntegerType(final int optimal, final int tagClass,
            final String identifier) {
        super(optimal, tagClass, 2, identifier);
    }

    /**
     * Creates the default IntegerType instance.
     */
    private IntegerType() {
        this(-1, 2, null);
    }

    /*
     * @see com.rsa.sslj.asn1.PrimitiveType#createValue(java.lang.Object)
     */
    @Override
    Value createValue(final Object value) {
        // A BigInteger is kept exactly, but any other Number is narrowed with longValue, so a
        // Double 2.7 becomes 2. Null and other objects fall through to the superclass.
        if (value != null) {
            if (value instanceof BigInteger) {
                return new IntegerValue(this, (BigInteger) value);
            } else if (value instanceof Number) {
                return new IntegerValue(this, ((Number) value).longValue());
            }
        }
        return super.createValue(value);
    }

    /*
     * @see com.rsa.sslj.asn1.PrimitiveType#createType(int, int, java.lang.String)
     */
    @Override
    AsnType createType(final int optimal, final int tagClass,
            final String identifier) {
        return new IntegerType(optimal, tagClass, identifier);
    }

    /*
     * @see com.rsa.sslj.asn1.AsnType#toString()
     */
    @Override
    public String toString() {
        return super.toString() + "INTEGER";
    }

    /*
     * @see com.rsa.sslj.asn1.PrimitiveType#decodeValue(byte[])
     */
    @Override
    Value decodeValue(final byte[] content) {
        if (content == null) {
            throw new IllegalArgumentException(
                    "The content parameter is null.");
        }
        // An integer needs at least one content byte, so an empty array is rejected rather than
        // read as zero.
        if (content.length <= 0) {
            throw new SslRuntimeException("Empty content for IntegerValue.");
        }
        int pos = 0;
        // Skip redundant leading sign bytes, keeping one that carries the sign.
        switch (content[pos++]) {
        case 0:
            while (content.length - pos > 0) {
                final byte next = content[pos++];
                if (next != 0) {
                    if (next < 0) {
                        // The next byte has its high bit set, so one zero byte is kept to stay
                        // positive.
                        --pos;
                    }
                    break;
                }
            }
            break;
        case -1:
            while (content.length - pos > 0) {
                final byte next = content[pos++];
                if (next != -1) {
                    if (next >= 0) {
                        // The next byte has its high bit clear, so one 0xFF byte is kept to stay
                        // negative.
                        --pos;
                    }
                    break;
                }
            }
            break;
        }
        // Both paths leave pos one past the byte to keep. For example, 00 00 80 gives 00 80 (128),
        // 00 00 05 gives 05, FF FF 7F gives FF 7F (-129), and 00 00 gives 00.
        --pos;
        return new IntegerValue(this, ByteUtils.copyRange(content, pos,
                content.length - pos));
    }

}
