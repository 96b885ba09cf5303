/*
 * Turns ASN.1 constructed-type keywords into new type objects. createConstructed handles the
 * component-list forms and createCollection handles the single-element collection forms.
 */
package com.rsa.sslj.asn1;

final class TypeFactory {
    private static final String SEQUENCE_NAME = "SEQUENCE";
    private static final String SET_NAME = "SET";
    private static final String CHOICE_NAME = "CHOICE";
    private static final String SEQUENCE_OF_NAME = "SEQUENCE OF";
    private static final String SET_OF_NAME = "SET OF";

    /**
     * Lists only the three component-list keywords; SEQUENCE OF and SET OF are not included.
     */
    static String[] constructedTypeNames() {
        return new String[]{SEQUENCE_NAME, SET_NAME, CHOICE_NAME};
    }

    static AsnType createConstructed(final String typeName, final Identifier[] table) {
        if (SEQUENCE_NAME.equals(typeName)) {
            return new SequenceType(table);
        }
        if (SET_NAME.equals(typeName)) {
            return new SetType(table);
        }
        if (CHOICE_NAME.equals(typeName)) {
            return new ChoiceType(table);
        }
        // Any other name yields null, which callers must check; createCollection does the same.
        return null;
    }

    static AsnType createCollection(final String typeName, final AsnType element) {
        if (SEQUENCE_OF_NAME.equals(typeName)) {
            return new SequenceOfType(element);
        }
        if (SET_OF_NAME.equals(typeName)) {
            return new SetOfType(element);
        }
        return null;
    }
}
