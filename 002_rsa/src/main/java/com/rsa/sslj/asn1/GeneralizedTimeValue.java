package com.rsa.sslj.asn1;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * Models the presentation and internal representation of an ASN.1
 * GeneralizedTime value.
 */
public final class GeneralizedTimeValue extends TimeType {
    private static final String GENERAL_TIME_FORMAT
        = "yyyyMMddHHmmss";

    private static final String MILLIS_SUFFIX
        = ".SSS";

    private static final String UTC_SUFFIX_QUOTED
        = "'Z'";

    private static final String UTC_MARKER
        = "Z";

    private static final String FORMAT_MILLIS
        = GENERAL_TIME_FORMAT + MILLIS_SUFFIX;

    private static final String FORMAT_UTC
        = FORMAT_MILLIS + UTC_SUFFIX_QUOTED;

    /**
     * The pattern letter Z parses a numeric offset such as +0100.
     */
    private static final String FORMAT_WITH_OFFSET
        = FORMAT_MILLIS + "Z";

    private static final int BASE_LENGTH
        = GENERAL_TIME_FORMAT.length();

    private static final int MILLIS_LENGTH
        = MILLIS_SUFFIX.length();

    private static final int FULL_LENGTH
        = FORMAT_MILLIS.length();

    private static final int SECONDS_END_INDEX
        = BASE_LENGTH;

    /**
     * Length of a trailing "+hhmm" or "-hhmm" offset.
     */
    private static final int OFFSET_LENGTH
        = 5;

    private static final String INVALID_MESSAGE
        = "Invalid GeneralizedTime string: ";

    /**
     * Constructs an <code>GeneralizedTimeValue</code> instance that
     * represents the Date specified.
     *
     * @param date The Date to represent.
     */
    public GeneralizedTimeValue(final Date date) {
        super(GeneralizedTimeType.INSTANCE, formatGeneralizedTime(date));
    }

    /**
     * Constructs an <code>GeneralizedTimeValue</code> instance that
     * represents the string specified.
     *
     * @param content The content of this <code>GeneralizedTimeValue</code>.
     */
    public GeneralizedTimeValue(final String content) {
        super(GeneralizedTimeType.INSTANCE, content);
    }

    /**
     * Constructs an <code>GeneralizedTimeValue</code> instance that
     * represents the content specified.
     *
     * @param content The content of this <code>GeneralizedTimeValue</code>.
     */
    public GeneralizedTimeValue(final byte[] content) {
        super(GeneralizedTimeType.INSTANCE, content);
    }
    
    /**
     * Constructs an <code>GeneralizedTimeValue</code> instance that
     * represents the Date specified.
     *
     * @param type The type of this instance.
     * @param date The Date to represent.
     */
    public GeneralizedTimeValue(final GeneralizedTimeType type, final Date date) {
        super(type, formatGeneralizedTime(date));
    }

    /**
     * Constructs an <code>GeneralizedTimeValue</code> instance that
     * represents the string specified.
     *
     * @param type The type of this instance.
     * @param content The content of this <code>GeneralizedTimeValue</code>.
     */
    public GeneralizedTimeValue(final GeneralizedTimeType type, final String content) {
        super(type, content);
    }

    /**
     * Constructs an <code>GeneralizedTimeValue</code> instance that
     * represents the content specified.
     *
     * @param type The type of this instance.
     * @param content The content of this <code>GeneralizedTimeValue</code>.
     */
    public GeneralizedTimeValue(final GeneralizedTimeType type, final byte[] content) {
        super(type, content);
    }
    
    @Override
    Value retag(final AsnType newType) {
        return new GeneralizedTimeValue((GeneralizedTimeType)newType, this.content);
    }
    
    @Override
    public Date toDate() {
        return encodeUtf32(toString());
    }
    
    /**
     * Chooses the form by suffix: "Z" for UTC, a five-character numeric offset, or no suffix,
     * which is read in the default time zone. An empty string throws
     * StringIndexOutOfBoundsException.
     */
    static Date encodeUtf32(final String utf32) {
        final StringBuffer stringBuffer = new StringBuffer(utf32);
        final int length = stringBuffer.length();
        final DateFormat format;
        final int maxMillisLength;
        if (stringBuffer.charAt(length - 1) == 'Z') {
            format = new SimpleDateFormat(FORMAT_UTC);
            format.setTimeZone(new SimpleTimeZone(0, "UTC"));
            // maxMillisLength marks where the seconds fraction ends, before any zone suffix.
            maxMillisLength = length - 1;
        } else if (stringBuffer.charAt(length - OFFSET_LENGTH) == '+'
                   || stringBuffer.charAt(length - OFFSET_LENGTH) == '-') {
            format = new SimpleDateFormat(FORMAT_WITH_OFFSET);
            maxMillisLength = length - OFFSET_LENGTH;
        } else {
            format = new SimpleDateFormat(FORMAT_MILLIS);
            maxMillisLength = length;
        }

        // Normalize the fraction of seconds to exactly three digits.
        if (maxMillisLength == SECONDS_END_INDEX) {
            stringBuffer.insert(maxMillisLength, ".000");
        } else if (maxMillisLength > SECONDS_END_INDEX + MILLIS_LENGTH) {
            stringBuffer.delete(SECONDS_END_INDEX + MILLIS_LENGTH, maxMillisLength);
        } else if (maxMillisLength < SECONDS_END_INDEX + MILLIS_LENGTH) {
            int zeroIndex = maxMillisLength;
            do {
                stringBuffer.insert(zeroIndex++, '0');
            } while (zeroIndex < SECONDS_END_INDEX + MILLIS_LENGTH);
        }
            
        try {
            return format.parse(stringBuffer.toString());
        } catch (ParseException e) {
            // Unparseable text surfaces as SslRuntimeException carrying the original string.
            throw new SslRuntimeException(INVALID_MESSAGE + utf32, e);
        }
    }

    // Formats the date in UTC, dropping trailing zero fraction digits.
    static String formatGeneralizedTime(final Date date) {
        // Always formatted in UTC with the Z suffix and millisecond precision before trimming.
        final DateFormat formatter = new SimpleDateFormat(FORMAT_UTC);
        formatter.setTimeZone(new SimpleTimeZone(0, "UTC"));
        final StringBuffer result = new StringBuffer(formatter.format(date));
        // Index 17 is the last millisecond digit. Example: ".120Z" becomes ".12Z", and ".000Z"
        // becomes "Z".
        int begin = FULL_LENGTH - 1;
        while (begin > SECONDS_END_INDEX && result.charAt(begin) == '0') {
            result.deleteCharAt(begin--);
        }
        // No fraction digits left: drop the period as well.
        if (begin == SECONDS_END_INDEX) {
            result.deleteCharAt(begin);
        }
        return result.toString();
    }

    @Override
    public int hashCode() {
        // The hash uses the parsed instant, so values that differ only in text, such as ".5" and
        // ".500", hash alike, as equals requires.
        return toDate().hashCode();
    }

    @Override
    public boolean equals(final Object rhs) {
        // Requires the exact class; a subclass instance is never equal.
        if (rhs == null || rhs.getClass() != this.getClass()) {
            return false;
        }
        
        // Identical content short-circuits; otherwise the parsed instants are compared.
        if (super.equals(rhs)) {
            return true;
        }

        final GeneralizedTimeValue rhsGeneralized = (GeneralizedTimeValue)rhs;
        return this.toDate().equals(rhsGeneralized.toDate());
    }
}
