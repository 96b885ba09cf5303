/*
 * Models the ASN.1 character string types as shared constants, each pairing a universal tag with a
 * charset and a display name. createValue turns a ByteBuffer, byte array or String into a
 * CharStringValue and leaves other content to the superclass. copyWith makes retagged copies that
 * keep the universal tag, charset and name. Encoding goes through a StringChecker that passes
 * results on to an EncodingCallback.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * - NUMERIC_STRING FormatId: 18 - PRINTABLE_STRING FormatId: 19 - TELETEX_STRING FormatId: 20 - VIDEOTEX_STRING FormatId: 21 - IA5_STRING FormatId: 22 - GRAPHIC_STRING FormatId: 25 - VISIBLE_STRING FormatId: 26 -
 * GENERAL_STRING FormatId: 27 - UNIVERSAL_STRING FormatId: 28 - BMP_STRING FormatId: 30 - UTF8_STRING FormatId: 12
 */
public class CharStringType extends AsnType {
    
    /**
     * The charsets are shared by the constants below; each constant keeps its own reference in the
     * charset field.
     */
    static final Charset ASCII_CHARSET = Charset.forName("US-ASCII");
    static final Charset UTF16BE_CHARSET = Charset.forName("UTF-16BE");
    static final Charset UTF8_CHARSET = Charset.forName("UTF-8"); 
    
    public static final CharStringType NUMERIC_STRING = new CharStringType(18,
        ASCII_CHARSET, "NumericString");
    public static final CharStringType PRINTABLE_STRING = new CharStringType(19,
        ASCII_CHARSET, "PrintableString");
    public static final CharStringType TELETEX_STRING = new CharStringType(20,
        ASCII_CHARSET, "TeletexString");
    public static final CharStringType VIDEOTEX_STRING = new CharStringType(21,
        ASCII_CHARSET, "VideotexString");
    public static final CharStringType IA5_STRING = new CharStringType(22,
        ASCII_CHARSET, "IA5String");
    public static final CharStringType GRAPHIC_STRING = new CharStringType(25,
        ASCII_CHARSET, "GraphicString");
    public static final CharStringType VISIBLE_STRING = new CharStringType(26,
        ASCII_CHARSET, "VisibleString");
    public static final CharStringType GENERAL_STRING = new CharStringType(27,
        ASCII_CHARSET, "GeneralString");
    /**
     * This constant carries a null charset, so code that reads charset must allow for null.
     */
    public static final CharStringType UNIVERSAL_STRING = new CharStringType(28,
        null, "UniversalString");
    public static final CharStringType BMP_STRING = new CharStringType(30,
        UTF16BE_CHARSET, "BMPString");
    public static final CharStringType UTF8_STRING = new CharStringType(12,
        UTF8_CHARSET, "UTF8String");
    
    final Charset charset;
    final String typeName;
    
    /**
     * Full constructor, also used by copyWith; universalTag, charset and typeName describe the
     * string kind, while tag, implicitTag and name describe how it is tagged.
     */
    CharStringType(int tag, int implicitTag, int universalTag, String name, Charset charset, String typeName) {
        super(tag, implicitTag, universalTag, name);
        this.charset = charset;
        this.typeName = typeName;
    }
    
    /**
     * Constants pass -1 as tag and a null name, and reuse the universal tag as the implicit tag,
     * so an untagged constant is identified by its universal tag.
     */
    private CharStringType(int universalTag, Charset charset, String typeName) {
        this(-1, universalTag, universalTag, null, charset, typeName);
    }

    @Override
    Asn1Value createValue(Object content) {
        // Null is rejected here, because every instanceof test below would fail for it and it
        // would otherwise reach the superclass.
        if (content == null) {
            throw new IllegalArgumentException("The content parameter is null.");
        }
        if (content instanceof ByteBuffer) {
            return createValueFromBuffer((ByteBuffer) content);
        } else if (content instanceof byte[]) {
            return createValueFromBytes((byte[]) content);
        } else if (content instanceof String) {
            return createValueFromString((String) content);
        }
        return super.createValue(content);
    }
    
    @Override
    Asn1Value createValueFromBuffer(ByteBuffer buffer) {
        // The slice covers only the bytes from the caller's position to its limit and shares them
        // without copying; the caller's position is not moved. The read-only view stops the value
        // from writing through to the caller's bytes.
        ByteBuffer slice = buffer.slice().asReadOnlyBuffer().order(ByteOrder.BIG_ENDIAN);
        return new CharStringValue(this, slice);
    }
    
    Asn1Value createValueFromBytes(byte[] bytes) {
        return new CharStringValue(this, bytes);
    }
    
    Asn1Value createValueFromString(String string) {
        return new CharStringValue(this, string);
    }
    
    @Override
    TlvWriter createEncoder(ValueConsumer next) {
        // The encoder gets both the implicit tag (possibly retagged) and the universal tag, which
        // fixes the string kind.
        return new StringChecker(getImplicitTag(), getUniversalTag(), new EncodingCallback(this, next), false);
    }
    
    @Override
    AsnType copyWith(int tag, int implicitTag, String fieldName) {
        // Only tag, implicit tag and field name change; universal tag, charset and type name carry
        // over, so a tagged copy still checks and decodes as the same string kind.
        return new CharStringType(tag, implicitTag, getUniversalTag(), fieldName, charset, typeName);
    }
        
    @Override
    public String toString() {
        // Puts the string kind's name, e.g. "IA5String", after whatever tag prefix the superclass
        // produces.
        return super.toString()+typeName;
    }
    
}
