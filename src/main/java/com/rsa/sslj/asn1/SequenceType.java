package com.rsa.sslj.asn1;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ASN.1 type that represents an ordered, finite sequence of heterogeneous
 * types.  For an example, see the ASN.1 definition of the Extension object:
 *
 *   Extension ::= SEQUENCE {
 *     extnID       OBJECT IDENTIFIER,
 *     critical     BOOLEAN DEFAULT FALSE,
 *     extnValue    OCTET STRING
 *   }
 *
 * @see
 *   TypedIdentifier
 */
public final class SequenceType extends AsnType {

  /** Array of ASN.1 identifier objects, in the correct order. */
  private final TypedIdentifier[] components;

  /** Map from String identifiers to Integer indexes. */
  private final Map identifierIndex = new HashMap();

  /** Map from Integer tags to Integer indexes. */
  private final Map tagIndex = new HashMap();

  /**
   * Initializes an ASN.1 sequence type with the specified values.
   *
   * @param tagClass
   *   The tag class of this sequence type (UNIVERSAL, APPLICATION, etc.)
   * @param tag
   *   The tag number of this sequence type.
   * @param name
   *   The name of this sequence type.
   * @param components
   *   The component identifiers of this sequence type.
   *
   * @throws IllegalArgumentException
   *   If <code>components</code> is <code>null</code> or contains
   *   <code>null</code>s.
   * @throws CodecException
   *   If two components have identical identifiers, or identical tags
   *   outside the universal class.
   */
  private SequenceType(int tagClass, int tag, String name,
      TypedIdentifier[] components) {
    super(tagClass, tag, 16, name);
    if (components == null)
      throw new IllegalArgumentException(
          "The componentTypes parameter is null.");

    for (int i = 0; i < components.length; i++) {
      TypedIdentifier identifier = components[i];
      if (identifier == null) {
        throw new IllegalArgumentException("The componentTypes parameter" +
            " contains a null element.");
      }

      // Insert index by name.
      Integer index = i;
      Object old = identifierIndex.put(identifier.getIdentifier(), index);
      if (old != null) {
        throw new CodecException("Two component types have the same identifier: "
            + identifier.getIdentifier() + " (" + old + ", " + i + ")");
      }

      // Insert index by tag, unless the tag is -1.
      int iTag = identifier.getType().getTag();
      if (iTag != -1) {
        Integer key = iTag;
        if (tagIndex.containsKey(key)) {
          if (Asn1Codec.tagClass(iTag) != 0)
            throw new CodecException(
                "Two component types have the same tag: "
                    + Asn1Codec.tagToString(iTag) + " (" + tagIndex.get(key) + ", " + i + ")");
        } else {
          tagIndex.put(key, index);
        }
      }
    }

    this.components = (TypedIdentifier[]) components.clone();
  }

  /**
   * Initializes an ASN.1 sequence type out of the specified components.
   *
   * @param componentTypes
   *   The component identifiers of this sequence type.
   *
   * @throws IllegalArgumentException
   *   If <code>componentTypes</code> is <code>null</code> or contains
   *   <code>null</code>s.
   * @throws CodecException
   *   If two component types have identical identifiers, or identical tags
   *   outside the universal class.
   */
  public SequenceType(TypedIdentifier[] componentTypes) {
    this(-1, 16, null, componentTypes);
  }

  @Override
  public boolean isStructured() {
    return true;
  }

  @Override
  public int getComponentCount() {
    return components.length;
  }

  /**
   * @see AsnType#indexOfIdentifier(String)
   */
  @Override
  public int indexOfIdentifier(String identifier) {
    Integer index = (Integer) identifierIndex.get(identifier);
    if (index == null)
      throw new CodecException("identifier not found: " + identifier);
    return index.intValue();
  }

  /**
   * @see AsnType#indexOfTag(int)
   */
  @Override
  public int indexOfTag(int tag) {
    Integer index = (Integer) tagIndex.get(tag);
    if (index == null)
      throw new CodecException("tag not found: "
          + Asn1Codec.tagToString(tag));
    return index.intValue();
  }

  @Override
  public AsnType getComponentType(int index) {
    if (index < 0 || index >= this.components.length)
      throw new IllegalArgumentException(
          "The index parameter is out of bounds: " + index
          + " (0<=index<" + this.components.length + ")");
    return this.components[index].getType();
  }

  /**
   * @see AsnType#getComponentIdentifier(int)
   */
  @Override
  public String getComponentIdentifier(int index) {
    if (index < 0 || index >= this.components.length)
      throw new CodecException("The index parameter is out of bounds: "
          + index + " (0<=index<" + this.components.length + ")");
    return this.components[index].getIdentifier();
  }

  /** Returns the component identifier at the specified index. */
  public TypedIdentifier getComponent(int index) {
    if (index < 0 || index >= this.components.length)
      throw new CodecException("The index parameter is out of bounds: "
          + index + " (0<=index<" + this.components.length + ")");
    return this.components[index];
  }

  @Override
  Asn1Value createValue(Object value) {
    List l;
    if ((value != null) && (value instanceof List)) {
      l = (List) value;
    } else if ((value != null) && (value instanceof Object[])) {
      l = Arrays.asList((Object[]) value);
    } else {
      return super.createValue(value);
    }
    if (l.size() != components.length)
      throw new CodecException(
          "Incorrect number of values provided. (expected: "
          + components.length + ", was: " + l.size() + ")");
    Asn1Value[] result = new Asn1Value[components.length];
    for (int i = 0; i < result.length; i++) {
      Object cv = l.get(i);
      TypedIdentifier cm = components[i];
      // Flags 3 = DEFAULT | OPTIONAL
      if (cv != null || (cm.getFlags() & 3) == 0)
        result[i] = cm.getType().createValue(cv);
    }
    return new SequenceValue(this, result);
  }

  /**
   * {@inheritDoc}
   * Both sequences must have the same number of components, and each
   * corresponding pair of components must have the same identifier, type and
   * set of flags.
   */
  @Override
  boolean isCompatibleWith(AsnType type) {
    if (!super.isCompatibleWith(type))
      return false;

    SequenceType seq = (SequenceType) type;
    if (seq.components.length != this.components.length)
      return false;

    for (int i = 0; i < this.components.length; i++) {
      TypedIdentifier ci0 = this.components[i];
      TypedIdentifier ci1 = seq.components[i];
      if (!ci0.getIdentifier().equals(ci1.getIdentifier()))
        return false;
      if (!ci0.getType().isCompatibleWith(ci1.getType()))
        return false;
      if (ci0.getFlags() != ci1.getFlags())
        return false;
    }

    return true;
  }

  @Override
  AsnType copyWith(int tagClass, int tag, String name) {
    return new SequenceType(tagClass, tag, name, this.components);
  }

  @Override
  public int hashCode() {
    int listHash = 0;
    for (int i = 0; i < components.length; i++)
      listHash = listHash * 3 + components[i].hashCode();
    return super.hashCode() + listHash;
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj)
        && (obj instanceof SequenceType)
        && componentsEqual((SequenceType) obj);
  }

  private boolean componentsEqual(SequenceType that) {
    if (this.components.length != that.components.length)
      return false;
    for (int i = 0; i < this.components.length; i++)
      if (!this.components[i].equals(that.components[i]))
        return false;
    return true;
  }

  @Override
  public String toString() {
    String result = "SEQUENCE {";
    for (int i = 0; i < components.length; i++) {
      TypedIdentifier ci = components[i];
      String flags = "";
      if ((ci.getFlags() & 1) != 0)
        flags += " DEFAULT";
      if ((ci.getFlags() & 2) != 0)
        flags += " OPTIONAL";
      String typeName = ci.getType().describe();
      result += (i > 0 ? "," : "") + '\n' + ci.getIdentifier() + '\t'
          + typeName + flags;
    }
    return super.toString()
        + result.replaceAll("\n", "\n\t") + "\n}";
  }

  @Override
  TlvWriter createEncoder(ValueConsumer consumer) {
    return new PrimitiveBufferingHandler(new SequenceDecoder(this, consumer));
  }
}
