package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * The value of an ASN.1 SET OF.
 * 
 * @see
 *   SetOfType
 */
public final class SetValue extends Value {

  /** The array of component values.  Must not be null. */
  private Value[] components;

  /**
   * Initialises an ASN.1 SET value object with the specified components
   * and declared type.
   *
   * @throws SslRuntimeException
   *   If one of the components is <code>null</code>.
   */
  SetValue(SetOfType type, Value[] components) {
    super(type, sumLengths(components), true);
    if (components == null)
      throw new IllegalArgumentException(
          "components parameter is null.");
    for (int i = 0; i < components.length; i++)
      if (components[i] == null)
        throw new SslRuntimeException(
            "A SET OF component was null.");
    this.components = components;
  }

  @Override
  Value retag(AsnType newType) {
    return new SetValue((SetOfType) newType, components);
  }

  @Override
  public int getComponentCount() {
    return components.length;
  }

  /**
   * @throws IllegalArgumentException
   *   If the index is less than zero or equal to or greater than the value
   *   returned by {@link #getComponentCount()}.
   */
  @Override
  public Value getComponent(int index) {
    if (index < 0 || index >= this.components.length)
      throw new IllegalArgumentException(
          "The index parameter is out of bounds: " + index
          + " (0<=index<" + this.components.length + ")");
    return this.components[index];
  }

  /**
   * Returns the SET elements as an unmodifiable {@link Set}.
   * NOTE: Although the Set itself is unmodifiable, the component values are
   * not.
   */
  public Set getComponents() {
    // Equal components collapse in the HashSet, so the set can hold fewer elements than
    // getComponentCount().
    return Collections.unmodifiableSet(new HashSet(Arrays.asList(components)));
  }

  @Override
  void encodeDefinite(Encoder enc) {
    // Components are written in stored order here; only the indefinite and canonical forms sort
    // them.
    enc.writeHeader(type.getEncodingTag(), contentLength);
    for (int i = 0; i < components.length; i++)
      components[i].encode(enc);
    enc.endConstructed();
  }

  @Override
  void encodeIndefinite(Encoder enc) {
    // Indices are sorted instead of the components, so the stored order is unchanged. Each
    // comparator caches encodings by index.
    Integer[] indexes = sequentialIndices(components.length);
    // Even the indefinite-length form orders components by their DER encodings.
    Arrays.sort(indexes, new DerComparator());
    enc.writeHeader(type.getEncodingTag(), -1L);
    for (int i = 0; i < indexes.length; i++)
      components[indexes[i].intValue()].encodeBer(enc);
    enc.endConstructed();
  }

  @Override
  void encodeCanonical(Encoder enc) {
    Integer[] indexes = sequentialIndices(components.length);
    Arrays.sort(indexes, new CerComparator());
    enc.writeHeader(type.getEncodingTag(), contentLength);
    for (int i = 0; i < indexes.length; i++)
      components[indexes[i].intValue()].encodeCer(enc);
    enc.endConstructed();
  }

  private static Integer[] sequentialIndices(int size) {
    // Boxed Integers are needed because Arrays.sort with a Comparator only sorts object arrays.
    Integer[] result = new Integer[size];
    for (int i = 0; i < result.length; i++)
      result[i] = i;
    return result;
  }

  // Compares the remaining octets of two buffers as unsigned values.
  private static int compareUnsigned(ByteBuffer b1, ByteBuffer b2) {
    // Octets are compared as unsigned: 0x80 sorts after 0x7F. If one buffer is a prefix of the
    // other, the shorter sorts first, so {01} comes before {01 00}.
    int n = Math.min(b1.remaining(), b2.remaining());
    for (int i = 0; i < n; i++) {
      // Absolute reads leave both positions unchanged, so cached buffers can be compared again.
      int c = (b1.get(b1.position() + i) & 0xff)
          - (b2.get(b2.position() + i) & 0xff);
      if (c != 0)
        return c;
    }
    return b1.remaining() - b2.remaining();
  }

  // Get the sum of the component lengths, or -1.
  private static long sumLengths(Value[] components) {
    long sum = 0L;
    for (int i = 0; i < components.length; i++) {
      Value component = components[i];
      if (component != null) {
        long length = component.getLength();
        if (length == -1L)
          return -1L;
        sum += length;
      }
    }
    return sum;
  }

  /**
   * {@inheritDoc}
   * <p>
   * <b>WARNING:</b> This implementation is <em>completely arbitrary</em>.  No
   * attempt should be made to rely upon it.
   */
  @Override
  public int hashCode() {
    // An order-independent sum, so reordering the components does not change the hash.
    int result = 0;
    for (int i = 0; i < components.length; i++)
      result += components[i].hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj == null || obj.getClass() != this.getClass())
      return false;

    // Compared as sets, so order and repeats are ignored: {a, b} equals {b, a}, and {a, a} equals
    // {a}.
    Set set1 = new HashSet(Arrays.asList(components));
    Set set2 = new HashSet(Arrays.asList(((SetValue) obj).components));
    return set1.equals(set2);
  }

  @Override
  public String toString() {
    String result = "{";
    boolean first = false;
    for (int i = 0; i < components.length; i++) {
      if (components[i] != null) {
        if (first)
          result += ',';
        else
          first = true;
        result += '\n' + components[i].describe();
      }
    }
    return type.toString() + " "
        + result.replaceAll("\n", "\n\t") + "\n}";
  }

  /** Orders components by their CER encoding. */
  class CerComparator implements Comparator {
    /**
     * One cache slot per component index, so each component is encoded at most once per sort.
     */
    private final ByteBuffer[] encodings =
      new ByteBuffer[SetValue.this.components.length];
    @Override
    public int compare(Object o1, Object o2) {
      int i1 = ((Integer) o1).intValue();
      int i2 = ((Integer) o2).intValue();
      ByteBuffer enc1 = encodingOf(i1);
      ByteBuffer enc2 = encodingOf(i2);
      return compareUnsigned(enc1, enc2);
    }
    private ByteBuffer encodingOf(int index) {
      int length = lengthOf(index);
      Value value = SetValue.this.components[index];
      ByteBuffer result = encodings[index];
      if (result == null) {
        // The buffer is sized from the component's getLength().
        result = ByteBuffer.allocate(length);
        Asn1Codec.encodeCer(value, result);
        // flip exposes the written octets from position 0 for compareUnsigned.
        result.flip();
        encodings[index] = result;
      }
      return result;
    }
    private int lengthOf(int index) {
      return (int) SetValue.this.components[index].getLength();
    }
  }

  /** Orders components by their DER encoding. */
  class DerComparator implements Comparator {
    private final ByteBuffer[] encodings =
        new ByteBuffer[SetValue.this.components.length];
    @Override
    public int compare(Object o1, Object o2) {
      int i1 = ((Integer) o1).intValue();
      int i2 = ((Integer) o2).intValue();
      ByteBuffer enc1 = encodingOf(i1);
      ByteBuffer enc2 = encodingOf(i2);
      return compareUnsigned(enc1, enc2);
    }
    private ByteBuffer encodingOf(int index) {
      Value value = SetValue.this.components[index];
      ByteBuffer result = encodings[index];
      if (result == null) {
        // A wrapped array already has position 0 and its limit at the end, so no flip is needed.
        result = ByteBuffer.wrap(Asn1Codec.encodeDer(value));
        encodings[index] = result;
      }
      return result;
    }
  }
}
