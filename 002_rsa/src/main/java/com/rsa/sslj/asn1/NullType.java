package com.rsa.sslj.asn1;

/**
 * A primitive ASN.1 type representing an empty value.
 */
public final class NullType extends PrimitiveType {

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
     * @see com.rsa.sslj.asn1.PrimitiveType#createValue(java.lang.Object)
     */
    @Override
    Value createValue(final Object value) {
        if (value == null) {
            return new NullValue(this);
        }
        return super.createValue(value);
    }

    /*
     * @see com.rsa.sslj.asn1.PrimitiveType#createType(int, int, java.lang.String)
     */
    @Override
    AsnType createType(final int optimal, final int tagClass,
            final String identifier) {
        return new NullType(optimal, tagClass, identifier);
    }

    /*
     * @see com.rsa.sslj.asn1.AsnType#toString()
     */
    @Override
    public String toString() {
        return super.toString() + "NULL";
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
        if (content.length > 0) {
            throw new SslRuntimeException(
                    "NullValue content was not empty. ("
                            + content.length + " bytes)");
        }
        return new NullValue(this);
    }

}
