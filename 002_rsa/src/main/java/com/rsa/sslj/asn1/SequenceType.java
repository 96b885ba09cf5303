package com.rsa.sslj.asn1;

import java.io.IOException;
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
 *   Identifier
 */
public final class SequenceType extends AsnType {

  /** Array of ASN.1 identifier objects, in the correct order. */
  private final Identifier[] components;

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
   * @throws SslRuntimeException
   *   If two components have identical identifiers, or identical tags
   *   outside the universal class.
   */
  private SequenceType(int tagClass, int tag, String name,
      Identifier[] components) {
    super(tagClass, tag, 16, name);
    if (components == null)
      throw new IllegalArgumentException(
          "The componentTypes parameter is null.");

    for (int i = 0; i < components.length; i++) {
      Identifier identifier = components[i];
      if (identifier == null) {
        throw new IllegalArgumentException("The componentTypes parameter" +
            " contains a null element.");
      }

      // Insert index by name.
      Integer index = i;
      Object old = identifierIndex.put(identifier.getIdentifier(), index);
      if (old != null) {
        throw new SslRuntimeException("Two component types have the same identifier: "
            + identifier.getIdentifier() + " (" + old + ", " + i + ")");
      }

      // Insert index by tag, unless the tag is -1.
      int iTag = identifier.getType().getTag();
      if (iTag != -1) {
        Integer key = iTag;
        if (tagIndex.containsKey(key)) {
          if (Asn1Codec.getTagClass(iTag) != 0)
            throw new SslRuntimeException(
                "Two component types have the same tag: "
                    + Asn1Codec.describeTag(iTag) + " (" + tagIndex.get(key) + ", " + i + ")");
        } else {
          tagIndex.put(key, index);
        }
      }
    }

    this.components = (Identifier[]) components.clone();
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
   * @throws SslRuntimeException
   *   If two component types have identical identifiers, or identical tags
   *   outside the universal class.
   */
  public SequenceType(Identifier[] componentTypes) {
    this(-1, 16, null, componentTypes);
  }

  @Override
  public boolean isConstructed() {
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
      throw new SslRuntimeException("identifier not found: " + identifier);
    return index.intValue();
  }

  /**
   * @see AsnType#indexOfTag(int)
   */
  @Override
  public int indexOfTag(int tag) {
    Integer index = (Integer) tagIndex.get(tag);
    if (index == null)
      throw new SslRuntimeException("tag not found: "
          + Asn1Codec.describeTag(tag));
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
      throw new SslRuntimeException("The index parameter is out of bounds: "
          + index + " (0<=index<" + this.components.length + ")");
    return this.components[index].getIdentifier();
  }

  /** Returns the component identifier at the specified index. */
  public Identifier getComponent(int index) {
    if (index < 0 || index >= this.components.length)
      throw new SslRuntimeException("The index parameter is out of bounds: "
          + index + " (0<=index<" + this.components.length + ")");
    return this.components[index];
  }

  @Override
  Value fromValue(Object value) {
    List l;
    if ((value != null) && (value instanceof List)) {
      l = (List) value;
    } else if ((value != null) && (value instanceof Object[])) {
      l = Arrays.asList((Object[]) value);
    } else {
      return super.fromValue(value);
    }
    if (l.size() != components.length)
      throw new SslRuntimeException(
          "Incorrect number of values provided. (expected: "
          + components.length + ", was: " + l.size() + ")");
    Value[] result = new Value[components.length];
    for (int i = 0; i < result.length; i++) {
      Object cv = l.get(i);
      Identifier cm = components[i];
      // Flags 3 = DEFAULT | OPTIONAL
      if (cv != null || (cm.getFlags() & 3) == 0)
        result[i] = cm.getType().fromValue(cv);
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
      Identifier ci0 = this.components[i];
      Identifier ci1 = seq.components[i];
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
  AsnType withTag(int tagClass, int tag, String name) {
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
      Identifier ci = components[i];
      String flags = "";
      if ((ci.getFlags() & 1) != 0)
        flags += " DEFAULT";
      if ((ci.getFlags() & 2) != 0)
        flags += " OPTIONAL";
      String typeName = ci.getType().getTypeName();
      result += (i > 0 ? "," : "") + '\n' + ci.getIdentifier() + '\t'
          + typeName + flags;
    }
    return super.toString()
        + result.replaceAll("\n", "\n\t") + "\n}";
  }

  /* inherit javadoc */
  @Override
  Value decodeContent(Decoder dec) throws IOException {
    if (!dec.isConstructed())
      throw new SslRuntimeException("Expected constructed, was primitive.");

    Value[] result = new Value[components.length];

    int iExpected = 0;
    Identifier expected;
    
    while (dec.hasNext()) {
      if (iExpected == components.length)
        throw new SslRuntimeException("Actual tag does"
            + " not match any remaining optional or default component types."
            + " (actual: " + Asn1Codec.describeTag(dec.getTag()) + ")");
      expected = components[iExpected];
      // Skip optional and default components until the tag matches.
      while (!expected.getType().matchesTag(dec.getTag())) {
        if ((expected.getFlags() & 3) == 0)
          throw new SslRuntimeException("Actual tag does not"
              + " match expected implicit tag."
              + " (expected: " + Asn1Codec.describeTag(expected.getType().getTag())
              + ", actual: " + Asn1Codec.describeTag(dec.getTag()) + ")");
        if (++iExpected == components.length)
          throw new SslRuntimeException("Actual tag does"
              + " not match any remaining optional or default component types."
              + " (actual: " + Asn1Codec.describeTag(dec.getTag()) + ")");
        expected = components[iExpected];
      }
      result[iExpected++] = expected.getType().decode(dec);
    }

    for (; iExpected < components.length; iExpected++)
      if ((components[iExpected].getFlags() & 3) == 0)
        throw new SslRuntimeException("No value for"
            + " mandatory type at depth " + dec.getDepth());

    return new SequenceValue(this, result);
  }
}
