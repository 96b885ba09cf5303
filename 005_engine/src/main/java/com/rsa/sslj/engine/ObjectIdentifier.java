/*
 * Describes the OBJECT IDENTIFIER type and acts as a factory for its values, encoders and tagged
 * variants. INSTANCE is the untagged form (implicit tag -1), and createType builds copies carrying
 * another tag and name. Values come either from a String, int[] or long[], or from decoded content
 * bytes.
 */
package com.rsa.sslj.engine;

import java.nio.ByteBuffer;

/**
 * Asn1Tag Object Identifier for ASN.1 encoder/decoder
 *
 */
public final class ObjectIdentifier extends Asn1Tag {
	
	public static final ObjectIdentifier INSTANCE = new ObjectIdentifier();
	
	private ObjectIdentifier(int implicitTag, int number, String name) {
		super(implicitTag, number, 6, name);
	}
	
	private ObjectIdentifier() {
		this(-1, 6, null);
	}
	
	@Override
	Asn1Element createValue(Object value) {
		if (value != null) {
			if (value instanceof String) {
				return new ObjectIdentifierValue(this, (String)value);
			} else if (value instanceof int[]) {
				return new ObjectIdentifierValue(this, (int[])value);				
			} else if (value instanceof long[]) {
				return new ObjectIdentifierValue(this, (long[])value);
			}
		}
		// Any other value, including null, is left to Asn1Tag's handling.
		return super.createValue(value);
	}
	
	@Override
	Asn1Element createFromBuffer(ByteBuffer content) {
		if (content == null) {
			throw new IllegalArgumentException("content parameter is null.");
		} else if (!content.hasRemaining()) {
			throw new Asn1Exception("Empty content for Object Identifier.");
		}
		// slice makes the value span exactly the bytes from the current position to the limit.
		return new ObjectIdentifierValue(this, content.slice());
	}
	
	@Override
	Asn1Writer createEncoder(ElementConsumer consumer) {
		return new ObjectIdentifierWriter(this, consumer);
	}
	
	@Override
	Asn1Tag createType(int implicitTag, int number, String name) {
		return new ObjectIdentifier(implicitTag, number, name);
	}
	
	@Override
	public String toString() {
		return super.toString() + "OBJECT IDENTIFIER";
	}
	
}
