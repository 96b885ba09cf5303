/*
 * Defines the UTCTime type as a character-string type whose factories each return a UtcTimeValue,
 * built from a Date, ByteBuffer, byte array or String; any other content in createValue falls
 * through to the parent class, and copyWith yields retagged or renamed variants.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * This class represents a UTCTime type defined by ASN.1.
 */
public final class UtcTimeType extends CharStringType {
   
    /**
     * This is the default unrestricted UTC time instance.
     */
    public static final UtcTimeType instance = new UtcTimeType();

    private UtcTimeType(int fullTag,
                        int tag,
                        int canonicalTag,
                        String name,
                        Charset characterSet,
                        String typeName) {
        super(fullTag, tag, canonicalTag, name, characterSet, typeName);
    }

    /**
     * The shared default passes, in the full constructor's order, no explicit tag (-1), implicit
     * tag 23 and canonical tag 26.
     */
    private UtcTimeType() {
        super(-1, 23, 26,
              "UTCTime", ASCII_CHARSET, "VisibleString");
    }

    /* (overrides CharStringType)
     */
    @Override
    Asn1Value createValue(Object content) {
        // Null is rejected before the Date test, so it never reaches the parent's handling.
        if (content == null) {
            throw new IllegalArgumentException(
                "The content parameter is null.");
        }
        
        if (content instanceof Date) {
            return new UtcTimeValue(this, (Date)content);
        }
        else {
            return super.createValue(content);
        }
    }

    /* (overrides CharStringType)
     */
    @Override
    Asn1Value createValueFromBuffer(ByteBuffer content) {
        return new UtcTimeValue(this, content);
    }

    /* (overrides CharStringType)
     */
    @Override
    Asn1Value createValueFromBytes(byte[] content) {
        return new UtcTimeValue(this, content);
    }

    /* (overrides CharStringType)
     */
    @Override
    Asn1Value createValueFromString(String content) {
        return new UtcTimeValue(this, content);
    }

    /* (overrides CharStringType)
     */
    @Override
    AsnType copyWith(int fullTag, int tag, String name) {
        // Keeps this type's universal tag, charset and type name, so a copy differs only in its
        // tags and field name.
        return new UtcTimeType(
            fullTag,
            tag,
            getUniversalTag(),
            name,
            this.charset,
            this.typeName);
    }
}
