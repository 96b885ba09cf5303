/*
 * Maps ASN.1 keywords to type objects: createConstructed builds a structure from named components
 * for SEQUENCE, SET or CHOICE, and createCollection wraps a single element type for SEQUENCE OF or
 * SET OF. Any other name yields null.
 */
package com.rsa.sslj.asn1;

final class AsnTypeFactory {
    private static final String SEQUENCE_TAG = "SEQUENCE";
    private static final String SET_TAG = "SET";
    private static final String CHOICE_TAG = "CHOICE";
    private static final String SEQUENCE_OF_TAG = "SEQUENCE OF";
    private static final String SET_OF_TAG = "SET OF";

    /**
     * Lists only the three keywords that createConstructed accepts; the two collection keywords
     * are not included.
     */
    static String[] getTypeNames() {
        return new String[]{"SEQUENCE", "SET", "CHOICE"};
    }

    static AsnType createConstructed(String name, TypedIdentifier[] components) {
        if ("SEQUENCE".equals(name)) {
            return new SequenceType(components);
        } else if ("SET".equals(name)) {
            return new StructureTag(components);
        } else {
            return "CHOICE".equals(name) ? new ChoiceType(components) : null;
        }
    }

    static AsnType createCollection(String name, AsnType elementType) {
        if ("SEQUENCE OF".equals(name)) {
            return new SequenceOfType(elementType);
        } else {
            return "SET OF".equals(name) ? new SetOfType(elementType) : null;
        }
    }
}
