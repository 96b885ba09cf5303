/*
 * Holds an ASN.1 GeneralizedTime as its text form and converts between that text and
 * java.util.Date. Dates are written in UTC with a trailing Z, and trailing zero milliseconds are
 * dropped. Parsing first pads or cuts the fraction to exactly three digits, then hands the string
 * to SimpleDateFormat. Equality and hashing go through the parsed Date, so different spellings of
 * the same instant compare equal.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public final class GeneralizedTime
  extends TimeValue
{
  private static final String BASE_FORMAT = "yyyyMMddHHmmss";
  private static final String FRACTION_FORMAT = ".SSS";
  private static final String ZULU_SUFFIX = "'Z'";
  private static final String ZULU_MARK = "Z";
  private static final String INVALID_PREFIX = "Invalid GeneralizedTime string: ";
  private static final String BASE_FRACTION_FORMAT = "yyyyMMddHHmmss.SSS";
  private static final String UTC_FORMAT = "yyyyMMddHHmmss.SSS'Z'";
  private static final String OFFSET_FORMAT = "yyyyMMddHHmmss.SSSZ";
  private static final int BASE_LENGTH = "yyyyMMddHHmmss".length();
  private static final int FRACTION_LENGTH = ".SSS".length();
  private static final int FULL_LENGTH = "yyyyMMddHHmmss.SSS".length();
  private static final int MIN_LENGTH = BASE_LENGTH;
  private static final int OFFSET_LENGTH = 5;
  
  public GeneralizedTime(Date value)
  {
    super(GeneralizedTimeType.INSTANCE, formatTime(value));
  }
  
  public GeneralizedTime(String value)
  {
    super(GeneralizedTimeType.INSTANCE, value);
  }
  
  public GeneralizedTime(byte[] bytes)
  {
    super(GeneralizedTimeType.INSTANCE, bytes);
  }
  
  public GeneralizedTime(GeneralizedTimeType type, Date value)
  {
    super(type, formatTime(value));
  }
  
  public GeneralizedTime(GeneralizedTimeType type, String value)
  {
    super(type, value);
  }
  
  public GeneralizedTime(GeneralizedTimeType type, byte[] bytes)
  {
    super(type, bytes);
  }
  
  GeneralizedTime(GeneralizedTimeType type, ByteBuffer buf)
  {
    super(type, buf);
  }
  
  @Override
  Asn1Value retag(AsnType newType)
  {
    // Reuses the stored content unchanged and only swaps the type.
    return new GeneralizedTime((GeneralizedTimeType)newType, this.content);
  }
  
  @Override
  public Date getDate()
  {
    return parseTime(toString());
  }
  
  /**
   * Picks the pattern from the suffix: a final Z, or a sign five characters from the end (a ±hhmm
   * offset). The index then marks where the seconds-plus-fraction part ends. With a Z suffix, ".5"
   * gives index 16 and is padded to ".500". ".12345" gives index 20, and characters 18–19 are cut,
   * so it truncates rather than rounds. No fraction gives index 14, and ".000" is inserted.
   */
  static Date parseTime(String value)
  {
    StringBuffer buf = new StringBuffer(value);
    DateFormat format = null;
    
    int index = buf.length();
    if (buf.charAt(index - 1) == 'Z')
    {
      format = new SimpleDateFormat("yyyyMMddHHmmss.SSS'Z'");
      // Z means UTC and overrides the JVM default zone; the no-suffix form below is read in the
      // default zone.
      format.setTimeZone(new SimpleTimeZone(0, "UTC"));
      index--;
    }
    else if ((buf.charAt(index - 5) == '+') || 
      (buf.charAt(index - 5) == '-'))
    {
      format = new SimpleDateFormat("yyyyMMddHHmmss.SSSZ");
      index -= 5;
    }
    else
    {
      format = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
    }
    if (index == MIN_LENGTH)
    {
      buf.insert(index, ".000");
    }
    else if (index > MIN_LENGTH + FRACTION_LENGTH)
    {
      buf.delete(MIN_LENGTH + FRACTION_LENGTH, index);
    }
    else if (index < MIN_LENGTH + FRACTION_LENGTH)
    {
      do
      {
        buf.insert(index, '0');
        index++;
      } while (index < MIN_LENGTH + FRACTION_LENGTH);
    }
    try
    {
      return format.parse(buf.toString());
    }
    catch (ParseException ex)
    {
      throw new CodecException("Invalid GeneralizedTime string: " + value, ex);
    }
  }
  
  static String formatTime(Date date)
  {
    DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss.SSS'Z'");
    format.setTimeZone(new SimpleTimeZone(0, "UTC"));
    StringBuffer value = new StringBuffer(format.format(date));
    // Starts at the last millisecond digit (index 17) and deletes zeros backwards. For 120 ms this
    // yields ".12Z". For 0 ms the index reaches 14, and the dot is removed as well.
    int index = FULL_LENGTH - 1;
    while ((index > MIN_LENGTH) && (value.charAt(index) == '0')) {
      value.deleteCharAt(index--);
    }
    if (index == MIN_LENGTH) {
      value.deleteCharAt(index);
    }
    return value.toString();
  }
  
  @Override
  public int hashCode()
  {
    // Hashing the Date keeps this consistent with equals for differently spelled equal instants.
    return getDate().hashCode();
  }
  
  @Override
  public boolean equals(Object o)
  {
    if ((o == null) || 
      (o.getClass() != getClass())) {
      return false;
    }
    // Matching encodings return early, before any parsing is done.
    if (super.equals(o)) {
      return true;
    }
    GeneralizedTime that = (GeneralizedTime)o;
    return getDate().equals(that.getDate());
  }
}
