/*
 * Maps the ASN.1 primitive type names accepted in schema text to shared AsnType instances. The map
 * is filled once in the static initializer. Its key set becomes the PRIMITIVE keyword spellings in
 * AsnToken.TokenType, and AsnSchemaParser resolves a PRIMITIVE token's text back to its type
 * through lookupPrimitive.
 */
package com.rsa.sslj.asn1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class AsnPrimitives {
   private static final String anyTypeName = "ANY";
   private static final String objectIdentifierName = "OBJECT IDENTIFIER";
   private static final String bitStringName = "BIT STRING";
   private static final String bitStringEmptyName = "BIT STRING {}";
   private static final String booleanName = "BOOLEAN";
   private static final String enumeratedName = "ENUMERATED";
   private static final String relativeOidName = "RELATIVE OID";
   private static final String integerName = "INTEGER";
   private static final String nullName = "NULL";
   private static final String octetStringName = "OCTET STRING";
   private static final String utf8StringName = "UTF8String";
   private static final String printableStringName = "PrintableString";
   private static final String bmpStringName = "BMPString";
   private static final String ia5StringName = "IA5String";
   private static final String teletexStringName = "TeletexString";
   private static final String videotexStringName = "VideotexString";
   private static final String universalStringName = "UniversalString";
   private static final String visibleStringName = "VisibleString";
   private static final String numericStringName = "NumericString";
   private static final String graphicStringName = "GraphicString";
   private static final String generalStringName = "GeneralString";
   private static final String utcTimeName = "UTCTime";
   private static final String generalizedTimeName = "GeneralizedTime";
   /**
    * Raw HashMap from exact, case-sensitive name to AsnType, written only during class
    * initialization; after that it is only read.
    */
   private static final Map primitiveTypes = new HashMap();

   static {
      primitiveTypes.put("ANY", AnyType.INSTANCE);
      primitiveTypes.put("OBJECT IDENTIFIER", ObjectIdentifier.INSTANCE);
      // Two distinct keys share the BIT STRING prefix: the plain name and the one ending in "{}"
      // map to different TagClass constants, so a lookup must use the exact spelling.
      primitiveTypes.put("BIT STRING", TagClass.INSTANCE);
      primitiveTypes.put("BIT STRING {}", TagClass.EMPTY);
      primitiveTypes.put("BOOLEAN", BooleanType.INSTANCE);
      primitiveTypes.put("ENUMERATED", EnumeratedType.INSTANCE);
      primitiveTypes.put("RELATIVE OID", RelativeOid.INSTANCE);
      primitiveTypes.put("INTEGER", IntegerType.INSTANCE);
      primitiveTypes.put("NULL", NullType.INSTANCE);
      primitiveTypes.put("OCTET STRING", OctetString.INSTANCE);
      primitiveTypes.put("UTF8String", CharacterString.UTF8_STRING);
      primitiveTypes.put("PrintableString", CharacterString.PRINTABLE_STRING);
      primitiveTypes.put("BMPString", CharacterString.BMP_STRING);
      primitiveTypes.put("IA5String", CharacterString.IA5_STRING);
      primitiveTypes.put("TeletexString", CharacterString.TELETEX_STRING);
      primitiveTypes.put("VideotexString", CharacterString.VIDEOTEX_STRING);
      primitiveTypes.put("UniversalString", CharacterString.UNIVERSAL_STRING);
      primitiveTypes.put("VisibleString", CharacterString.VISIBLE_STRING);
      primitiveTypes.put("NumericString", CharacterString.NUMERIC_STRING);
      primitiveTypes.put("GraphicString", CharacterString.GRAPHIC_STRING);
      primitiveTypes.put("GeneralString", CharacterString.GENERAL_STRING);
      primitiveTypes.put("UTCTime", UtcTimeType.INSTANCE);
      primitiveTypes.put("GeneralizedTime", GeneralizedTimeType.INSTANCE);
   }

   /**
    * Copies the key set into a new array of matching size. The order follows HashMap iteration, so
    * callers must not rely on it. AsnToken registers every returned name as a PRIMITIVE keyword.
    */
   static String[] getPrimitiveNames() {
      Set keySet = primitiveTypes.keySet();
      return (String[])((String[])keySet.toArray(new String[keySet.size()]));
   }

   /**
    * Returns null for any name not in the map, including a different case or spacing;
    * parsePrimitiveType turns that null into a ParseError.
    */
   static AsnType lookupPrimitive(String name) {
      return (AsnType)primitiveTypes.get(name);
   }
}
