/*
 * Models tokens of ASN.1 module text, each pairing a Keyword with the source text it was read
 * from. Keyword instances are made only in its static fields, and each constructor call puts that
 * keyword's aliases into the shared KEYWORDS map. lookup then turns a spelling back into its
 * keyword, and keywordIterator lists every registered spelling.
 */
package com.rsa.sslj.asn1;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class Asn1Token {

    final Keyword type;

    /**
     * The text as read from the source, e.g. "::=" for an ASSIGN token.
     */
    final String value;

    private Asn1Token(Keyword type, String value) {
        this.type = type;
        this.value = value;
    }

    static final class Keyword {
        /**
         * Declared before the keyword fields because static initializers run in textual order; the
         * constructors below put into this map, and placed after them it would still be null.
         */
        private static final Map     KEYWORDS                = new HashMap();

        static final Keyword         OPTIONAL                = newKeyword(
                "OPTIONAL");

        static final Keyword         DEFAULT                 = newKeyword(
                "DEFAULT");

        static final Keyword         EXPLICIT                = newKeyword(
                "EXPLICIT");

        static final Keyword         IMPLICIT                = newKeyword(
                "IMPLICIT");

        static final Keyword         PRIVATE                 = newKeyword(
                "PRIVATE");

        static final Keyword         APPLICATION             = newKeyword(
                "APPLICATION");

        static final Keyword         UNIVERSAL               = newKeyword(
                "UNIVERSAL");

        static final Keyword         ASSIGN                  = newKeyword(
                "ASSIGN", "::=");

        static final Keyword         BEGIN_BLOCK             = newKeyword(
                "BEGIN BLOCK", "{");

        static final Keyword         SEPARATOR               = newKeyword(
                "SEPERATOR", ",");

        static final Keyword         END_BLOCK               = newKeyword(
                "END BLOCK", "}");

        static final Keyword         BEGIN_TAG               = newKeyword(
                "BEGIN TAG", "[");

        static final Keyword         END_TAG                 = newKeyword(
                "END TAG", "]");

        /**
         * Every name from Asn1TypeRegistry.typeNames() becomes an alias, so each primitive type
         * name looks up to this one keyword; CONTAINER does the same with AsnTypeFactory names,
         * and a name in both lists ends up mapped to CONTAINER, the later registration.
         */
        static final Keyword         PRIMITIVE               = newKeyword(
                "PRIMITIVE", Asn1TypeRegistry.typeNames());

        static final Keyword         CONTAINER               = newKeyword(
                "CONTAINER", AsnTypeFactory.getTypeNames());

        static final Keyword         SEQUENCE_OF             = newKeyword(
                "SEQUENCE OF");

        static final Keyword         SET_OF                  = newKeyword(
                "SET OF");

        /**
         * With no aliases, NUMERIC and IDENTIFIER are never returned by lookup; tokens of these
         * kinds can only come from toToken.
         */
        static final Keyword         NUMERIC                 = newKeywordWithoutAliases(
                "NUMERIC");

        static final Keyword         IDENTIFIER              = newKeywordWithoutAliases(
                "IDENTIFIER");

        final String text;

        final String[] aliases;

        private Keyword(String text, String[] aliases) {
            this.text = text;
            this.aliases = aliases;

            if (aliases != null) {
                for (int i = 0; i < aliases.length; i++) {
                    // A later keyword with the same alias replaces the earlier mapping.
                    KEYWORDS.put(aliases[i], this);
                }
            }
        }

        Asn1Token toToken(String value) {
            return new Asn1Token(this, value);
        }

        /**
         * HashMap key order is unspecified, so callers must not rely on the order of spellings.
         */
        static Iterator keywordIterator() {
            return KEYWORDS.keySet().iterator();
        }

        /**
         * Returns null for any text that no keyword registered.
         */
        static Keyword lookup(String text) {
            return (Keyword) KEYWORDS.get(text);
        }

        /**
         * A keyword with one spelling is its own alias; e.g. "OPTIONAL" looks up to OPTIONAL.
         */
        private static Keyword newKeyword(String text) {
            return newKeyword(text, text);
        }

        private static Keyword newKeyword(String text, String alias) {
            return newKeyword(text, new String[] { alias });
        }

        private static Keyword newKeyword(String text, String[] aliases) {
            return new Keyword(text, aliases);
        }

        private static Keyword newKeywordWithoutAliases(String text) {
            return new Keyword(text, null);
        }
    }
}
