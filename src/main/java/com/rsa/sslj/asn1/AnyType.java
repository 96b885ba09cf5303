package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class AnyType extends AsnType {
    public static final AnyType ANY = new AnyType();

    private AnyType(int tagClass, int tagNumber, String label) {
        super(tagClass, tagNumber, -1, label);
    }

    private AnyType() {
        super(-1, -1, -1, null);
    }

    @Override
    public int getTag() {
        return super.getTag();
    }

    @Override
    boolean matchesTag(int tag) {
        return getTag() == -1 || tag == getTag();
    }

    @Override
    boolean isCompatibleWith(AsnType any) {
        // An untagged ANY matches everything; otherwise the tag class and the
        // implicit tag (if any) must agree.
        return getTag() == -1
                || (getExplicitTag() == any.getExplicitTag() && (getImplicitTag() == -1
                        || getImplicitTag() == any.getImplicitTag()));
    }

    @Override
    Asn1Value decodeValue(int tag, ByteBuffer content) {
        if (content == null)
            throw new IllegalArgumentException(
                    "The content parameter is null.");

        AnyType newType;
        // The TLV header needs to be included in the value, so we need to
        // handle implicit tagging.
        if (getImplicitTag() == -1) {
            // It is an untagged type, apply the incoming tag.
            newType = (AnyType) copyWith(getExplicitTag(), tag, null);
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
                .encodeTag(tag, content.remaining()));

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
    AsnType copyWith(int tagClass, int tagNumber, String label) {
        return new AnyType(tagClass, tagNumber, label);
    }

    @Override
    public String toString() {
        return super.toString() + "ANY";
    }
}
