package com.rsa.sslj.asn1;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The value of an ASN.1 SEQUENCE OF or SET OF, holding its component
 * values.
 */
public class CompositeElement extends Asn1Value {
	/**
	 * The components contained in this value.
	 */
	private Asn1Value[] components;

	/**
	 * Create a new instance.
	 * 
	 * @param type The SEQUENCE OF or SET OF type associated with this
	 * value.
	 * @param newComponents The components contained in this value.
	 */
	CompositeElement(SequenceOfType type, Asn1Value[] newComponents) {
		super(type, contentLength(newComponents), true);
		if (newComponents == null) {
			throw new IllegalArgumentException(
					"components parameter is null.");
		}

		components = newComponents;
	}

	@Override
	Asn1Value retag(AsnType newType) {
		return new CompositeElement((SequenceOfType)newType, components);
	}

	@Override
	public int countElements() {
		return components.length;
	}

	@Override
	public Asn1Value getElement(int index) {
		if ((index >= 0) && (index < components.length)) {
			return components[index];
		} else {
			throw new IllegalArgumentException(
					"The index parameter is out of bounds: "
					+ index + " (0<=index<" + components.length + ")");
		}
	}

	/**
	 * Get an unmodifiable list of the components of this value.
	 * 
	 * @return A List object that can be used to access the
	 * components of this SEQUENCE OF or SET OF value.
	 */
	public List getComponents() {
		return Collections.unmodifiableList(Arrays.asList(components));
	}

	@Override
	void writeValue(TlvWriter w) {
		w.beginConstructed(type.getImplicitTag(), rawTag);
		for (int i = 0; i < components.length; i++) {
			components[i].writeBer(w);
		}
		w.endConstructed();
	}

	@Override
	void writeBerContent(TlvWriter w) {
		w.beginConstructed(type.getImplicitTag(), -1);
		for (int i = 0; i < components.length; i++) {
			components[i].writeIndefinite(w);
		}
		w.endConstructed();
	}

	@Override
	void writeDerContent(TlvWriter w) {
		w.beginConstructed(type.getImplicitTag(), rawTag);
		for (int i = 0; i < components.length; i++) {
			components[i].writeDer(w);
		}
		w.endConstructed();
	}

	private static long contentLength(Asn1Value[] components) {
		/* The total length is the sum of the component lengths.
		 * If any component's length is -1 (unknown), the total
		 * length is unknown too and -1 is returned.
		 */
		long length = 0;
		for (int i = 0; i < components.length; i++) {
			long outerTag = components[i].getOuterTag();
			if (outerTag == -1) {
				return -1;
			} else {
				length += outerTag;
			}
		}

		return length;
	}

	@Override
	public int hashCode() {
		int result = 0;
		for (int i = 0; i < components.length; i++) {
			result += components[i].hashCode() * i;
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		return (o == this) || (o != null)
				&& (o.getClass() == getClass())
				&& Arrays.equals(
						((CompositeElement) o).components,
						components);
	}

	@Override
	public String toString() {
		String struct = "{";
		boolean needComma = false;
		for (int i = 0; i < components.length; i++) {
			if (components[i] != null) {
				if (needComma) {
					struct = struct + ',';
				} else {
					needComma = true;
				}

				struct = struct + '\n' + components[i].describe();
			}
		}

		return type.toString() + " "
				+ struct.replaceAll("\n", "\n\t") + "\n}";
	}
}
