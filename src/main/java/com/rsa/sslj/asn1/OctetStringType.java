package com.rsa.sslj.asn1;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * This class represents an ASN.1 Octet String type.
 */
public final class OctetStringType extends AsnType {
    
    /**
     * The default universal OCTET STRING type.
     */
    public static final OctetStringType instance = new OctetStringType();
    
    /**
     * Constructs an OctetStringType.
     * 
     * @param explicitTag the outer tag
     * @param implicitTag the inner tag
     * @param name the expected field name of values
     */
    private OctetStringType(int explicitTag,
                            int implicitTag,
                            String name) {
        
        super(explicitTag, implicitTag, 4, name);
    }
    
    /**
     * Constructs an OctetStringType with the default
     * universal tag.
     */
    private OctetStringType() {
        this(-1, 4, null);
    }
    
    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.AsnType#createValue(java.lang.Object)
     */
    @Override
    Asn1Value createValue(Object content) {
        if (content == null) {
            throw new IllegalArgumentException(
                "The content parameter is null.");
        }
        
        if (content instanceof ByteBuffer) {
            return new OctetStringValue(this, (ByteBuffer)content);
        }
        else if (content instanceof byte[]) {
            return new OctetStringValue(this, (byte[])content);
        }
        else if (content instanceof InputStream) {
            return new OctetStringValue(this, (InputStream)content);
        }
        else if (content instanceof ReadableByteChannel) {
            return new OctetStringValue(this, (ReadableByteChannel)content);
        }
        else {
            return super.createValue(content);
        }
    }
    
    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.AsnType#createValueFromBuffer(java.nio.ByteBuffer)
     */
    @Override
    Asn1Value createValueFromBuffer(ByteBuffer content) {
        if (content == null) {
            throw new IllegalArgumentException(
                "The content parameter is null.");
        }
        
        return new OctetStringValue(this, content);
    }
    
    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.AsnType#newOutputStream(ValueConsumer)
     */
    @Override
    TlvWriter createEncoder(ValueConsumer callback) {
        return
            new StringChecker(
                getImplicitTag(), getUniversalTag(),
                new EncodingCallback(this, callback),
                false);
    }
    
    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.AsnType#newType(int, int, java.lang.String)
     */
    @Override
    AsnType copyWith(int fullTag, int tag, String name) {
        return new OctetStringType(fullTag, tag, name);
    }

    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.AsnType#toString()
     */
    @Override
    public String toString() {
        return super.toString() + "OCTET STRING";
    }
}
