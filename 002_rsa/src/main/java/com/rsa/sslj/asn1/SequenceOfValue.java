package com.rsa.sslj.asn1;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * ASN.1 SEQUENCE OF value base class.
 *
 * @see
 *   SequenceOfType
 */
public class SequenceOfValue extends Value {

  /** The array of component values.  Must not be null. */
  private Value[] components;

  /**
   * Initialises an ASN.1 SEQUENCE OF value object with the specified components
   * and declared type.
   *
   * @throws SslRuntimeException
   *   If one of the components is <code>null</code>.
   */
  SequenceOfValue(SequenceOfType type, Value[] components) {
    // The length passed up is the sum of the component lengths, or -1 if any component's length is
    // -1.
    super(type, sumLengths(components), true);
    if (components == null)
      throw new IllegalArgumentException(
          "components parameter is null.");
    for (int i = 0; i < components.length; i++)
      if (components[i] == null)
        throw new SslRuntimeException(
            "A SEQUENCE OF component was null.");
    // The caller's array is kept as given, not copied.
    this.components = components;
  }

  @Override
  Value retag(AsnType newType) {
    // The new value shares this value's component array; only the type changes.
    return new SequenceOfValue((SequenceOfType) newType, components);
  }

  /** Returns the size of the array of component values. */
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
   * Returns the SEQUENCE OF elements as an unmodifiable {@link List}.
   * NOTE: Although the List itself is unmodifiable, the component values are
   * not.
   */
  public List getComponents() {
    // The list is a fixed-size view over the component array, in stored order.
    return Collections.unmodifiableList(Arrays.asList(components));
  }

  @Override
  void encodeDefinite(Encoder enc) {
    enc.writeHeader(type.getEncodingTag(), contentLength);
    for (int i = 0; i < components.length; i++) {
      components[i].encode(enc);
    }
    enc.endConstructed();
  }

  @Override
  void encodeIndefinite(Encoder enc) {
    // -1 requests an indefinite-length header, so each component is written with its BER form.
    enc.writeHeader(type.getEncodingTag(), -1L);
    for (int i = 0; i < components.length; i++) {
      components[i].encodeBer(enc);
    }
    enc.endConstructed();
  }

  @Override
  void encodeCanonical(Encoder enc) {
    // No sort required; the content length may be -1.
    enc.writeHeader(type.getEncodingTag(), contentLength);
    // SEQUENCE OF is ordered, so components are written in stored order, unlike SetValue's
    // canonical form.
    for (int i = 0; i < components.length; i++)
      components[i].encodeCer(enc);
    enc.endConstructed();
  }

  // Get the sum of the component lengths, or -1.
  private static long sumLengths(Value[] components) {
    // -1 marks an unknown length, and one unknown makes the total unknown. Lengths 3 and 5 give 8;
    // lengths 3 and -1 give -1.
    long sum = 0L;
    for (int i = 0; i < components.length; i++) {
      long length = components[i].getLength();
      if (length == -1L)
        return -1L;
      sum += length;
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
    // Each hash is weighted by its index, so order matters and the component at index 0 adds
    // nothing. For hashes h0, h1, h2 the result is h1 + 2*h2.
    int result = 0;
    for (int i = 0; i < components.length; i++)
      result += components[i].hashCode() * i;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    // Equal only for the exact same class with equal components in the same order.
    return (obj == this)
        || (obj != null)
        && (obj.getClass() == this.getClass())
        && Arrays.equals(((SequenceOfValue) obj).components, components);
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
    // Every line break gains a tab, so nested descriptions are indented one level under the type
    // name.
    return type.toString() + " "
        + result.replaceAll("\n", "\n\t") + "\n}";
  }
}
