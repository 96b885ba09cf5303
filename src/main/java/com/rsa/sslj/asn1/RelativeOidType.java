/*
 * Represents the ASN.1 RELATIVE-OID type, universal tag 13, as a shared singleton. It builds
 * RelativeOidElement values from a string, an int array or a long array, or from raw encoded
 * bytes. copyWith produces retagged copies.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class RelativeOidType extends AsnType {

	public static final RelativeOidType INSTANCE = new RelativeOidType();

	/**
	 * The constructors are private, so INSTANCE and copyWith are the only sources of instances.
	 */
	private RelativeOidType(int encodingType, int tag, String name) {
		super(encodingType, tag, 13, name);
	}

	private RelativeOidType() {
		this(-1, 13, null);
	}

	@Override
	Asn1Value createValue(Object content) {
		if (content == null) {
			throw new IllegalArgumentException("The content parameter is null.");
		}

		if (content instanceof String) {
			return new RelativeOidElement(this, (String) content);
		}

		if (content instanceof int[]) {
			return new RelativeOidElement(this, (int[]) content);
		}

		if (content instanceof long[]) {
			return new RelativeOidElement(this, (long[]) content);
		}

		// Any other content type is handed to the superclass.
		return super.createValue(content);
	}

	@Override
	Asn1Value createValueFromBuffer(ByteBuffer content) {
		if (content == null) {
			throw new IllegalArgumentException(
				"content parameter is null.");
		}

		// Encoded relative-OID content must have at least one byte.
		if (!content.hasRemaining()) {
			throw new CodecException("Empty content for Relative-OID.");
		}

		// The slice starts at the current position, so the element sees only the remaining bytes
		// and later position changes on the caller's buffer do not affect it.
		return new RelativeOidElement(this, content.slice());
	}

        @Override
        TlvWriter createEncoder(ValueConsumer valueConsumer) {
            return new PrimitiveDecoder(this, valueConsumer);
        }

        @Override
        AsnType copyWith(int encodingType, int tag, String name) {
            return new RelativeOidType(encodingType, tag, name);
        }
        
     
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append("RELATIVE-OID");
        return builder.toString();
    }
}
