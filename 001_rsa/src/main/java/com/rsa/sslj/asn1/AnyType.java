package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class AnyType extends Asn1Type {
    public static final AnyType ANY = new AnyType();

    private AnyType(int tagClass, int tagNumber, String label) {
        super(tagClass, tagNumber, -1, label);
    }

    private AnyType() {
        super(-1, -1, -1, null);
    }

    @Override
    public int getTag() {
        return getEffectiveTag();
    }

    @Override
    boolean acceptsTag(int tag) {
        return getEffectiveTag() == -1 || tag == getEffectiveTag();
    }

    @Override
    boolean isCompatibleWith(Asn1Type any) {
        // An untagged ANY matches everything; otherwise the tag class and the
        // implicit tag (if any) must agree.
        return getEffectiveTag() == -1
                || (getTagClass() == any.getTagClass() && (getImplicitTag() == -1
                        || getImplicitTag() == any.getImplicitTag()));
    }

    @Override
    Asn1Value decode(int tag, ByteBuffer content) {
        if (content == null)
            throw new IllegalArgumentException(
                    "The content parameter is null.");

        AnyType newType;
        // The TLV header needs to be included in the value, so we need to
        // handle implicit tagging.
        if (getImplicitTag() == -1) {
            // It is an untagged type, apply the incoming tag.
            newType = (AnyType) copyWith(getTagClass(), tag, null);
        }
        else if (tag == getImplicitTag()) {
            // The type is tagged with the matching tag.
            newType = this;
        }
        else {
            // The tag does not match.
            throw new CodecException("Actual tag does not match expected "
                    + "implicit tag. (expected: "
                    + Asn1Codec.tagToString(getImplicitTag()) + ", was: "
                    + Asn1Codec.tagToString(tag) + ')');
        }

        ByteBuffer encodedBuffer = ByteBuffer.allocate((int) LengthUtils
                .encodedSize(tag, content.remaining()));

        // Prepend the TLV header to the content.
        LengthUtils.writeHeader(false, tag, content.remaining(),
                encodedBuffer);
        encodedBuffer.put(content);
        encodedBuffer.rewind();
        return new RawValue(newType, false, encodedBuffer);
    }

    @Override
    TlvWriter createEncoder(ValueConsumer savedEncoder) {
        return new PrimitiveBufferingHandler(new AnyEncoder(this, savedEncoder));
    }

    @Override
    Asn1Type copyWith(int tagClass, int tagNumber, String label) {
        return new AnyType(tagClass, tagNumber, label);
    }

    @Override
    public String toString() {
        return super.toString() + "ANY";
    }
}
