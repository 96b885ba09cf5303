/*
 * Holds one ASN.1 BIT STRING as a single byte array: the first octet is the count of unused
 * trailing bits in the last octet, and the remaining octets are the bits, most significant bit
 * first. Each public constructor converts its input (boolean array, BitSet, BigInteger or raw
 * octets) into that array through a static helper, then passes it to the package-private
 * constructor that stores it. Encoding writes the array unchanged as primitive content, and the
 * conversion methods decode it back by reading the first octet and walking the data octets.
 */
package com.rsa.sslj.asn1;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;

/**
 * Models ASN.1 {@link BitStringType BIT STRING} value.
 * 
 * <p>
 * This class stores the internal bit string representation as encoded in BER.
 * First octet contains the number of unused bits in the last octet, the rest
 * - the bit string bytes.
 */
public final class BitStringValue extends Asn1Value {

    /**
     * The unused-bit octet followed by the data octets; no method here changes it after
     * construction, so retagged copies can share it.
     */
    private final byte[] content;

    public BitStringValue(final boolean constructed, final boolean[] value) {
        // The boolean only selects the type through BitStringType.valueOf; every conversion is
        // done by the typed constructor it delegates to.
        this(BitStringType.valueOf(constructed), value);
    }
    
    public BitStringValue(final boolean constructed, final BitSet value) {
        this(BitStringType.valueOf(constructed), value);
    }
    
    public BitStringValue(final boolean constructed, final BigInteger value) {
        this(BitStringType.valueOf(constructed), value);
    }
    
    public BitStringValue(final boolean constructed, final int unusedBits, final byte[] content) {
        this(BitStringType.valueOf(constructed), unusedBits, content);
    }
    
    //----------------------------------------------------------------------------------------------
    
    public BitStringValue(final BitStringType tagClass, final boolean[] value) {
        // For a named type, trailing false entries are dropped before packing, so [T,F,F] is
        // stored like [T].
        this(tagClass, booleanArrayToBytes(value, tagClass.isNamed()));
    }
    
    public BitStringValue(final BitStringType tagClass, final BitSet value) {
        this(tagClass, bitSetToBytes(value));
    }
    
    public BitStringValue(final BitStringType tagClass, final BigInteger value) {
        this(tagClass, bigIntegerToBytes(value));
    }
    
    public BitStringValue(final BitStringType tagClass, final int unusedBits, final byte[] content) {
        // The caller's array is copied into a new array behind the unused-bit octet, after its
        // range checks pass.
        this(tagClass, createContents(unusedBits, content, 0, content.length, tagClass.isNamed()));
    }

    BitStringValue(final BitStringType tagClass, final byte[] content) {
        // Stores the array without copying it, so callers must not change it afterwards.
        super(tagClass, content.length, true);
        this.content = content;
    }

    BitStringValue(final BitStringType tagClass, final ByteBuffer content, final boolean constructed) {
        this(tagClass, BytesUtil.toBytes(content));
    }

    @Override
    Asn1Value retag(final AsnType newType) {
        // The new value shares this content array; only the tag type changes.
        return new BitStringValue((BitStringType)newType, this.content);
    }

    @Override
    void writeValue(final TlvWriter output) {
        // The stored octets are already the primitive content, so the value form and the DER form
        // are written the same way.
        writeDerContent(output);
    }

    @Override
    void writeDerContent(final TlvWriter output) {
        output.primitive(this.type.getImplicitTag(), ByteBuffer.wrap(this.content));
    }
    
    public byte[] getContents() {
        // Returns a fresh copy of the data octets without the leading unused-bit octet.
        return BytesUtil.copyRange(this.content, 1, this.content.length - 1);
    }
    
    public int getUnusedBits() {
        return this.content[0];
    }
    
    public boolean[] toBooleanArray() {
        final byte unused = this.content[0];
        // Bit count: for content {3, 0xA0}, (2 - 1) * 8 - 3 = 5 bits.
        final int length = (this.content.length - 1) * 8 - unused;
        final boolean[] result = new boolean[length];
        for (int index = 0, pos = 1; pos < this.content.length; index += 8) {
            int b = this.content[pos++] & 0xFF;
            int bit = index + 7;
            // Only the last octet can reach past length; shifting out the padding and moving bit
            // back lines its low bit up with the last real bit. For {3, 0xA0}, 0xA0 >>> 3 = 0x14
            // fills bits 4..0 as F,F,T,F,T, giving [T,F,T,F,F].
            if (bit >= length) {
                bit -= unused;
                b = b >>> unused;
            }
            // Stops once no set bits remain; the leading bits of the octet keep their default
            // false.
            while (b != 0) {
                result[bit--] = (b & 1) == 1;
                b = b >>> 1;
            }
        }
        return result;
    }
    
    public BitSet toBitSet() {
        final byte unused = this.content[0];
        final int length = (this.content.length - 1) * 8 - unused;
        final BitSet result = new BitSet(length);
        for (int index = 0, pos = 1; pos < this.content.length; index += 8) {
            int b = this.content[pos++] & 0xFF;
            int bit = index + 7;
            if (bit >= length) {
                bit -= unused;
                b = b >>> unused;
            }
            // Same walk as toBooleanArray, setting only the indexes whose bit is 1.
            while (b != 0) {
                if ((b & 1) == 1) {
                    result.set(bit);
                }
                bit--;
                b = b >>> 1;
            }
        }
        return result;
    }
    
    public BigInteger toBigInteger() {
        // An extra leading zero octet is added when there is no data octet, or when the last data
        // octet's low bit is 1; it becomes the most significant byte of the array passed to the
        // BigInteger constructor.
        final int prepend = (this.content.length != 1 && (this.content[this.content.length - 1] & 1) == 0) ? 0 : 1;
        final byte[] bytes = new byte[this.content.length - 1 + prepend];
        // Octet order is reversed relative to the stored form, matching the copy done in
        // bigIntegerToBytes.
        BytesUtil.copyReversed(this.content, 1, bytes, prepend);
        return new BigInteger(bytes);
    }

    private static byte[] bitSetToBytes(final BitSet value) {
        // BitSet.length() is the highest set index plus one, so trailing clear bits are never
        // stored, and an empty set yields just {0}.
        final int bits = value.length();                         // length in bits
        final int bytes = (bits + 7) / 8;                        // length in octets
        final byte[] content = new byte[1 + bytes];              // leave one more octet for the "unused bits" value
        content[0] = (byte)(8 * bytes - bits);                   // number of unused bits in the last octet
        int index = 0; // index of the current octet
        int pos = 0;   // value of the current octet
        for (int bit = value.nextSetBit(0); bit >= 0; bit = value.nextSetBit(bit + 1)) {
            final int mask = 1 << (7 - (bit & 7));
            // Set bits arrive in rising order, so the built octet is flushed once a bit falls into
            // a later octet. For bits {0, 9}: 0x80 is flushed to content[1], then 0x40 goes to
            // content[2], giving {6, 0x80, 0x40}.
            if ((bit >>> 3) != index) {                          // next octet
                content[1 + index] = (byte)pos;
                pos = 0;
                index = bit >>> 3;
            }
            pos |= mask;
        }
        // Writes the octet still pending after the loop; a zero pending octet needs no write
        // because the array starts zeroed.
        if (pos != 0) {                                          // last octet
            content[1 + index] = (byte)pos;
        }
        return content;
    }
    
    private static byte[] booleanArrayToBytes(final boolean[] value, final boolean isPartOfSequence) {
        int bits = value.length;
        if (isPartOfSequence) {                               // drop trailing zero bits
            while (bits > 0 && !value[bits - 1]) {
                bits--;
            }
        }
        final int bytes = (bits + 7) / 8;                     // length in octets
        final byte[] result = new byte[bytes + 1];            // leave one more octet for the "unused bits" value
        final int unused = 8 * bytes - bits;                  // number of unused bits
        result[0] = (byte)unused;
        int pos = 0;                                          // position of current bit in cell
        int content = 0;                                      // current cell value
        for (int bit = 0; bit < bits; bit++) {
            final int mask = 1 << (7 - pos);
            if (value[bit]) {
                content |= mask;
            }
            // Mask 0x01 marks the eighth bit of an octet, so the full octet is stored and the
            // accumulators reset.
            if ((mask & 0x01) != 0) {                         // last bit (unit) of current cell
                result[1 + (bit >>> 3)] = (byte)content;
                pos = 0;
                content = 0;
            } else {
                pos++;
            }
        }
        // A partly filled last octet is written here, with its padding bits zero. For [T,F,T] the
        // result is {5, 0xA0}.
        if (unused > 0) {
            result[bytes] = (byte)content;
        }
        return result;
    }
    
    private static byte[] createContents(final int unusedBits, final byte[] value, final int offset, final int length, final boolean isPartOfSequence) {
        if (unusedBits < 0 || unusedBits > 7) {
            throw new IllegalArgumentException("unusedBits parameter is out of range (0..7): " + unusedBits);
        }
        if (offset < 0 || offset > value.length) {
            throw new IllegalArgumentException("offset parameter is out of range (0.." + value.length +  "): " + offset);
        }
        if (length < 0 || length > value.length - offset) {
            throw new IllegalArgumentException("length parameter is out of range (0.." + (value.length - offset) +  "): " + length);
        }
        // An empty bit string has no last octet to pad, so only an unused count of 0 is accepted.
        if (length == 0 && unusedBits > 0) {
            throw new IllegalArgumentException("unusedBits parameter is non zero with length == 0: " + unusedBits);
        }
        final byte[] result = new byte[1 + length];
        result[0] = (byte)unusedBits;
        System.arraycopy(value, offset, result, 1, length);
        return result;
    }
    
    private static byte[] bigIntegerToBytes(final BigInteger value) {
        final byte[] content = value.toByteArray();
        final int bits = value.bitLength();
        // The octet count comes from bitLength, not from toByteArray, so a sign octet from
        // toByteArray is skipped by starting the copy at content.length - bytes.
        final int bytes = (bits + 7) / 8;
        final byte[] result = new byte[bytes + 1];
        BytesUtil.copyReversed(content, content.length - bytes, result, 1);
        result[0] = (byte)(8 * bytes - bits);
        return result;
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(this.content);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || !(o instanceof BitStringValue)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        final BitStringValue other = (BitStringValue)o;
        // Compares the whole stored array, including the unused-bit octet and any padding bits in
        // the last octet.
        return Arrays.equals(this.content, other.content);
    }
    
    @Override
    public String toString() {
        final BitSet bitSet = toBitSet();
        // With more than 10 set bits the data octets are shown as abbreviated hex; otherwise the
        // set indexes are shown in the BitSet's own form.
        if (bitSet.cardinality() > 10) {
            return BytesUtil.toAbbreviatedHex(getContents());
        } else {
            return bitSet.toString();
        }
    }
}
