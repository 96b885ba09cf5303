/*
 * The UTCTime string type: a singleton whose values are UtcTimeValue objects built from a Date, a
 * string or encoded bytes.
 */
package com.rsa.sslj.asn1;

import java.nio.charset.Charset;
import java.util.Date;

public final class UtcTimeType extends CharacterString {
    public static final UtcTimeType INSTANCE = new UtcTimeType();

    private UtcTimeType(final int newTagClass, final int newTag, final int universalTag, final String typeName, final Charset charSet, final String charsetName) {
        super(newTagClass, newTag, universalTag, typeName, charSet, charsetName);
    }

    private UtcTimeType() {
        // 23 is the ASN.1 universal tag of UTCTime, and the content uses the ASCII character set.
        super(-1, 23, 26, "UTCTime", ASCII, "VisibleString");
    }

    /**
     * A Date is formatted into UTCTime text, null throws, and anything else goes to the inherited
     * handling.
     */
    Value newValue(final Object content) {
        if (content == null) {
            throw new IllegalArgumentException("The content parameter is null.");
        } else if (content instanceof Date) {
            return new UtcTimeValue(this, (Date) content);
        }
        return super.newValue(content);
    }


    Value fromBytes(final byte[] bytes) {
        return new UtcTimeValue(this, bytes);
    }


    Value createValue(final String stringContent) {
        return new UtcTimeValue(this, stringContent);
    }


    /**
     * Keeps the universal tag and character set, so re-tagged copies read and write their text the
     * same way.
     */
    AsnType withTag(final int newTagClass, final int newTag, final String typeName) {
        return new UtcTimeType(newTagClass, newTag, this.getUniversalTag(), typeName, this.charset, this.charsetName);
    }
}
