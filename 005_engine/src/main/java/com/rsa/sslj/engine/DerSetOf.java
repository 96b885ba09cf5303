/*
 * Models an ASN.1 SET OF constructed value over a fixed array of child elements, and writes it in
 * one of three orders. `encode` writes children in stored order. `encodeSortedByContent` orders
 * them by their DER bytes compared as unsigned values. `encodeSortedByLength` orders them by
 * encoded length and then by those bytes. Both sorts permute an index array, so the components
 * array itself is never reordered. Each sort builds a fresh comparator whose per-index cache
 * encodes each child at most once. Equality compares the children as sets, so two instances
 * holding the same elements in different orders are equal.
 */
package com.rsa.sslj.engine;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public final class DerSetOf extends Asn1Element {
    /**
     * Child elements, kept in the order given to the constructor; `count` and `getComponent` index
     * into this array.
     */
    private Asn1Element[] components;

    DerSetOf(Asn1Class type, Asn1Element[] components) {
        // The encoded length passed up is the sum of the children's encoded lengths, with null
        // entries skipped, or -1 as soon as any child reports -1.
        super(type, totalEncodedLength(components), true);
        if (components == null) {
            throw new IllegalArgumentException("components parameter is null.");
        } else {
            this.components = components;
        }
    }

    @Override
    Asn1Element withContext(Asn1Tag context) {
        return new DerSetOf((Asn1Class) context, this.components);
    }

    @Override
    public int count() {
        return this.components.length;
    }

    @Override
    public Asn1Element getComponent(int index) {
        if (index >= 0 && index < this.components.length) {
            return this.components[index];
        } else {
            throw new IllegalArgumentException("The index parameter is out of bounds: " + index + " (0<=index<" + this.components.length + ")");
        }
    }

    public Set getComponents() {
        // Returns a read-only snapshot, so later changes to the engine's array are not reflected
        // and callers cannot modify it.
        return Collections.unmodifiableSet(new HashSet(Arrays.asList(this.components)));
    }

    @Override
    void encode(Asn1Writer writer) {
        writer.beginConstructed(this.asnClass.getIdentifier(), this.tag);
        for (int i = 0; i < this.components.length; ++i) {
            this.components[i].writeTo(writer);
        }

        writer.endConstructed();
    }

    @Override
    void encodeSortedByContent(Asn1Writer writer) {
        Integer[] indices = indexArray(this.components.length);
        // Sorting boxed indices rather than the elements keeps `components` in its original order
        // for `getComponent` and `encode`.
        Arrays.sort(indices, new EncodingBytesComparator());
        writer.beginConstructed(this.asnClass.getIdentifier(), -1L);
        for (int i = 0; i < indices.length; ++i) {
            this.components[indices[i]].writeSortedByContentTo(writer);
        }

        writer.endConstructed();
    }

    @Override
    void encodeSortedByLength(Asn1Writer writer) {
        Integer[] indices = indexArray(this.components.length);
        Arrays.sort(indices, new EncodingLengthComparator());
        writer.beginConstructed(this.asnClass.getIdentifier(), this.tag);
        for (int i = 0; i < indices.length; ++i) {
            this.components[indices[i]].writeSortedByLengthTo(writer);
        }

        writer.endConstructed();
    }

    /**
     * Builds the identity permutation 0..size-1 as boxed Integers, because `Arrays.sort` with a
     * comparator needs an object array.
     */
    private static Integer[] indexArray(int size) {
        Integer[] indices = new Integer[size];
        for (int i = 0; i < indices.length; ++i) {
            indices[i] = i;
        }
        return indices;
    }

    /**
     * Compares with absolute gets relative to each buffer's position, so neither buffer is moved
     * and cached encodings can be compared again. The result is the first differing unsigned byte,
     * otherwise the shorter buffer first. Example: [01 FF] vs [01 02 03] gives 0xFF - 0x02 = 253,
     * while [01 02] vs [01 02 03] gives 2 - 3 = -1.
     */
    private static int compareUnsigned(ByteBuffer a, ByteBuffer b) {
        int n = Math.min(a.remaining(), b.remaining());
        for (int i = 0; i < n; ++i) {
            int x = a.get(a.position() + i) & 0xFF;
            int y = b.get(b.position() + i) & 0xFF;
            if (x != y) {
                return x - y;
            }
        }
        return a.remaining() - b.remaining();
    }

    // -1 when any component has an indefinite length
    private static long totalEncodedLength(Asn1Element[] elements) {
        long total = 0;
        for (int i = 0; i < elements.length; ++i) {
            Asn1Element element = elements[i];
            if (element != null) {
                long length = element.getEncodedLength();
                if (length == -1L) {
                    return -1L;
                } else {
                    total += length;
                }
            }
        }
        return total;
    }

    @Override
    public int hashCode() {
        // Summing the children's hashes makes the result independent of their order, matching the
        // order-insensitive comparison in `equals`.
        int hash = 0;
        for (int i = 0; i < this.components.length; ++i) {
            hash += this.components[i].hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other != null && other.getClass() == this.getClass()) {
            // Both arrays are copied into HashSets, so the same elements in a different order
            // compare equal.
            return (new HashSet(Arrays.asList(this.components))).equals(new HashSet(Arrays.asList(((DerSetOf) other).components)));
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        String text = "{";
        // Despite its name, this flag becomes true after the first non-null child is written, so a
        // comma precedes every later child.
        boolean first = false;
        for (int i = 0; i < this.components.length; ++i) {
            if (this.components[i] != null) {
                if (first) {
                    text = text + ',';
                } else {
                    first = true;
                }

                text = text + '\n' + this.components[i].toDisplayString();
            }
        }

        // Indents every line of the children's display text, including nested lines, by one tab
        // inside the braces.
        text = text.replaceAll("\n", "\n\t");
        text = this.asnClass.toString() + " " + text + "\n}";
        return text;
    }

    /**
     * Orders component indices by encoded length first and only compares bytes between
     * equal-length encodings. Example: a 3-byte encoding sorts before a 5-byte one even if its
     * first byte is larger.
     */
    class EncodingLengthComparator implements Comparator {
        /**
         * One slot per component index, filled lazily so each child is DER-encoded at most once
         * per sort.
         */
        private final ByteBuffer[] encodingCache = new ByteBuffer[DerSetOf.this.components.length];

        public int compare(Object first, Object second) {
            int firstIndex = (Integer) first;
            int secondIndex = (Integer) second;
            int firstLength = this.encodedLength(firstIndex);
            int secondLength = this.encodedLength(secondIndex);
            return firstLength != secondLength ? firstLength - secondLength : compareUnsigned(this.encodingOf(firstIndex), this.encodingOf(secondIndex));
        }

        private ByteBuffer encodingOf(int index) {
            int length = this.encodedLength(index);
            Asn1Element element = DerSetOf.this.components[index];
            ByteBuffer encoding = this.encodingCache[index];
            if (encoding == null) {
                // The buffer is sized exactly to the child's reported encoded length before
                // encoding into it; `flip` then exposes only the written bytes for comparison.
                encoding = ByteBuffer.allocate(length);
                DerEncoder.encodeInto(element, encoding);
                encoding.flip();
                this.encodingCache[index] = encoding;
            }

            return encoding;
        }

        private int encodedLength(int index) {
            return (int) DerSetOf.this.components[index].getEncodedLength();
        }
    }

    /**
     * Orders component indices purely by the unsigned byte order of their full DER encodings, with
     * lengths mattering only when one encoding is a prefix of the other.
     */
    class EncodingBytesComparator implements Comparator {
        private final ByteBuffer[] encodingCache = new ByteBuffer[DerSetOf.this.components.length];

        public int compare(Object first, Object second) {
            int firstIndex = (Integer) first;
            int secondIndex = (Integer) second;
            return compareUnsigned(this.encodingOf(firstIndex), this.encodingOf(secondIndex));
        }

        private ByteBuffer encodingOf(int index) {
            Asn1Element element = DerSetOf.this.components[index];
            ByteBuffer encoding = this.encodingCache[index];
            if (encoding == null) {
                // Wrapping the byte array leaves position 0 and limit at its length, so no flip is
                // needed before comparing.
                encoding = ByteBuffer.wrap(DerEncoder.toByteArray(element));
                this.encodingCache[index] = encoding;
            }

            return encoding;
        }
    }
}
