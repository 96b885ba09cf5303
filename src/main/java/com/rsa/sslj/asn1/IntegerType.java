/*
 * Turns Java numbers or encoded content bytes into INTEGER values; decoding drops redundant
 * leading 0x00 or 0xFF bytes but keeps one where the next byte's top bit would otherwise flip the
 * sign.
 */
package com.rsa.sslj.asn1;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * An integer type specification.
 */
public final class IntegerType extends AsnType {

  public static final IntegerType INSTANCE = new IntegerType();

  private IntegerType(int explicitLength, int tag, String name) {
    super(explicitLength, tag, 2, name);
  }

  private IntegerType() {
    this(-1, 2, null);
  }

  @Override
  Asn1Value createValue(Object value) {
    if (value != null) {
      // BigInteger is checked first so it keeps full precision; other Number types are narrowed
      // through longValue.
      if (value instanceof BigInteger)
        return new IntegerValue(this, (BigInteger) value);
      else if (value instanceof Number)
        return new IntegerValue(this, ((Number) value).longValue());
    }

    return super.createValue(value);
  }

  @Override
  Asn1Value createValueFromBuffer(ByteBuffer content) {
    if (content == null)
      throw new IllegalArgumentException("The content parameter is null.");

    if (!content.hasRemaining())
      throw new CodecException("Empty content for IntegerValue.");

    // Skip redundant leading sign bytes, keeping one where it carries the sign.
    byte first = content.get();
    if (first == 0) {
      for (;;) {
        if (!content.hasRemaining())
          break;

        byte next = content.get();
        if (next != 0) {
          // A negative next byte needs the zero before it, so step back onto that zero.
          if (next < 0)
            content.position(content.position() -1);

          break;
        }
      }
    }
    else if (first == -1) {
      for (;;) {
        if (!content.hasRemaining())
          break;

        byte next = content.get();
        if (next != -1) {
          // Likewise an 0xFF must stay when the following byte is non-negative.
          if (next >= 0)
            content.position(content.position() -1);

          break;
        }
      }
    }

    // Steps back onto the last byte read so it joins the slice; for 00 00 80 the loop ends at
    // index 2, this moves to 1, and the slice is 00 80.
    content.position(content.position() - 1);

    return new IntegerValue(this, content.slice());
  }

  @Override
  TlvWriter createEncoder(ValueConsumer valueConsumer) {
    return new PrimitiveBufferingHandler(new PrimitiveDecoder(this, valueConsumer));
  }

  @Override
  AsnType copyWith(int explicitLength, int tag, String newName) {
    return new IntegerType(explicitLength, tag, newName);
  }

  @Override
  public String toString() {
    return super.toString() + "INTEGER";
  }
}
