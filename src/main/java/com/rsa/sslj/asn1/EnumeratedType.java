/*
 * Models ASN.1 ENUMERATED, universal tag 10, with one untagged shared instance and retagged
 * copies. createValue builds an EnumeratedValue from a BigInteger or from any Number through its
 * long value. createValueFromBuffer removes redundant leading sign octets so that the value holds
 * the shortest two's complement form.
 */
package com.rsa.sslj.asn1;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public final class EnumeratedType extends AsnType 
{
    public static final EnumeratedType INSTANCE = new EnumeratedType();
    
    private EnumeratedType(int tag, int implicitTag, String name) 
    {
        super(tag, implicitTag, 10, name);
    }
    
    private EnumeratedType() 
    {
        // Tag -1 and implicit tag 10: the untagged instance is identified by its universal tag.
        this(-1, 10, null);
    }
    
    @Override
    Asn1Value createValue(Object content) 
    {
        if (content != null) 
        {
            if (content instanceof BigInteger) 
            {
                return new EnumeratedValue(this, (BigInteger) content);
            } 
            else if (content instanceof Number) 
            {
                // Number.longValue drops any fractional part, so 3.9 becomes 3.
                return new EnumeratedValue(this, ((Number) content).longValue());
            }
        }
        return super.createValue(content);
    }
    
    @Override
    Asn1Value createValueFromBuffer(ByteBuffer content) 
    {
        if (content == null) 
        {
            throw new IllegalArgumentException("The content parameter is null.");
        }
        if (!content.hasRemaining()) 
        {
            throw new CodecException("Empty content for EnumeratedValue.");
        }
        
        // Skip any leading sign padding, keeping one padding octet where the sign bit requires it.
        byte firstOctet = content.get();
        // Worked cases: 00 00 7F ends with slice [7F]; 00 00 80 backs up onto 80 and, after the
        // step at the end, keeps [00 80]; a lone 00 or 00 00 leaves [00].
        if (firstOctet == 0x00) 
        {
            while (content.hasRemaining()) 
            {
                byte b1 = content.get();
                if (b1 != 0x00) 
                {
                    if (b1 < 0) 
                    {
                        content.position(content.position()-1);
                    }
                    break;
                }
            }
        } 
        else if (firstOctet == (byte)0xFF) 
        {
            // Worked cases: FF FF 80 leaves [80]; FF 7F backs up onto 7F and keeps [FF 7F],
            // because 7F alone would read as positive.
            while (content.hasRemaining()) 
            {
                byte b2 = content.get();
                if (b2 != (byte)0xFF) 
                {
                    if (b2 >= 0) 
                    {
                        content.position(content.position()-1);
                    }
                    break;
                }
            }
        }
        // Every branch leaves the position one octet past the first octet to keep, so this single
        // step back sets the start of the slice.
        content.position(content.position()-1);
        // The slice shares the caller's bytes and runs from here to the limit; the caller's buffer
        // is left positioned at the first kept octet.
        ByteBuffer slice = content.slice();
        return new EnumeratedValue(this, slice);
    }
    
    @Override
    TlvWriter createEncoder(ValueConsumer next) 
    {
        return new PrimitiveBufferingHandler(new PrimitiveDecoder(this, next));
    }
    
    @Override
    AsnType copyWith(int tag, int implicitTag, String fieldName) 
    {
        // Universal tag 10 is fixed in the private constructor, so only tag, implicit tag and name
        // vary.
        return new EnumeratedType(tag, implicitTag, fieldName);
    }
    
    @Override
    public String toString() 
    {
        return super.toString()+"ENUMERATED";
    }
    
}
