package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * This class represents an ASN.1 UTCTime value.
 *
 * Accepted time representations end either with "Z" or with a
 * numeric time zone offset, with or without seconds.  Times are
 * always formatted with seconds and a trailing "Z" in UTC.
 */
public final class UtcTimeValue extends TimeValue {
    
    /**
     * -631152000000 ms is 1950-01-01T00:00:00Z (7305 days before the epoch). Two-digit years 50-99
     * therefore parse as 1950-1999, and 00-49 as 2000-2049.
     */
    private static final Date TWO_DIGIT_YEAR_BASE = new Date(-631152000000L);
    private static final String MINUTES_PATTERN = "yyMMddHHmm";
    private static final String SECONDS_PATTERN = "ss";
    private static final String ZULU_QUOTED = "'Z'";
    private static final String ZULU = "Z";
    private static final int MINUTES_LENGTH = MINUTES_PATTERN.length();
    private static final int SECONDS_LENGTH = SECONDS_PATTERN.length();
    private static final int ZULU_SUFFIX_LENGTH = ZULU.length();
    /**
     * A numeric zone offset such as "+0130": a sign and four digits.
     */
    private static final int OFFSET_SUFFIX_LENGTH = 5;
    private static final String FORMAT_MINUTES_ZULU =
        MINUTES_PATTERN + ZULU_QUOTED;
    private static final String FORMAT_SECONDS_ZULU =
        MINUTES_PATTERN + SECONDS_PATTERN + ZULU_QUOTED;
    /**
     * An unquoted Z in SimpleDateFormat parses a numeric zone offset. The quoted 'Z' above matches
     * only the literal letter.
     */
    private static final String FORMAT_MINUTES_OFFSET =
        MINUTES_PATTERN + "Z";
    private static final String FORMAT_SECONDS_OFFSET =
        MINUTES_PATTERN + SECONDS_PATTERN + "Z";
    /**
     * The four lengths are 11, 13, 15 and 17. Because they are distinct, parseTime can pick a
     * pattern from the length alone.
     */
    private static final int MINUTES_ZULU_LENGTH =
        MINUTES_LENGTH + ZULU_SUFFIX_LENGTH;
    private static final int SECONDS_ZULU_LENGTH =
        MINUTES_LENGTH + SECONDS_LENGTH + ZULU_SUFFIX_LENGTH;
    private static final int MINUTES_OFFSET_LENGTH =
        MINUTES_LENGTH + OFFSET_SUFFIX_LENGTH;
    private static final int SECONDS_OFFSET_LENGTH =
        MINUTES_LENGTH + SECONDS_LENGTH + OFFSET_SUFFIX_LENGTH;
    private static final String PARSE_ERROR_PREFIX = "Invalid UTCTime string: ";
    private static final SimpleTimeZone UTC_ZONE = new SimpleTimeZone (0, "UTC");

    /**
     * Constructs an UtcTimeValue that encapsulates the given
     * time using a default UtcTimeType instance.
     * 
     * @param time to encapsulate.
     */
    public UtcTimeValue(Date time) {
        super(UtcTimeType.instance, formatTime(time));
    }

    /**
     * Constructs an UtcTimeValue value that parses the
     * time contained in the given string.
     * 
     * @param time to be parsed.
     */
    public UtcTimeValue(String time) {
        super(UtcTimeType.instance, time);
    }
    
    /**
     * Constructs an UtcTimeValue value that parses the
     * time contained in the given byte array.
     * 
     * @param time to be parsed.
     */
    public UtcTimeValue(byte[] time) {
        super(UtcTimeType.instance, time);
    }
    
    /**
     * Constructs an UtcTimeValue that encapsulates the given
     * time using a UtcTimeType instance.
     * 
     * @param type to create UtcTimeValue for.
     * @param time to encapsulate.
     */
    public UtcTimeValue(UtcTimeType type, Date time) {
        super(type, formatTime(time));
    }

    /**
     * Constructs an UtcTimeValue value that parses the
     * time contained in the given string.
     * 
     * @param type to create UtcTimeValue for.
     * @param time to be parsed.
     */
    public UtcTimeValue(UtcTimeType type, String time) {
        super(type, time);
    }
    
    /**
     * Constructs an UtcTimeValue value that parses the
     * time contained in the given byte array.
     * 
     * @param type to create UtcTimeValue for.
     * @param time to encapsulate.
     */
    public UtcTimeValue(UtcTimeType type, byte[] time) {
        super(type, time);
    }
    
    /**
     * Constructs an UtcTimeValue value using the given
     * ByteBuffer for content.
     * 
     * @param type type to create UtcTimeValue for.
     * @param time to encapsulate.
     */
    UtcTimeValue(UtcTimeType type, ByteBuffer time) {
        super(type, time);
    }

    @Override
    Asn1Value retag(AsnType newType) {
        return new UtcTimeValue((UtcTimeType)newType, this.content);
    }
    
    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.TimeValue#getDate()
     */
    @Override
    public Date getDate() {
        // Reparses the stored string on every call. Content that cannot be parsed throws
        // CodecException here, and also from hashCode and equals.
        return parseTime(toString());
    }
    
    /**
     * Parses a UTCTime string.
     * @param userTime the string representation of the UTC time.
     * @return the parsed time.
     */
    static Date parseTime(String userTime) {
        // A new SimpleDateFormat is built on each call because the class is not thread-safe and
        // must not be shared as a static.
        SimpleDateFormat utcTime;
        int length = userTime.length();
        
        // Example: "9912312359Z" is 11 characters and parses as 1999-12-31 23:59 UTC.
        if (length == MINUTES_ZULU_LENGTH) {
            utcTime = new SimpleDateFormat(FORMAT_MINUTES_ZULU);
            utcTime.setTimeZone(UTC_ZONE);
        }
        else if (length == SECONDS_ZULU_LENGTH) {
            utcTime = new SimpleDateFormat(FORMAT_SECONDS_ZULU);
            utcTime.setTimeZone(UTC_ZONE);
        }
        else if (length == MINUTES_OFFSET_LENGTH) {
            utcTime = new SimpleDateFormat(FORMAT_MINUTES_OFFSET);
        }
        else if (length == SECONDS_OFFSET_LENGTH) {
            utcTime = new SimpleDateFormat(FORMAT_SECONDS_OFFSET);
        }
        else {
            // Any other length is rejected before parsing, including empty strings and fractional
            // seconds.
            throw new CodecException(PARSE_ERROR_PREFIX + userTime);
        }
        
        utcTime.set2DigitYearStart(TWO_DIGIT_YEAR_BASE);
        
        try {
            return utcTime.parse(userTime);
        }
        catch (ParseException e) {
            throw new CodecException(PARSE_ERROR_PREFIX + userTime, e);
        }
    }
    
    static String formatTime(Date value) {
        // Output always has seconds and a literal Z in UTC. Example: new Date(0) gives
        // "700101000000Z".
        DateFormat format = new SimpleDateFormat(FORMAT_SECONDS_ZULU);
        format.setTimeZone(UTC_ZONE);
        return format.format(value);
    }
    
    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.Asn1Value#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes the parsed instant, so values that equals() treats as the same time also hash
        // alike.
        return getDate().hashCode();
    }
    
    /* (non-Javadoc)
     * @see com.rsa.sslj.asn1.Asn1Value#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // The exact class must match, so subclasses are never equal to this class.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        else if (super.equals(obj)) {
            return true;
        }
        
        UtcTimeValue value = (UtcTimeValue)obj;

        /* Different strings may describe the same time, e.g. with
         * different time zone offsets, so compare the parsed times.
         */
        return getDate().equals(value.getDate());
    }
}
