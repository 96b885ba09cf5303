/*
 * Represents a constructed ASN.1 value that holds an ordered array of child elements, any of which
 * may be null, and writes it in three encodings. The length handed to the superclass is computed
 * from the children at construction. encodeDer writes the children in array order.
 * encodeIndefinite and encodeSorted first drop null children and then sort the rest by tag number.
 * Lookups by tag or name ask the context for an array index, and equals and hashCode both work
 * from the components array.
 */
package com.rsa.sslj.engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class CompositeElement extends Asn1Element
{

    /**
     * Child elements in declaration order, and slots may be null. Null slots are skipped when
     * encoding, hashing, printing and summing lengths. The caller's array is stored as is, without
     * a copy.
     */
    private Asn1Element components[];

    CompositeElement(Asn1Context asn1context, Asn1Element aasn1element[])
    {
        super(asn1context, totalLength(aasn1element), true);
        if (aasn1element == null)
        {
            throw new IllegalArgumentException("components parameter is null.");
        } else
        {
            components = aasn1element;
            return;
        }
    }

    @Override
    Asn1Element copyWithTag(Asn1Tag asn1tag)
    {
        // The new element shares this element's components array, so the two instances see the
        // same children.
        return new CompositeElement((Asn1Context) asn1tag, components);
    }

    @Override
    public int size()
    {
        return components.length;
    }

    @Override
    public Asn1Element getComponent(int i)
    {
        // An out-of-range index is reported as IllegalArgumentException naming the valid range.
        // For example, index 3 with 3 components reports (0<=index<3).
        if (i >= 0 && i < components.length)
        {
            return components[i];
        } else
        {
            throw new IllegalArgumentException("The index parameter is out of bounds: " + i + " (0<=index<" + components.length + ")");
        }
    }

    @Override
    public Asn1Element getComponentByTag(int i)
    {
        // The context turns the tag number into an array slot, and the slot it points to may hold
        // null.
        return components[context.indexOfTag(i)];
    }

    @Override
    public Asn1Element getComponentByName(String s)
    {
        return components[context.indexOfName(s)];
    }

    public Set getComponentSet()
    {
        // Children that are equal collapse into one entry, and any null slots appear as a single
        // null member. The set is a snapshot that cannot be modified.
        return Collections.unmodifiableSet(new HashSet(Arrays.asList(components)));
    }

    @Override
    void encodeDer(Asn1Writer asn1writer)
    {
        // Uses the length computed at construction and writes the children in their array order,
        // unsorted.
        asn1writer.beginConstructed(context.getTypeTag(), length);
        for (int i = 0; i < components.length; i++)
        {
            Asn1Element asn1element = components[i];
            if (asn1element != null)
            {
                asn1element.writeDer(asn1writer);
            }
        }

        asn1writer.endConstructed();
    }

    @Override
    void encodeIndefinite(Asn1Writer asn1writer)
    {
        // Nulls are removed first so that the comparator never dereferences a null element.
        Asn1Element aasn1element[] = nonNullComponents(components);
        // Orders children by ascending tag number. Arrays.sort on objects is stable, so children
        // with equal tag numbers keep their array order.
        Arrays.sort(aasn1element, new Comparator()
                    {

                        public int compare(Object first, Object second)
                        {
                            Asn1Tag firstTag = ((Asn1Element) first).getTag();
                            Asn1Tag secondTag = ((Asn1Element) second).getTag();
                            return firstTag.getNumber() - secondTag.getNumber();
                        }

                    });
        // Passes -1 as the length for the indefinite form, and each child is written with
        // writeIndefinite.
        asn1writer.beginConstructed(context.getTypeTag(), -1L);
        for (int i = 0; i < aasn1element.length; i++)
        {
            Asn1Element asn1element = aasn1element[i];
            if (asn1element != null)
            {
                asn1element.writeIndefinite(asn1writer);
            }
        }

        asn1writer.endConstructed();
    }

    @Override
    void encodeSorted(Asn1Writer asn1writer)
    {
        // Uses the same ordering as encodeIndefinite, but with the definite length and writeSorted
        // for the children.
        Asn1Element aasn1element[] = nonNullComponents(components);
        Arrays.sort(aasn1element, new Comparator()
                    {

                        public int compare(Object first, Object second)
                        {
                            Asn1Tag firstTag = ((Asn1Element) first).getTag();
                            Asn1Tag secondTag = ((Asn1Element) second).getTag();
                            return firstTag.getNumber() - secondTag.getNumber();
                        }

                    });
        asn1writer.beginConstructed(context.getTypeTag(), length);
        for (int i = 0; i < aasn1element.length; i++)
        {
            Asn1Element asn1element = aasn1element[i];
            if (asn1element != null)
            {
                asn1element.writeSorted(asn1writer);
            }
        }

        asn1writer.endConstructed();
    }

    private static Asn1Element[] nonNullComponents(Asn1Element aasn1element[])
    {
        // The result is sized exactly by a prior counting pass, and the assert confirms that the
        // copy pass filled every slot.
        Asn1Element result[] = new Asn1Element[countNonNull(aasn1element)];
        int i = 0;
        for (int j = 0; j < aasn1element.length; j++)
        {
            Asn1Element asn1element = aasn1element[j];
            if (asn1element != null)
            {
                result[i++] = asn1element;
            }
        }

        assert i == result.length;
        return result;
    }

    private static int countNonNull(Asn1Element aasn1element[])
    {
        int i = 0;
        for (int j = 0; j < aasn1element.length; j++)
        {
            if (aasn1element[j] != null)
            {
                i++;
            }
        }

        return i;
    }

    // Sum of the component lengths, or -1 if any component length is unknown
    private static long totalLength(Asn1Element aasn1element[])
    {
        // For children of lengths 5, null and 7 the result is 12. A child reporting -1 ends the
        // loop at once.
        long l = 0L;
        for (int i = 0; i < aasn1element.length; i++)
        {
            Asn1Element asn1element = aasn1element[i];
            if (asn1element != null)
            {
                long elementLength = asn1element.getLength();
                if (elementLength == -1L)
                {
                    return -1L;
                }
                l += elementLength;
            }
        }

        return l;
    }

    @Override
    public int hashCode()
    {
        // Adds up the child hash codes, so the result does not depend on child order. Arrays that
        // are equal under equals give equal sums.
        int i = 0;
        for (int j = 0; j < components.length; j++)
        {
            Asn1Element asn1element = components[j];
            if (asn1element != null)
            {
                i += asn1element.hashCode();
            }
        }

        return i;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        // The classes must match exactly, so an instance of a subclass never equals a
        // CompositeElement.
        if (obj == null || obj.getClass() != getClass())
        {
            return false;
        } else
        {
            CompositeElement compositeelement = (CompositeElement) obj;
            // Compares element by element in order, and a null slot matches only a null slot.
            return Arrays.equals(compositeelement.components, components);
        }
    }

    @Override
    public String toString()
    {
        // Children are joined with commas, each on its own line. Replacing every newline with a
        // newline and tab indents nested descriptions one more level. With no non-null children
        // the output is the context, then { and a closing } on the next line.
        String s = "{";
        boolean flag = false;
        for (int i = 0; i < components.length; i++)
        {
            if (components[i] == null)
            {
                continue;
            }
            if (flag)
            {
                s = s + ',';
            } else
            {
                flag = true;
            }
            s = s + '\n' + components[i].describe();
        }

        return context.toString() + " " + s.replaceAll("\n", "\n\t") + "\n}";
    }

}
