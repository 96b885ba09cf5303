/*
 * Resolves ASN.1 type names, written as they appear in a type definition, to shared type objects
 * that the rest of the package can reuse. A static initializer fills one name-to-type map when the
 * class loads, before either lookup method can run. Only that initializer writes the map, so both
 * methods read the same fixed set of entries: one lists the recognised names and the other
 * resolves a single name.
 */
package com.rsa.sslj.asn1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class Asn1TypeRegistry {

    private static final String               ANY_NAME                = "ANY";

    private static final String               OBJECT_IDENTIFIER_NAME  = "OBJECT IDENTIFIER";

    private static final String               BIT_STRING_NAME         = "BIT STRING";

    /**
     * A separate key from the plain BIT STRING name, so the two spellings resolve to different
     * objects: NAMED_BIT_STRING here and UNNAMED_BIT_STRING for the bare name.
     */
    private static final String               BIT_STRING_EMPTY_NAME   = "BIT STRING {}";

    private static final String               BOOLEAN_NAME            = "BOOLEAN";

    private static final String               ENUMERATED_NAME         = "ENUMERATED";

    private static final String               RELATIVE_OID_NAME       = "RELATIVE OID";

    private static final String               INTEGER_NAME            = "INTEGER";

    private static final String               NULL_NAME               = "NULL";

    private static final String               OCTET_STRING_NAME       = "OCTET STRING";

    private static final String               UTF8_STRING_NAME        = "UTF8String";

    private static final String               PRINTABLE_STRING_NAME   = "PrintableString";

    private static final String               BMP_STRING_NAME         = "BMPString";

    private static final String               IA5_STRING_NAME         = "IA5String";

    private static final String               TELETEX_STRING_NAME     = "TeletexString";

    private static final String               VIDEOTEX_STRING_NAME    = "VideotexString";

    private static final String               UNIVERSAL_STRING_NAME   = "UniversalString";

    private static final String               VISIBLE_STRING_NAME     = "VisibleString";

    private static final String               NUMERIC_STRING_NAME     = "NumericString";

    private static final String               GRAPHIC_STRING_NAME     = "GraphicString";

    private static final String               GENERAL_STRING_NAME     = "GeneralString";

    private static final String               UTC_TIME_NAME           = "UTCTime";

    private static final String               GENERALIZED_TIME_NAME   = "GeneralizedTime";

    /**
     * Raw map from the exact name strings above to AsnType objects. Callers cast on the way out,
     * so every value put here must be an AsnType or lookupType throws ClassCastException.
     */
    private static final Map                  TYPES_BY_NAME           = new HashMap();

    static {
        // Each name constant is registered exactly once. A second put with the same key would
        // replace the earlier entry rather than add one.
        TYPES_BY_NAME.put(ANY_NAME, AnyType.ANY);
        TYPES_BY_NAME.put(OBJECT_IDENTIFIER_NAME,
                ObjectIdentifierType.INSTANCE);
        TYPES_BY_NAME.put(BIT_STRING_NAME, BitStringType.UNNAMED_BIT_STRING);
        TYPES_BY_NAME.put(BIT_STRING_EMPTY_NAME, BitStringType.NAMED_BIT_STRING);
        TYPES_BY_NAME.put(BOOLEAN_NAME, BooleanType.INSTANCE);
        TYPES_BY_NAME.put(ENUMERATED_NAME, EnumeratedType.INSTANCE);
        TYPES_BY_NAME.put(RELATIVE_OID_NAME, RelativeOidType.INSTANCE);
        TYPES_BY_NAME.put(INTEGER_NAME, IntegerType.INSTANCE);
        TYPES_BY_NAME.put(NULL_NAME, NullType.INSTANCE);
        TYPES_BY_NAME.put(OCTET_STRING_NAME, OctetStringType.instance);
        TYPES_BY_NAME.put(UTF8_STRING_NAME, CharStringType.UTF8_STRING);
        TYPES_BY_NAME.put(PRINTABLE_STRING_NAME,
                CharStringType.PRINTABLE_STRING);
        TYPES_BY_NAME.put(BMP_STRING_NAME, CharStringType.BMP_STRING);
        TYPES_BY_NAME.put(IA5_STRING_NAME, CharStringType.IA5_STRING);
        TYPES_BY_NAME.put(TELETEX_STRING_NAME, CharStringType.TELETEX_STRING);
        TYPES_BY_NAME.put(VIDEOTEX_STRING_NAME,
                CharStringType.VIDEOTEX_STRING);
        TYPES_BY_NAME.put(UNIVERSAL_STRING_NAME,
                CharStringType.UNIVERSAL_STRING);
        TYPES_BY_NAME.put(VISIBLE_STRING_NAME, CharStringType.VISIBLE_STRING);
        TYPES_BY_NAME.put(NUMERIC_STRING_NAME, CharStringType.NUMERIC_STRING);
        TYPES_BY_NAME.put(GRAPHIC_STRING_NAME, CharStringType.GRAPHIC_STRING);
        TYPES_BY_NAME.put(GENERAL_STRING_NAME, CharStringType.GENERAL_STRING);
        TYPES_BY_NAME.put(UTC_TIME_NAME, UtcTimeType.instance);
        TYPES_BY_NAME.put(GENERALIZED_TIME_NAME,
                GeneralizedTimeType.INSTANCE);
    }

    /**
     * Returns the names in HashMap key order, which is unspecified, so callers must not rely on
     * any ordering.
     */
    static String[] typeNames() {
        Set types = TYPES_BY_NAME.keySet();
        // The array is sized to the key set, so toArray fills and returns it; with the current
        // initializer that is 24 names.
        return (String[]) types.toArray(new String[types.size()]);
    }

    /**
     * Matching is exact and case-sensitive, so "integer" or "OBJECT  IDENTIFIER" with two spaces
     * finds nothing. An unknown or null name returns null rather than throwing.
     */
    static AsnType lookupType(String name) {
        return (AsnType) TYPES_BY_NAME.get(name);
    }

}
