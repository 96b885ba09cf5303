package com.rsa.sslj.asn1;

/**
 * A primitive ASN.1 type representing an empty value.
 */
public final class NullType extends AsnType {

    /**
     * The default instance of a NullType.
     */
    public static final NullType INSTANCE = new NullType();

    /**
     * The constant 0l.
     */
    static final long ZERO = 0l;

    /**
     * Creates a new NullType with the given tag value.
     * 
     * @param optimal
     *            The optimal tag value, or -1.
     */
    private NullType(final int optimal, final int tagClass,
            final String identifier) {
        super(optimal, tagClass, 5, identifier);
    }

    /**
     * Creates the NullType shared instance.
     */
    private NullType() {
        this(-1, 5, null);
    }

    /*
     * @see com.rsa.sslj.asn1.AsnType#createValue(java.lang.Object)
     */
    @Override
    Asn1Value createValue(final Object value) {
        if (value == null) {
            return new NullValueType(this);
        }
        return super.createValue(value);
    }

    /*
     * @see com.rsa.sslj.asn1.AsnType#copyWith(int, int, java.lang.String)
     */
    @Override
    AsnType copyWith(final int optimal, final int tagClass,
            final String identifier) {
        return new NullType(optimal, tagClass, identifier);
    }

    @Override
    TlvWriter createEncoder(final ValueConsumer consumer) {
        return new PrimitiveDecoder(this, consumer);
    }

    /*
     * @see com.rsa.sslj.asn1.AsnType#toString()
     */
    @Override
    public String toString() {
        return super.toString() + "NULL";
    }

    /*
     * @see com.rsa.sslj.asn1.AsnType#createValueFromBuffer(java.nio.ByteBuffer)
     */
    @Override
    Asn1Value createValueFromBuffer(final java.nio.ByteBuffer content) {
        if (content == null) {
            throw new IllegalArgumentException(
                    "The content parameter is null.");
        }
        if (content.remaining() > 0) {
            throw new CodecException(
                    "NullValue content was not empty. ("
                            + content.remaining() + " bytes)");
        }
        return new NullValueType(this);
    }

}
