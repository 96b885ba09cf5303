/*
 * Models ASN.1 SEQUENCE OF, universal tag 16, over one element type. createValue takes a List or
 * an Object array, converts each element through the element type, and gathers the results into a
 * CompositeElement. The component accessors treat the element type as the single component at
 * index 0. Compatibility, equality and hashing all include the element type.
 */
package com.rsa.sslj.asn1;

import java.util.Arrays;
import java.util.List;

public final class SequenceOfType extends AsnType {

	private final AsnType componentType;

	private SequenceOfType(int tag, int implicitTag, String fieldName, AsnType componentType) {
		super(tag, implicitTag, 16, fieldName);

		if (componentType == null) {
			throw new IllegalArgumentException("The componentType parameter is null.");
		}
		this.componentType = componentType;
	}

	public SequenceOfType(AsnType componentType) {
		// Tag -1 and implicit tag 16: an untagged SEQUENCE OF is identified by its universal tag.
		this(-1, 16, null, componentType);
	}

	@Override
	public boolean isStructured() {
		return true;
	}

	@Override
	public int getComponentCount() {
		// There is one component type however many elements a value holds.
		return 1;
	}

	@Override
	public int indexOfIdentifier(String identifier) {
		throw new CodecException("Cannot get component type index by identifier for a SEQUENCE OF.");
	}

	@Override
	public int indexOfTag(int tag) {
		// Only the element type's tag is accepted, and it always maps to index 0.
		if (tag != componentType.getTag()) {
			throw new CodecException("tag not found: " + Asn1Codec.tagToString(tag));
		}
		return 0;
	}

	@Override
	public AsnType getComponentType(int i) {
		if ((i < 0) || (i >= 1)) {
			throw new IllegalArgumentException("The index parameter is out of bounds: " + i + " (0<=index<1)");
		}
		return componentType;
	}

	@Override
	public String getComponentIdentifier(int i) {
		throw new CodecException("Cannot get component identifier for a SEQUENCE OF.");
	}

	@Override
	Asn1Value createValue(Object content) {
		List sequenceValues;
		if ((content != null) && (content instanceof List)) {
			sequenceValues = (List) content;
		} else if ((content != null) && (content instanceof Object[])) {
			// Arrays.asList gives a view over the array without copying it.
			sequenceValues = Arrays.asList((Object[]) content);
		} else {
			return super.createValue(content);
		}
		Asn1Value[] components = new Asn1Value[sequenceValues.size()];
		for (int i = 0; i < components.length; i++) {
			Object contentElement = sequenceValues.get(i);
			// Each element goes through the element type's createValue, and any failure there is
			// passed up unchanged. For example, a list of three numbers under an ENUMERATED
			// element type yields three EnumeratedValues.
			components[i] = componentType.createValue(contentElement);
		}
		return new CompositeElement(this, components);
	}

	@Override
	boolean isCompatibleWith(AsnType other) {
		if (!super.isCompatibleWith(other)) {
			return false;
		}
		// Reached only after the superclass accepts other, which the cast relies on; compatibility
		// then depends on the element types.
		SequenceOfType that = (SequenceOfType) other;
		return componentType.isCompatibleWith(that.componentType);
	}

	@Override
	TlvWriter createEncoder(ValueConsumer next) {
		return new PrimitiveBufferingHandler(new ConstructedValueBuilder(this, next));
	}

	@Override
	AsnType copyWith(int tag, int implicitTag, String fieldName) {
		return new SequenceOfType(tag, implicitTag, fieldName, componentType);
	}

	@Override
	public int hashCode() {
		return super.hashCode() + componentType.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (super.equals(o) && (o instanceof SequenceOfType)) {
			SequenceOfType other = (SequenceOfType) o;
			return componentType.equals(other.componentType);
		}
		return false;
	}

	@Override
	public String toString() {
		// The element type is shown through describe rather than toString.
		return super.toString() + "SEQUENCE OF " + componentType.describe();
	}

}
