/*
 * Checks the ASN.1 codec end to end: type definitions are parsed from text into a TypeRegistry,
 * Java objects are turned into values of those types, and the values are encoded as DER or CER and
 * decoded back, with exact hex compared where the bytes are worked out. Several tests share
 * RECORD, a SEQUENCE with an implicitly tagged optional OCTET STRING, an explicitly tagged
 * optional BOOLEAN and a SEQUENCE OF INTEGER. The error test checks that a bad definition, a wrong
 * outer tag and a short stream each raise an exception.
 */
package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

class Asn1CodecTest {

    /**
     * Parses the text into a fresh registry, so names defined by one call never see another call's
     * types; callers then fetch a type by its name.
     */
    private static TypeRegistry define(String text) {
        TypeRegistry registry = new TypeRegistry();
        TypeDefinitionParser.parse(registry, new StringBuffer(text));
        return registry;
    }

    /**
     * Built once at class load, so a parse error here fails the whole class before any test runs.
     */
    private static final AsnType RECORD = define(
        "Record ::= SEQUENCE {\n"
        + "  id     INTEGER,\n"
        + "  label  [0] IMPLICIT OCTET STRING OPTIONAL,  -- comment\n"
        + "  flag   [1] BOOLEAN OPTIONAL,\n"
        + "  items  SEQUENCE OF INTEGER }").getType("Record");

    /** A definition with tagged, OPTIONAL, CHOICE, SET, SET OF, string and time components, DER (encodeDer,
     *  as SessionCodec uses it) worked out by hand (SET and SET OF in DER order), and back. */
    @Test
    void definitionValueDerRoundTrip() {
        AsnType entry = define("Entry ::= SEQUENCE {\n"
            + "  id     INTEGER,\n"
            + "  label  [0] IMPLICIT OCTET STRING OPTIONAL,  -- comment\n"
            + "  flag   [1] BOOLEAN OPTIONAL,\n"
            + "  pick   CHOICE { n INTEGER, s IA5String },\n"
            + "  attrs  SET { when UTCTime, name UTF8String },\n"
            + "  tags   SET OF INTEGER }").getType("Entry");
        // Objects map to components in order: 5 to id, null leaves the OPTIONAL label out, TRUE to
        // flag, a ready IA5String value picks that CHOICE alternative, the array fills the SET and
        // the list fills the SET OF.
        Asn1Value value = Asn1Codec.toValue(entry, new Object[] { 5, null, Boolean.TRUE,
            Asn1Codec.toValue(CharStringType.IA5_STRING, "hi"),
            new Object[] { new Date(0), "n\u00e9" }, Arrays.asList(3, 1) });
        byte[] der = Asn1Codec.encodeDer(value);
        // 0x2a is 42 content octets: INTEGER 5 (3), [1] wrapping BOOLEAN true explicitly since no
        // IMPLICIT is given (5), IA5String "hi" (4), the SET (2+20) with the UTF8String (tag 0c)
        // before the UTCTime (tag 17) because DER sorts SET components by tag, and the SET OF
        // (2+6) with 1 before 3.
        assertEquals("302a" + "020105" + "a1030101ff" + "16026869"
            + "3114" + "0c036ec3a9" + "170d3730303130313030303030305a"
            + "3106" + "020101" + "020103", BytesUtil.toHex(der).toLowerCase());
        Asn1Value decoded = Asn1Codec.parseValue(entry, der, 0, false);
        assertEquals(value, decoded);
        // The label was left out, so no element with tag [0] is found.
        assertNull(decoded.getSequenceElement(Asn1Codec.contextTag(0)));
        assertEquals(5, ((IntegerValue) decoded.getNamedElement("id")).toInt());
        assertEquals(true, ((BooleanValue) decoded.getSequenceElement(Asn1Codec.contextTag(1))).getValue());
        // Re-encoding the decoded value gives the same bytes, so decoding keeps everything DER
        // depends on.
        assertArrayEquals(der, Asn1Codec.encodeDer(decoded));
        // SET OF orders its encodings as unsigned octets: 1 (020101) before -1 (0201ff)
        AsnType tags = define("Tags ::= SET OF INTEGER").getType("Tags");
        assertEquals("3106020101" + "0201ff", BytesUtil.toHex(Asn1Codec.encodeDer(
            Asn1Codec.toValue(tags, Arrays.asList(-1, 1)))).toLowerCase());
    }

    /** Type names that are the start of a keyword (ANY, REAL, SEQUENCE, PrintableString) parse, and encode as DER. */
    @Test
    void typeNamedLikeTheStartOfAKeywordParses() {
        TypeRegistry types = define("A ::= INTEGER\nR ::= SEQUENCE { a INTEGER, b OCTET STRING OPTIONAL }\n"
            + "Print ::= PrintableString");
        // Each row is a type name, an input object and the expected DER hex; spaces in the hex are
        // only for reading and are stripped below.
        Object[][] values = { { "A", 5, "020105" }, { "R", new Object[] { 1, new byte[] { 1, 2 } }, "3007020101040201 02" },
            { "Print", "Hi", "13024869" } };
        for (Object[] v : values) {
            AsnType type = types.getType((String) v[0]);
            Asn1Value value = Asn1Codec.toValue(type, v[1]);
            byte[] der = Asn1Codec.encodeDer(value);
            assertEquals(((String) v[2]).replace(" ", ""), BytesUtil.toHex(der).toLowerCase());
            assertEquals(value, Asn1Codec.parseValue(type, der, 0, false));
        }
    }

    /** The errors the library checks: a definition that does not parse, a tag that does not match, a truncated encoding. */
    @Test
    void malformedDefinitionTagAndEncodingAreRefused() throws Exception {
        // The third line names b with no type, and the message must end with that line number.
        LineParseException e = assertThrows(LineParseException.class,
            () -> define("A ::= INTEGER\nBad ::= SEQUENCE { a INTEGER,\n b }"));
        assertTrue(e.getMessage().endsWith("@ line 3"), e.getMessage());
        // RECORD with id 5, flag true and items {1, 2}, label absent; 0x30 is the SEQUENCE tag.
        byte[] der = BytesUtil.fromHex("3010020105a1030101ff3006020101020102");
        byte[] wrongTag = der.clone();
        // 0x31 is the SET tag, which RECORD's outer SEQUENCE must refuse.
        wrongTag[0] = 0x31;
        assertThrows(CodecException.class, () -> Asn1Codec.parseValue(RECORD, wrongTag, 0, false));
        // Dropping the last two octets leaves the outer length claiming more than the stream
        // holds.
        byte[] truncated = Arrays.copyOf(der, der.length - 2);
        assertThrows(CodecException.class, () -> Asn1Codec.readValue(RECORD, new ByteArrayInputStream(truncated)));
    }

    /** Indefinite lengths (encodeCer) and a constructed, segmented OCTET STRING decode. */
    @Test
    void indefiniteLengthFormDecodes() {
        // 2500 octets is more than CER's 1000-octet segment size, so the label goes out as a
        // constructed string of segments.
        byte[] label = new byte[2500];
        Arrays.fill(label, (byte) 7);
        Asn1Value value = Asn1Codec.toValue(RECORD, new Object[] { 9, label, null, Arrays.asList(3) });
        byte[] ber = Asn1Codec.encodeCer(value);
        // The second octet is the length; 0x80 there is the indefinite form CER uses for
        // constructed values.
        assertEquals(0x80, ber[1] & 0xFF);
        Asn1Value decoded = Asn1Codec.parseValue(RECORD, ber, 0, false);
        assertEquals(value, decoded);
        assertArrayEquals(label, ((OctetStringValue) decoded.getElement(1)).toBytes());
    }

    /** A primitive longer than one 8192-octet read arrives in pieces and decodes whole. */
    @Test
    void valueArrivingInPiecesDecodesWhole() throws Exception {
        // 10000 octets exceeds one 8192-octet read; 0x5A has its top bit clear, so the positive
        // INTEGER needs no leading zero octet.
        byte[] magnitude = new byte[10000];
        Arrays.fill(magnitude, (byte) 0x5A);
        IntegerValue big = new IntegerValue(new BigInteger(1, magnitude));
        byte[] encoded = Asn1Codec.encode(big);
        assertEquals(big, Asn1Codec.readValue(IntegerType.INSTANCE, new ByteArrayInputStream(encoded)));
        // Read as ANY, the value keeps its whole encoding, tag and length included, as raw bytes.
        RawValue any = (RawValue) Asn1Codec.readValue(AnyType.ANY, new ByteArrayInputStream(encoded));
        assertArrayEquals(encoded, any.getBytes());
    }

    /** An empty SET, and OPTIONAL components absent from a SEQUENCE, decode. */
    @Test
    void emptySetAndAbsentOptionalDecode() {
        AsnType set = define("Bag ::= SET { a [0] INTEGER OPTIONAL, b [1] INTEGER OPTIONAL }").getType("Bag");
        // 31 00 is a SET with no content, so both OPTIONAL components are absent.
        Asn1Value empty = Asn1Codec.parseValue(set, new byte[] { 0x31, 0x00 }, 0, false);
        // The decoded SET still holds a slot for each declared component, null when absent.
        assertEquals(2, empty.countElements());
        assertNull(empty.getElement(0));

        // A SEQUENCE of INTEGER 2 and a SEQUENCE OF holding INTEGER 7; neither tagged component is
        // present.
        byte[] noOptionals = BytesUtil.fromHex("300802010230030201 07".replace(" ", ""));
        Asn1Value decoded = Asn1Codec.parseValue(RECORD, noOptionals, 0, false);
        assertNull(decoded.getElement(1));
        assertNull(decoded.getElement(2));
        assertEquals(7, ((IntegerValue) decoded.getElement(3).getElement(0)).toInt());
    }

    /** The session schema as SessionCodec uses it: DER, an explicitly tagged ANY, the default registry. */
    @Test
    void sessionSchemaRoundTrip() {
        AsnType session = define("SSLSession ::= SEQUENCE {\n"
            + "  version                [1]  INTEGER,\n"
            + "  cipher                      OCTET STRING,\n"
            + "  peer_certificate       [3]  ANY OPTIONAL,\n"
            + "  session_id_context     [4]  OCTET STRING OPTIONAL,\n"
            + "  tlsext_truncated_hmac  [50] BOOLEAN OPTIONAL}").getType("SSLSession");
        byte[] certificate = BytesUtil.fromHex("3006020101020102");
        // A SEQUENCE of two INTEGERs parsed against the type named Certificate, then retagged [3]
        // to fill the peer_certificate slot.
        Asn1Value cert = Asn1Codec.parseValue("Certificate", certificate, 0, true).withTag(Asn1Codec.contextTag(3));
        byte[] der = Asn1Codec.encodeDer(Asn1Codec.toValue(session,
            new Object[] { 1, new byte[] { 0, 0x2F }, cert, new byte[] { 9 }, Boolean.TRUE }));
        Asn1Value decoded = Asn1Codec.parseValue(session, der, 0, false);
        assertEquals(1, ((IntegerValue) decoded.getElement(0)).toInt());
        // The ANY component decodes as raw bytes equal to the certificate encoding, without the
        // explicit [3] wrapper.
        assertArrayEquals(certificate, ((RawValue) decoded.getSequenceElement(Asn1Codec.contextTag(3))).getBytes());
        assertArrayEquals(new byte[] { 9 }, ((OctetStringValue) decoded.getSequenceElement(Asn1Codec.contextTag(4))).toBytes());
        assertEquals(true, ((BooleanValue) decoded.getSequenceElement(Asn1Codec.contextTag(50))).getValue());
    }

    /** FLAG_OPTIONAL means what the parser means by OPTIONAL. */
    @Test
    void optionalFlagMatchesParser() {
        AsnType parsed = define("Pair ::= SEQUENCE { a INTEGER OPTIONAL }").getType("Pair");
        // FLAG_OPTIONAL set by hand on a built SEQUENCE must give a type equal to the parsed
        // OPTIONAL one, label included.
        AsnType built = new SequenceType(new TypedIdentifier[] {
            new TypedIdentifier("a", IntegerType.INSTANCE, TypedIdentifier.FLAG_OPTIONAL) }).withLabel("Pair");
        assertEquals(parsed, built);
    }
}
