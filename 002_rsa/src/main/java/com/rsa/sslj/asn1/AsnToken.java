/*
 * Defines the lexer's token kinds, and a token as a kind plus its text. Creating a TokenType
 * registers each of its spellings in keywordMap, so keywordFor can map raw text back to a kind.
 * NUMERIC and IDENTIFIER have no spellings; AsnTypeLookup chooses them instead.
 */
package com.rsa.sslj.asn1;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class AsnToken {
   final TokenType type;
   final String text;

   private AsnToken(TokenType type, String text) {
      this.type = type;
      this.text = text;
   }

   static final class TokenType {
      /**
       * Declared before every TokenType field because static initializers run in textual order and
       * the constructor writes to this map. Placed below them, the first constructor call would
       * find it null. A spelling registered twice keeps the later type.
       */
      private static final Map keywordMap = new HashMap();
      final String name;
      final String[] keywords;
      static final TokenType optionalKeyword = simpleKeyword("OPTIONAL");
      static final TokenType defaultKeyword = simpleKeyword("DEFAULT");
      static final TokenType explicitKeyword = simpleKeyword("EXPLICIT");
      static final TokenType implicitKeyword = simpleKeyword("IMPLICIT");
      static final TokenType privateKeyword = simpleKeyword("PRIVATE");
      static final TokenType applicationKeyword = simpleKeyword("APPLICATION");
      static final TokenType universalKeyword = simpleKeyword("UNIVERSAL");
      static final TokenType assignKeyword = keywordWithAlias("ASSIGN", "::=");
      static final TokenType beginBlockKeyword = keywordWithAlias("BEGIN BLOCK", "{");
      static final TokenType separatorKeyword = keywordWithAlias("SEPERATOR", ",");
      static final TokenType endBlockKeyword = keywordWithAlias("END BLOCK", "}");
      static final TokenType beginTagKeyword = keywordWithAlias("BEGIN TAG", "[");
      static final TokenType endTagKeyword = keywordWithAlias("END TAG", "]");
      /**
       * These six are assigned in the static block below, which runs after all the field
       * initializers above, so the PRIMITIVE and CONTAINER name lists are read and registered
       * last.
       */
      static final TokenType primitiveKeyword;
      static final TokenType containerKeyword;
      static final TokenType sequenceOfKeyword;
      static final TokenType setOfKeyword;
      static final TokenType numericKeyword;
      static final TokenType identifierKeyword;

      /**
       * keywords is null for value kinds, so keywordFor never returns them.
       */
      private TokenType(String name, String[] keywords) {
         this.name = name;
         this.keywords = keywords;
         if (keywords != null) {
            for(int i = 0; i < keywords.length; ++i) {
               keywordMap.put(keywords[i], this);
            }
         }

      }

      AsnToken withText(String text) {
         return new AsnToken(this, text);
      }

      static Iterator keywordIterator() {
         return keywordMap.keySet().iterator();
      }

      /**
       * Exact, case-sensitive match; returns null for any text that is not a registered spelling.
       */
      static TokenType keywordFor(String keywordName) {
         return (TokenType)keywordMap.get(keywordName);
      }

      private static TokenType simpleKeyword(String name) {
         return keywordWithAlias(name, name);
      }

      private static TokenType keywordWithAlias(String name, String alias) {
         return newType(name, new String[]{alias});
      }

      private static TokenType newType(String name, String[] keywords) {
         return new TokenType(name, keywords);
      }

      private static TokenType newValueType(String name) {
         return new TokenType(name, (String[])null);
      }

      static {
         primitiveKeyword = newType("PRIMITIVE", AsnPrimitives.getPrimitiveNames());
         containerKeyword = newType("CONTAINER", TypeFactory.constructedTypeNames());
         sequenceOfKeyword = simpleKeyword("SEQUENCE OF");
         setOfKeyword = simpleKeyword("SET OF");
         numericKeyword = newValueType("NUMERIC");
         identifierKeyword = newValueType("IDENTIFIER");
      }
   }
}
