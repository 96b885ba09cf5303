package com.rsa.sslj.asn1;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Composite structure value holding an array of component values, some of
 * which may be null.
 */
public class CompositeStructure extends Asn1Value {

    private Asn1Value[] components;

    CompositeStructure(final StructureTag type, final Asn1Value[] components) {
        super(type, totalLength(components), true);
        if (components == null) {
            throw new IllegalArgumentException("components parameter is null.");
        }
        this.components = components;
    }

    /**
     * Returns a structure with the same components and the given type.
     */
    @Override
    Asn1Value retag(final AsnType newType) {
        return new CompositeStructure((StructureTag) newType, components);
    }

    /**
     * Returns the number of components in this structure. This count
     * includes nulls.
     */
    @Override
    public int countElements() {
        return components.length;
    }

    /**
     * Returns the I-th component in this structure.
     */
    @Override
    public Asn1Value getElement(final int i) {
        if (i < 0 || i >= components.length) {
            throw new IllegalArgumentException("The index parameter is out of bounds: " + i + " (0<=index<"
                  + components.length + ")");
        }
        return components[i];
    }

    /**
     * Returns the component for the given sequence number.
     */
    @Override
    public Asn1Value getSequenceElement(final int seq) {
        return components[this.type.indexOfTag(seq)];
    }

    /**
     * Returns an element of this structure by field name.
     */
    @Override
    public Asn1Value getNamedElement(final String parameterName) {
        return components[this.type.indexOfIdentifier(parameterName)];
    }

    /**
     * Returns an unmodifiable set of the values in this structure.
     */
    public Set getComponentSet() {
        return Collections.unmodifiableSet(new HashSet(Arrays.asList(components)));
    }

    @Override
    void writeValue(final TlvWriter writer) {
        writer.beginConstructed(this.type.getImplicitTag(), this.rawTag);
        for (int i = 0; i < components.length; i++) {
            final Asn1Value component = components[i];
            if (component != null) {
                component.writeBer(writer);
            }
        }
        writer.endConstructed();
    }

    @Override
    void writeBerContent(final TlvWriter writer) {

        Asn1Value[] ordinalComponents = nonNullComponents(components);
        Arrays.sort(ordinalComponents, new Comparator() {
            public int compare(final Object arg0, final Object arg1) {
                final AsnType t0 = ((Asn1Value) arg0).getType();
                final AsnType t1 = ((Asn1Value) arg1).getType();
                return t0.getTag() - t1.getTag();
            }
        });
        writer.beginConstructed(this.type.getImplicitTag(), 0xFFFFFFFF);
        for (int i = 0; i < ordinalComponents.length; i++) {
            final Asn1Value component = ordinalComponents[i];
            if (component != null) {
                component.writeIndefinite(writer);
            }
        }
        writer.endConstructed();
    }

    @Override
    void writeDerContent(final TlvWriter writer) {

        Asn1Value[] ordinalComponents = nonNullComponents(components);

        Arrays.sort(ordinalComponents , new Comparator() {
            public int compare(final Object arg0, final Object arg1) {
                final AsnType t0 = ((Asn1Value) arg0).getType();
                final AsnType t1 = ((Asn1Value) arg1).getType();
                return t0.getTag() - t1.getTag();
            }
        });
        writer.beginConstructed(this.type.getImplicitTag(), this.rawTag);
        for (int i = 0; i < ordinalComponents.length; i++) {
            final Asn1Value component = ordinalComponents[i];
            if (component != null) {
                component.writeDer(writer);
            }
        }
        writer.endConstructed();
    }

    private static Asn1Value[] nonNullComponents(final Asn1Value[] components) {
        Asn1Value[] src = new Asn1Value[countNonNull(components)];
        int count = 0;
        for (int i = 0; i < components.length; i++) {
            final Asn1Value component = components[i];
            if (component != null) {
                src[count++] = component;
            }
        }
        assert count == src.length;
        return src;
    }

    private static int countNonNull(final Asn1Value[] components) {
        int count = 0;
        for (int i = 0; i < components.length; i++) {
            final Asn1Value component = components[i];
            if (component != null) {
                ++count;
            }
        }
        return count;
    }

    private static long totalLength(final Asn1Value[] components) {
        long total = 0;
        for (int i = 0; i < components.length; i++) {
            final Asn1Value component = components[i];
            if (component != null) {
                final long len = component.getOuterTag();
                if (len == -1) {
                    return -1;
                }
                total += len;
            }
        }
        return total;
    }

    /**
     * Returns a hash code based on the hash codes of all of the non-null
     * components of this object.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < components.length; ++i) {
            final Asn1Value component = components[i];
            if (component != null) {
                hash += component.hashCode();
            }
        }
        return hash;
    }

    /**
     * Returns true if the other object is not null, is of the same class, and
     * is equal to this object, element for element.
     *
     * @param obj
     *            another object
     * @return true if the other object is not null, of the same class, and
     *         equal to this object, element for element
     */
    @Override
    public boolean equals(final Object obj) {
        return obj == this || (obj != null && obj.getClass() == getClass() &&
              Arrays.equals(((CompositeStructure) obj).components, components));
    }

    /**
     * Returns a human-readable string of all the non-null components of this
     * structure, within { } braces.
     */
    @Override
    public String toString() {
        String s = "{", sep = "";
        for (int i = 0; i < components.length; ++i) {
            if (components[i] != null) {
                s += sep;
                sep = ",";
                s += '\n' + components[i].describe();
            }
        }
        return this.type.toString() + ' ' + s.replaceAll("\n", "\n\t") + "\n}";
    }

}
