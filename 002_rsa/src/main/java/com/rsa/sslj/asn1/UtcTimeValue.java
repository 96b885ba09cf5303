/*
 * A UTCTime value that stores its text form and converts between it and java.util.Date. Values
 * built from a Date use the 13-character UTC form with seconds and a trailing Z. Parsing accepts
 * four layouts, chosen by string length. Equality and hashing go through the parsed Date, so texts
 * naming the same instant compare equal.
 */
package com.rsa.sslj.asn1;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public final class UtcTimeValue extends TimeType {
    private static final Date TWO_DIGIT_YEAR_START = new Date(-631152000000L);  // 1950
    private static final String SHORT_FORMAT = "yyMMddHHmm";
    private static final String SECONDS_FORMAT = "ss";
    private static final String ZULU_LITERAL = "'Z'";

    private static final String ZONE_LETTER = "Z";
    private static final int SHORT_LENGTH = SHORT_FORMAT.length();
    private static final int SECONDS_LENGTH = SECONDS_FORMAT.length();
    private static final int ZONE_LETTER_LENGTH = ZONE_LETTER.length();
    private static final int OFFSET_LENGTH = 5; // "+HHMM".length()
    private static final String SHORT_Z_FORMAT = SHORT_FORMAT + ZULU_LITERAL;
    private static final String LONG_Z_FORMAT = SHORT_FORMAT + SECONDS_FORMAT + ZULU_LITERAL;
    private static final String SHORT_OFFSET_FORMAT = SHORT_FORMAT + "Z";
    private static final String LONG_OFFSET_FORMAT = SHORT_FORMAT + SECONDS_FORMAT + "Z";
    /**
     * The accepted lengths are 11 for yyMMddHHmm plus Z and 13 with seconds added; a +HHMM offset
     * in place of Z gives 15 and 17.
     */
    private static final int SHORT_Z_LENGTH = (SHORT_LENGTH + ZONE_LETTER_LENGTH);
    private static final int LONG_Z_LENGTH = (SHORT_LENGTH + SECONDS_LENGTH + ZONE_LETTER_LENGTH);
    private static final int SHORT_OFFSET_LENGTH = (SHORT_LENGTH + OFFSET_LENGTH);
    private static final int LONG_OFFSET_LENGTH = (SHORT_LENGTH + SECONDS_LENGTH + OFFSET_LENGTH);

    private static final String INVALID_MESSAGE = "Invalid UTCTime string: ";

    private static final SimpleTimeZone UTC_ZONE = new SimpleTimeZone(0, "UTC");

    public UtcTimeValue(final Date content) {
        super(UtcTimeType.INSTANCE, formatUtcTime(content));
    }

    public UtcTimeValue(final String stringContent) {
        super(UtcTimeType.INSTANCE, stringContent);
    }

    public UtcTimeValue(final byte[] encoded) {
        super(UtcTimeType.INSTANCE, encoded);
    }

    public UtcTimeValue(final UtcTimeType type, final Date content) {
        super(type, formatUtcTime(content));
    }

    public UtcTimeValue(final UtcTimeType type, final String stringContent) {
        super(type, stringContent);
    }

    UtcTimeValue(final UtcTimeType type, final byte[] encoded) {
        super(type, encoded);
    }

    /**
     * The new type must be a UtcTimeType, or the cast throws; the stored text is reused unchanged.
     */
    Value withType(final AsnType type) {
        return new UtcTimeValue((UtcTimeType) type, this.content);
    }

    /**
     * Parses the string returned by toString(). Text of any other length, or text the chosen
     * pattern rejects, throws SslRuntimeException.
     */
    public Date toDate() {
        return UtcTimeValue.encodeUtf32(this.toString());
    }

    static Date encodeUtf32(final String stringContent) {
        final SimpleDateFormat parser;
        final int length = stringContent.length();
        // The Z layouts quote Z as a literal and set the UTC zone explicitly. The offset layouts
        // use the Z pattern letter, which reads +HHMM, so the instant comes from the text rather
        // than the parser's default zone.
        if (length == UtcTimeValue.SHORT_Z_LENGTH) {
            parser = new SimpleDateFormat(SHORT_Z_FORMAT);
            parser.setTimeZone(UTC_ZONE);
        } else if (length == UtcTimeValue.LONG_Z_LENGTH) {
            parser = new SimpleDateFormat(LONG_Z_FORMAT);
            parser.setTimeZone(UTC_ZONE);
        } else if (length == UtcTimeValue.SHORT_OFFSET_LENGTH) {
            parser = new SimpleDateFormat(SHORT_OFFSET_FORMAT);
        } else if (length == UtcTimeValue.LONG_OFFSET_LENGTH) {
            parser = new SimpleDateFormat(LONG_OFFSET_FORMAT);
        } else {
            throw new SslRuntimeException(INVALID_MESSAGE + stringContent);
        }
        // Two-digit years resolve into the hundred years starting at TWO_DIGIT_YEAR_START, instead
        // of the default window around the current time.
        parser.set2DigitYearStart(UtcTimeValue.TWO_DIGIT_YEAR_START);
        try {
            return parser.parse(stringContent);
        } catch (final ParseException parseException) {
            throw new SslRuntimeException(INVALID_MESSAGE + stringContent, parseException);
        }
    }

    static String formatUtcTime(final Date content) {
        // Always emits the seconds form in UTC, whatever the JVM's default zone is.
        final DateFormat asnFormat = new SimpleDateFormat(LONG_Z_FORMAT);
        asnFormat.setTimeZone(UTC_ZONE);
        return asnFormat.format(content);
    }

    /**
     * Parses on every call and throws for unparseable content. It matches equals, which falls back
     * to comparing dates.
     */
    public int hashCode() {
        return this.toDate().hashCode();
    }

    public boolean equals(final Object other) {
        if (other == null || other.getClass() != this.getClass()) {
            return false;
        } else if (super.equals(other)) {
            return true;
        }
        final UtcTimeValue otherValue = (UtcTimeValue) other;
        return this.toDate().equals(otherValue.toDate());
    }
}
