/*
 * Holds an ordered array of child elements under one tag and encodes them as a constructed value,
 * in one of three ways: in array order with the length fixed at construction, or sorted by each
 * child's tag order with either an indefinite (-1) or a definite length. Null slots are allowed
 * and are skipped when encoding, hashing, printing and summing lengths. Lookups by code or name
 * ask the tag to turn them into an array index.
 */
package com.rsa.sslj.context;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class CompositeElement extends Element {
	/**
	 * Stored as passed in, not copied, so later changes by the caller show through; copyFor shares
	 * the same array with the new element.
	 */
	private Element[] components;

	CompositeElement(TagKind tag, Element[] components) {
		// The length is the sum of the non-null children's lengths, or -1 as soon as any child's
		// length is unknown.
		super(tag, sumLengths(components), true);
		if (components == null) {
			throw new IllegalArgumentException("components parameter is null.");
		}
		this.components = components;
	}

	@Override
	Element copyFor(Tag placeNumber) {
		return new CompositeElement((TagKind) placeNumber, components);
	}

	@Override
	public int size() {
		return components.length;
	}

	@Override
	public Element getComponent(int index) {
		if (index < 0 || index >= components.length) {
			throw new IllegalArgumentException(
					"The index parameter is out of bounds: " + index
							+ " (0<=index<" + components.length + ")");
		}
		return components[index];
	}

	@Override
	public Element getComponentByCode(int code) {
		// The tag maps the code to an index with no range check here, so a bad index fails as
		// ArrayIndexOutOfBoundsException rather than the message given by getComponent.
		return components[tag.indexOfCode(code)];
	}

	@Override
	public Element getComponentByName(String name) {
		return components[tag.indexOfName(name)];
	}

	/**
	 * Duplicates by equals collapse and order is lost; if any slot is null the set holds a single
	 * null.
	 */
	public Set componentSet() {
		return Collections.unmodifiableSet(new HashSet(Arrays
				.asList(components)));
	}

	@Override
	void encodeUnsorted(OutputSink out) {
		out.begin(tag.getKindCode(), length);
		for (int i = 0; i < components.length; ++i) {
			Element value = components[i];
			if (value != null) {
				value.encode(out);
			}
		}
		out.end();
	}

	@Override
	void encodeSortedIndefinite(OutputSink out) {
		Element[] sorted = compact(components); // removes null components
		// Children are ordered by ascending tag order; Arrays.sort on objects is stable, so
		// children with equal order keep their array order.
		Arrays.sort(sorted, new Comparator() {
			public int compare(Object oa, Object ob) {
				Tag kindA, kindB;
				kindA = ((Element) oa).getTag();
				kindB = ((Element) ob).getTag();
				return kindA.getOrder() - kindB.getOrder();
			}
		});
		// A length of -1 asks the sink for the indefinite form.
		out.begin(tag.getKindCode(), -1);
		for (int i = 0; i < sorted.length; ++i) {
			Element value = sorted[i];
			if (value != null) {
				value.writeSortedIndefinite(out);
			}
		}
		out.end();
	}

	@Override
	void encodeSortedDefinite(OutputSink out) {
		Element[] sorted = compact(components); // removes null components
		Arrays.sort(sorted, new Comparator() {
			public int compare(Object oa, Object ob) {
				Tag kindA, kindB;
				kindA = ((Element) oa).getTag();
				kindB = ((Element) ob).getTag();
				return kindA.getOrder() - kindB.getOrder();
			}
		});
		// Sorting only reorders the children, so the length summed at construction still fits.
		out.begin(tag.getKindCode(), length);
		for (int i = 0; i < sorted.length; ++i) {
			Element value = sorted[i];
			if (value != null) {
				value.writeSortedDefinite(out);
			}
		}
		out.end();
	}

	private static Element[] compact(Element[] value) {
		Element[] result = new Element[countNonNull(value)];
		int p = 0;
		for (int i = 0; i < value.length; ++i) {
			Element item = value[i];
			if (item != null) {
				result[p++] = item;
			}
		}
		assert p == result.length;
		return result;
	}

	private static int countNonNull(Element[] value) {
		int count = 0;
		for (int i = 0; i < value.length; ++i) {
			if (value[i] != null) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Example: lengths 3, null, 5 give 8; lengths 3, -1 return -1 at once without looking further.
	 */
	private static long sumLengths(Element[] value) {
		long total = 0;
		for (int i = 0; i < value.length; ++i) {
			Element part = value[i];
			if (part != null) {
				long size = part.getLength();
				// -1 marks a length that is not known in advance
				if (size == -1L) {
					return -1L;
				}
				total += size;
			}
		}
		return total;
	}

	@Override
	public int hashCode() {
		// Summing is order independent and null slots add 0, so arrays equal under Arrays.equals
		// give equal hashes.
		int h = 0;
		for (int i = 0; i < components.length; ++i) {
			Element c = components[i];
			if (c != null) {
				h += c.hashCode();
			}
		}
		return h;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		// Only the runtime class and the components, in order, are compared; the tag is not.
		return o != null && o.getClass() == getClass()
				&& Arrays.equals(((CompositeElement) o).components, components);
	}

	@Override
	public String toString() {
		// Example: tag T with children a and b builds "{\na,\nb", every newline gains a tab,
		// giving "T {\n\ta,\n\tb\n}"; nested multi-line output is indented the same way.
		String result = "{";
		for (int i = 0, count = 0; i < components.length; ++i) {
			if (components[i] == null)
				continue;
			if (count++ != 0)
				result += ',';
			result += '\n' + components[i].toQuotedString();
		}
		result = tag.toString() + " " + result.replaceAll("\n", "\n\t") + "\n}";
		return result;
	}
}
