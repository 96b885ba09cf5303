/*
 * Singleton descriptor for the GeneralizedTime character-string type, whose buffer, byte and
 * string factories all build GeneralizedTime values. createValue also accepts a Date and hands any
 * other non-null input to the parent type's handling.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Represents the GeneralizedTime type in ASN.1.
 */
public final class GeneralizedTimeType extends CharStringType {
	/**
	 * The singleton instance of this type.
	 */
	public static final GeneralizedTimeType INSTANCE =
		new GeneralizedTimeType();

	private GeneralizedTimeType(int interfaceId,
			int rawTag,
			int primaryTag,
			String name,
			Charset charset,
			String typeName) {
		super(interfaceId, rawTag, primaryTag, name, charset, typeName);
	}

	/**
	 * Create the instance via its private constructor.
	 */
	private GeneralizedTimeType() {
		super(
			-1,
			24,
			26,
			"GeneralizedTime",
			CharStringType.ASCII_CHARSET,
			"VisibleString");
	}

	@Override
	Asn1Value createValue(Object obj) {
		// Null is rejected here, before the Date check and before any delegation to the parent.
		if (obj == null) {
			throw new IllegalArgumentException(
					"The content parameter is null.");
		} else if (obj instanceof Date) {
			return new GeneralizedTime(this, (Date) obj);
		}

		return super.createValue(obj);
	}

	@Override
	Asn1Value createValueFromBuffer(ByteBuffer content) {
		return new GeneralizedTime(this, content);
	}
	
	@Override
	Asn1Value createValueFromBytes(byte[] content) {
		return new GeneralizedTime(this, content);
	}
	
	@Override
	Asn1Value createValueFromString(String content) {
		return new GeneralizedTime(this, content);
	}

	@Override
	AsnType copyWith(int interfaceId, int outerTag, String newName) {
		// The copy keeps this type's universal tag as its primary tag, along with its charset and
		// type name; only the interface id, outer tag and name change.
		return new GeneralizedTimeType(
			interfaceId,
			outerTag,
			getUniversalTag(),
			newName,
			charset,
			typeName);
	}
}
