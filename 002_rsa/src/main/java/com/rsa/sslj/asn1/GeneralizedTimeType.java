/*
 * Describes the ASN.1 GeneralizedTime character-string type and builds GeneralizedTimeValue
 * objects from a Date, a String or raw decoded octets. decode and createValue create the value
 * under this type instance, so tagged variants keep their tag. withTag copies this instance's
 * universal tag, charset and visible-string name into the new type.
 */
package com.rsa.sslj.asn1;

import java.nio.charset.Charset;
import java.util.Date;

/**
 * Models ASN.1 "GeneralizedTime" type.
 */
public final class GeneralizedTimeType extends CharacterString {

    /**
     * Empty instance, it represents ASN.1 definition "GeneralizedTime".
     */
    public static final GeneralizedTimeType INSTANCE = new GeneralizedTimeType();

    private GeneralizedTimeType(final int tagClass,
                                final int tagNumber,
                                final int universalTag,
                                final String typeName,
                                final Charset charset,
                                final String visibleStringName) {
        super(tagClass, tagNumber, universalTag, typeName, charset, visibleStringName);
    }
    
    private GeneralizedTimeType() {
        // The untagged INSTANCE uses tag class -1, tag number 24, universal tag 26, ASCII as
        // charset and the name VisibleString for its visible-string form.
        super(-1,
              24,
              26,
              "GeneralizedTime",
              ASCII,
              "VisibleString");
    }
    
    @Override
    Value fromObject(final Object content) {
        // Unlike BooleanType, null content is rejected here rather than passed on to the
        // superclass.
        if (content == null) {
            throw new IllegalArgumentException("The content parameter is null.");
        } else if (content instanceof Date) {
            return new GeneralizedTimeValue(this, (Date)content);
        } else {
            return super.fromObject(content);
        }
    }

    @Override
    Value decode(final byte[] content) {
        return new GeneralizedTimeValue(this, content);
    }

    @Override
    Value createValue(final String content) {
        return new GeneralizedTimeValue(this, content);
    }
    
    @Override
    AsnType withTag(final int tagClass, final int tagNumber, final String typeName) {
        return new GeneralizedTimeType(tagClass,
                                       tagNumber,
                                       getUniversalTag(),
                                       typeName,
                                       this.charset,
                                       this.visibleStringName);
    }
}
