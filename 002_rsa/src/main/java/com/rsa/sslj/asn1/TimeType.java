package com.rsa.sslj.asn1;

import java.util.Date;

/**
 * Base class for ASN.1 time values, which can be converted to a {@link Date}.
 */
public abstract class TimeType extends CharacterStringValue {
    /**
     * Holds the time as character content, which subclasses parse on demand in toDate.
     */
    TimeType(final CharacterString type, final String content) {
        super(type, content);
    }

    TimeType(final CharacterString type, final byte[] encoded) {
        super(type, encoded);
    }

    /** Returns a date/time using this instance. */
    public abstract Date toDate();
}
