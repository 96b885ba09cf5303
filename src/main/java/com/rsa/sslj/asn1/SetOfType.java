/*
 * Describes an ASN.1 SET OF type whose elements all share one component type. It reports itself as
 * structured with exactly one component and rejects lookups by identifier. It turns a Collection
 * or array into an EncodedSet by converting every element through the component type, and it
 * encodes through a buffering handler wrapped around a constructed-value builder. Retagged copies
 * keep the component type, and both equality and hashing include it.
 */
package com.rsa.sslj.asn1;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class SetOfType extends AsnType
{
    /**
     * Element type used for every member; it is never null after construction.
     */
    private final AsnType componentType;

    private SetOfType(int typeClass, int typeTag, String typeName,
            AsnType componentType)
    {
        // 17 is the ASN.1 universal tag number of SET and SET OF, passed apart from typeTag;
        // copyWith goes through this constructor, so retagged copies pass it again.
        super(typeClass, typeTag, 17, typeName);

        if (componentType == null)
        {
            throw new IllegalArgumentException(
                    "The componentType parameter is null.");
        }

        this.componentType = componentType;
    }

    /**
     * Creates a new instance of a UNIVERSAL SET OF type.
     * 
     * @param componentType
     *            the type of the elements.
     */
    public SetOfType(AsnType componentType)
    {
        this(-1, 17, null, componentType);
    }

    @Override
    public boolean isStructured()
    {
        return true;
    }

    @Override
    public int getComponentCount()
    {
        return 1;
    }

    @Override
    public int indexOfIdentifier(String name)
    {
        throw new CodecException(
                "Cannot get component type index by identifier for a SET OF.");
    }

    @Override
    public int indexOfTag(int tag)
    {
        // Only the component type's tag maps to index 0; any other tag raises CodecException.
        if (tag != this.componentType.getTag())
        {
            throw new CodecException("tag not found: "
                    + Asn1Codec.tagToString(tag));
        }
        return 0;
    }

    @Override
    public AsnType getComponentType(int index)
    {
        if (index < 0 || index >= 1)
        {
            throw new IllegalArgumentException(
                    "The index parameter is out of bounds: " + index
                            + " (0<=index<1)");
        }
        return componentType;
    }

    @Override
    public String getComponentIdentifier(int index)
    {
        throw new CodecException(
                "Cannot get component identifier for a SET OF.");
    }

    @Override
    Asn1Value createValue(Object value)
    {
        Collection collection;
        // Values that are neither a Collection nor an array, including null, are handled by the
        // superclass.
        if (value != null && value instanceof Collection)
        {
            collection = (Collection) value;
        }
        else if (value != null && value instanceof Object[])
        {
            collection = Arrays.asList((Object[]) value);
        }
        else
        {
            return super.createValue(value);
        }

        // Example: a list of three items gives a three-element array, each slot filled by
        // componentType.createValue in iteration order; an exception while converting any one
        // element stops the whole conversion.
        Asn1Value[] values = new Asn1Value[collection.size()];

        Iterator iter = collection.iterator();
        for (int i = 0; i < values.length; ++i)
        {
            values[i] = componentType.createValue(iter.next());
        }

        return new EncodedSet(this, values);
    }

    @Override
    boolean isCompatibleWith(AsnType type)
    {
        if (!super.isCompatibleWith(type))
        {
            return false;
        }

        // Reached only after the superclass accepts type; the component types are then compared
        // recursively.
        SetOfType setType = (SetOfType) type;
        return this.componentType.isCompatibleWith(setType.componentType);
    }

    @Override
    TlvWriter createEncoder(ValueConsumer consumer)
    {
        return new PrimitiveBufferingHandler(new ConstructedValueBuilder(this,
                consumer));
    }

    @Override
    AsnType copyWith(int typeClass, int typeTag, String typeName)
    {
        return new SetOfType(typeClass, typeTag, typeName, this.componentType);
    }

    @Override
    public int hashCode()
    {
        // Adds the component hash, so types that equals treats as equal, which also requires equal
        // components, hash alike.
        int result = super.hashCode();
        result += this.componentType.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (super.equals(obj) && obj instanceof SetOfType)
        {
            SetOfType setType = (SetOfType) obj;
            return this.componentType.equals(setType.componentType);
        }
        return false;
    }

    @Override
    public String toString()
    {
        return super.toString() + "SET OF " + componentType.describe();
    }
}
