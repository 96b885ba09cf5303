/*
 * Models an ASN.1 SET OF, where one component type describes every element. Values are built from
 * a Collection or Object array by converting each element with the component type into a SetValue.
 * Decoding reads constructed content element by element and then goes through the same conversion.
 * Lookups by identifier throw, and the only tag lookup that succeeds is the component type's tag.
 * Retagged copies keep the same component type.
 */
package com.rsa.sslj.asn1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An ASN.1 type that represents an unordered, finite sequence of homogeneous
 * types.
 */
public class SetOfType extends AsnType {

  /** The component type for the set. */
  private final AsnType componentType;

  private SetOfType(int tagClass, int tag, String name, AsnType componentType) {
    super(tagClass, tag, 17, name);
    if (componentType == null)
      throw new IllegalArgumentException(
          "The componentType parameter is null.");
    this.componentType = componentType;
  }

  public SetOfType(AsnType componentType) {
    this(-1, 17, null, componentType);
  }

  @Override
  public boolean isConstructed() {
    return true;
  }

  @Override
  public int getComponentCount() {
    return 1;
  }

  /**
   * @see AsnType#indexOfIdentifier(String)
   */
  @Override
  public int indexOfIdentifier(String identifier) {
    throw new SslRuntimeException(
        "Cannot get component type index by identifier for a SET OF.");
  }

  /**
   * @see AsnType#indexOfTag(int)
   */
  @Override
  public int indexOfTag(int tag) {
    // Every element shares the one component type, so its tag maps to index 0 and any other tag
    // throws.
    if (tag != componentType.getTag())
      throw new SslRuntimeException("tag not found: "
          + Asn1Codec.describeTag(tag));
    return 0;
  }

  @Override
  public AsnType getComponentType(int index) {
    // Index 0 is the only valid index; for example, 1 or -1 throws.
    if (index < 0 || index > 0)
      throw new IllegalArgumentException(
          "The index parameter is out of bounds: " + index
          + " (0<=index<1)");
    return this.componentType;
  }

  /**
   * @see AsnType#getComponentIdentifier(int)
   */
  @Override
  public String getComponentIdentifier(int index) {
    throw new SslRuntimeException(
        "Cannot get component identifier for a SET OF.");
  }

  @Override
  Value fromValue(Object value) {
    Collection coll;
    // Collections and object arrays are converted element by element; anything else, including
    // null, goes to the base conversion.
    if ((value != null) && (value instanceof Collection)) {
      coll = (Collection) value;
    } else if ((value != null) && (value instanceof Object[])) {
      coll = Arrays.asList((Object[]) value);
    } else {
      return super.fromValue(value);
    }
    Value[] result = new Value[coll.size()];
    Iterator it = coll.iterator();
    // The iterator advances once per slot, so the result keeps the collection's iteration order;
    // SetValue sorts only when it encodes.
    for (int i = 0; i < result.length; i++)
      result[i] = componentType.fromValue(it.next());
    return new SetValue(this, result);
  }

  // Two SET OF types are compatible if the base check passes and their
  // component types are compatible.
  @Override
  boolean isCompatibleWith(AsnType type) {
    if (!super.isCompatibleWith(type))
      return false;

    SetOfType sot = (SetOfType) type;
    return this.componentType.isCompatibleWith(sot.componentType);
  }

  @Override
  AsnType withTag(int tagClass, int tag, String name) {
    // Only the tag class, tag and name change; the component type object is shared with this type.
    return new SetOfType(tagClass, tag, name, this.componentType);
  }

  @Override
  public int hashCode() {
    // Adding the component type's hash matches equals, which also compares component types.
    return super.hashCode() + this.componentType.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj)
        && (obj instanceof SetOfType)
        && this.componentType.equals(((SetOfType) obj).componentType);
  }

  @Override
  public String toString() {
    return super.toString() + "SET OF " + this.componentType.getTypeName();
  }

  /* inherit javadoc */
  @Override
  Value decodeContent(Decoder dec) throws IOException {
    if (!dec.isConstructed())
      throw new SslRuntimeException("Expected constructed, was primitive.");

    // Elements are decoded until the decoder has none left, and the list then passes through
    // fromValue, which wraps it in a SetValue.
    List l = new ArrayList();
    while (dec.hasNext())
      l.add(componentType.decode(dec));
    return fromValue(l);
  }
}
