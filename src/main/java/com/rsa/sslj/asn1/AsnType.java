package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * This is the base class for all ASN.1 types.  A type has an optional
 * explicit (outer) tag, an implicit (inner) tag, the tag of the universal
 * type it is built on, and an optional type reference (its name).  A tag
 * of -1 means none.
 */
public abstract class AsnType {

    private final int explicitTag;

    private final int implicitTag;

    private final int universalTag;

    private final String typeReference;

    AsnType(int explicitTag, int implicitTag, int universalTag, String typeReference) {
        this.explicitTag = explicitTag;
        this.implicitTag = implicitTag;
        this.universalTag = universalTag;
        this.typeReference = typeReference;
    }

    /**
     * Returns the outer tag: the explicit tag if there is one, else the
     * implicit tag.
     */
    public int getTag() {
        return explicitTag != -1 ? explicitTag : implicitTag;
    }

    public final int getExplicitTag() {
        return explicitTag;
    }

    public final int getImplicitTag() {
        return implicitTag;
    }

    public final int getUniversalTag() {
        return universalTag;
    }

    public final boolean hasExplicitTag() {
        return explicitTag != -1;
    }

    public final String getTypeReference() {
        return typeReference;
    }

    /**
     * Returns the type reference, or the definition if the type has none.
     */
    public String describe() {
        return typeReference != null ? typeReference : toString();
    }

    public boolean isStructured() {
        return false;
    }

    public int getComponentCount() {
        throw notStructured();
    }

    public int indexOfIdentifier(String identifier) {
        throw notStructured();
    }

    public int indexOfTag(int tag) {
        throw notStructured();
    }

    public AsnType getComponentType(int index) {
        throw notStructured();
    }

    public String getComponentIdentifier(int index) {
        throw notStructured();
    }

    private CodecException notStructured() {
        return new CodecException("Type has no components: " + describe());
    }

    /**
     * Converts Java data to a value of this type.  Subclasses convert their
     * own kinds of data; a value of a compatible type is returned as it is.
     */
    Asn1Value createValue(Object value) {
        if (value instanceof Asn1Value && isCompatibleWith(((Asn1Value) value).getType())) {
            return (Asn1Value) value;
        }
        throw new CodecException("Cannot make a value of type " + describe() + " from "
            + (value == null ? "null" : value.getClass().getName()) + ".");
    }

    /**
     * Makes a value of this type from primitive content octets.
     */
    Asn1Value createValueFromBuffer(ByteBuffer content) {
        throw new CodecException("Primitive content is not valid for type " + describe() + ".");
    }

    /**
     * Makes a value of this type from a primitive with the given tag.
     */
    Asn1Value decodeValue(int tag, ByteBuffer content) {
        if (tag != implicitTag) {
            throw new CodecException("Actual tag does not match expected implicit tag. (expected: "
                + Asn1Codec.tagToString(implicitTag) + ", was: " + Asn1Codec.tagToString(tag) + ')');
        }
        return createValueFromBuffer(content);
    }

    /**
     * Returns a handler that decodes one value of this type, explicit tag
     * included, and passes it to the consumer.
     */
    final TlvWriter createDecoder(ValueConsumer consumer) {
        TlvWriter decoder = createEncoder(consumer);
        return hasExplicitTag() ? new ExplicitTagHandler(explicitTag, decoder, true) : decoder;
    }

    /**
     * Returns a handler that decodes the value inside the explicit tag.
     */
    abstract TlvWriter createEncoder(ValueConsumer consumer);

    /**
     * Returns a copy of this type with the given tags and type reference.
     */
    abstract AsnType copyWith(int explicitTag, int implicitTag, String typeReference);

    public AsnType withImplicitTag(int tag) {
        return hasExplicitTag() ? copyWith(tag, implicitTag, null) : copyWith(-1, tag, null);
    }

    public AsnType withExplicitTag(int tag) {
        return copyWith(tag, implicitTag, null);
    }

    public AsnType withLabel(String label) {
        return copyWith(explicitTag, implicitTag, label);
    }

    /**
     * Returns true if values of the given type may stand for values of this
     * type.
     */
    boolean isCompatibleWith(AsnType type) {
        return type != null && type.getClass() == getClass() && sameTags(type);
    }

    private boolean sameTags(AsnType type) {
        return type.explicitTag == explicitTag && type.implicitTag == implicitTag
            && type.universalTag == universalTag;
    }

    /**
     * Returns true if an encoding with the given outer tag may be a value
     * of this type.
     */
    boolean matchesTag(int tag) {
        return tag == getTag();
    }

    @Override
    public int hashCode() {
        return (explicitTag * 31 + implicitTag) * 31 + universalTag;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && sameTags((AsnType) obj);
    }

    /**
     * Returns the tagging prefix of the definition; subclasses append the
     * rest.
     */
    @Override
    public String toString() {
        String result = "";
        if (explicitTag != -1) {
            result += Asn1Codec.tagToString(explicitTag) + ' ';
        }
        if (implicitTag != -1 && implicitTag != universalTag) {
            result += Asn1Codec.tagToString(implicitTag) + " IMPLICIT ";
        }
        return result;
    }
}
