/*
 * Base for character-string values that also stand for a point in time; text, bytes or a buffer go
 * to CharStringValue, and subclasses implement getDate.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.util.Date;

public abstract class TimeValue extends CharStringValue {
    TimeValue(CharStringType type, String value) {
        super(type, value);
    }

    TimeValue(CharStringType type, byte[] value) {
        super(type, value);
    }

    TimeValue(CharStringType type, ByteBuffer value) {
        super(type, value);
    }

    public abstract Date getDate();
}
