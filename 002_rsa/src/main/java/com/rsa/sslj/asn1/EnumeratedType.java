package com.rsa.sslj.asn1;

import java.math.BigInteger;

/**
 * Models the ENUMERATED ASN.1 type.
 */
public final class EnumeratedType extends PrimitiveType {
    /**
     * Empty instance, it represents ASN.1 definition "ENUMERATED".
     */
    public static final EnumeratedType INSTANCE = new EnumeratedType();

    private EnumeratedType(final int tagClass, final int tagNumber, final String typeName) {
        // 10 is the universal tag number of ENUMERATED.
        super(tagClass, tagNumber, 10, typeName);
    }
    
    private EnumeratedType() {
        this(-1, 10, null);
    }
    
    @Override
    Value fromObject(final Object content) {
        if (content != null) {
            if (content instanceof BigInteger) {
                return new EnumeratedValue(this, (BigInteger)content);
            }
            if (content instanceof Number) {
                return new EnumeratedValue(this, ((Number)content).longValue());
            }
        }
        return super.fromObject(content);
    }

    @Override
    AsnType withTag(final int tagClass, final int tagNumber, final String typeName) {
        return new EnumeratedType(tagClass, tagNumber, typeName);
    }
    
    @Override
    public String toString() {
        return super.toString() + "ENUMERATED";
    }

    /**
     * Creates an enumerated value from the two's-complement content,
     * dropping redundant leading sign octets.
     */
    @Override
    Value decode(final byte[] content) {
        if (content == null) {
            throw new IllegalArgumentException("The content parameter is null.");
        }
        // Zero-length content holds no number and is rejected.
        if (content.length <= 0) {
            throw new SslRuntimeException("Empty content for EnumeratedValue.");
        }

        int offset = 0;
        final byte b = content[offset++];

        // Example: 00 00 80 keeps 00 80, because 80 alone would read as negative, while 00 00 05
        // keeps only 05.
        if (b == 0) {
            int nextByte = 0;
            while ((content.length - offset > 0) &&
                   ((nextByte = (int)content[offset++]) == 0)) {
               ; // Pass.
            }

            if (nextByte < 0) {
                // Rewind, the next octet has its high bit set and needs a zero octet before it.
                --offset;
            }
        } else if (b == -1) {
            // Example: FF FF 80 keeps 80, while FF 7F keeps FF 7F because 7F alone would read as
            // positive.
            int nextByte = -1;
            while ((content.length - offset > 0) &&
                   ((nextByte = (int)content[offset++]) == -1)) {
               ; // Pass.
            }
        
            if (nextByte >= 0) {
                // Rewind, the next octet has its high bit clear and needs a 0xFF octet before it.
                --offset;
            }
        }

        // Step back to the first octet that is kept.
        --offset;

        // The copy is the minimal two's-complement form, so equal numbers decode to equal content.
        return new EnumeratedValue(this, ByteUtils.copyRange(content, offset, 
                                                             content.length - offset));
    }
}
