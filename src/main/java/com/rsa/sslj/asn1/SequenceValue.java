package com.rsa.sslj.asn1;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * ASN.1 SEQUENCE value class.
 *
 * @see
 *   SequenceType
 */
public final class SequenceValue extends Asn1Value {

  /** The array of component values.  Must not be null. */
  private Asn1Value[] components;

  /**
   * Initialises an ASN.1 SEQUENCE value object with the specified components
   * and declared type.
   */
  SequenceValue(SequenceType type, Asn1Value[] components) {
    super(type, sumLengths(components), true);
    if (components == null)
      throw new IllegalArgumentException(
          "components parameter is null.");
    this.components = components;
  }

  @Override
  Asn1Value retag(AsnType newType) {
    return new SequenceValue((SequenceType) newType, components);
  }

  @Override
  public int countElements() {
    return components.length;
  }

  /**
   * @throws IllegalArgumentException
   *   If the index is less than zero or equal to or greater than the value
   *   returned by {@link #getComponentCount()}.
   */
  @Override
  public Asn1Value getElement(int index) {
    if (index < 0 || index >= this.components.length)
      throw new IllegalArgumentException(
          "The index parameter is out of bounds: " + index
          + " (0<=index<" + this.components.length + ")");
    return this.components[index];
  }

  /**
   * Gets the value of the specified tagged SEQUENCE component.
   *
   * @param tag
   *   The tag to get.
   *
   * @return The value of the specified component, or <code>null</code> if
   *   that component is absent.
   */
  @Override
  public Asn1Value getSequenceElement(int tag) {
    return components[type.indexOfTag(tag)];
  }

  /**
   * Gets the value of the SEQUENCE component with the specified identifier.
   */
  @Override
  public Asn1Value getNamedElement(String identifier) {
    return components[type.indexOfIdentifier(identifier)];
  }

  /**
   * Returns the SEQUENCE elements as an unmodifiable {@link List}.
   * NOTE: Although the List itself is unmodifiable, the component values are
   * not.
   */
  public List getComponents() {
    return Collections.unmodifiableList(Arrays.asList(components));
  }

  @Override
  void writeValue(TlvWriter enc) {
    enc.beginConstructed(type.getImplicitTag(), rawTag);
    for (int i = 0; i < components.length; i++) {
      Asn1Value component = components[i];
      if (component != null)
        component.writeBer(enc);
    }
    enc.endConstructed();
  }

  @Override
  void writeBerContent(TlvWriter enc) {
    enc.beginConstructed(type.getImplicitTag(), -1L);
    for (int i = 0; i < components.length; i++) {
      Asn1Value component = components[i];
      if (component != null)
        component.writeIndefinite(enc);
    }
    enc.endConstructed();
  }

  @Override
  void writeDerContent(TlvWriter enc) {
    // No sort required; the content length may be -1.
    enc.beginConstructed(type.getImplicitTag(), rawTag);
    for (int i = 0; i < components.length; i++) {
      Asn1Value component = components[i];
      if (component != null)
        component.writeDer(enc);
    }
    enc.endConstructed();
  }

  // Get the sum of the component lengths, or -1.
  private static long sumLengths(Asn1Value[] components) {
    long sum = 0L;
    for (int i = 0; i < components.length; i++) {
      Asn1Value component = components[i];
      if (component != null) {
        long length = component.getOuterTag();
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
    int result = 0;
    for (int i = 0; i < components.length; i++) {
      Asn1Value component = components[i];
      if (component != null)
        result += component.hashCode() * i;
    }
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    return (obj == this)
        || (obj != null)
        && (obj.getClass() == this.getClass())
        && Arrays.equals(((SequenceValue) obj).components, components);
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
}
