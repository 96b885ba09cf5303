/*
 * Splits a buffer of definitions into Asn1Token values, extending the current token step by step
 * and classifying it against the keyword list after each step. A token that no keyword starts with
 * is finished by scanValue. A token that equals a keyword is emitted as that keyword unless a
 * longer keyword can still be formed, which lookAheadForKeyword tests from a marked position
 * before rewinding. Every token is converted by TypeResolver.resolve.
 */
package com.rsa.sslj.asn1;

import java.util.Iterator;

final class Tokenizer {
   private static final int KIND_DEFINITION = 0;
   private static final int KIND_PARTIAL_MATCH = 1;
   private static final int KIND_KEYWORD = 2;
   private static final int KIND_EXACT_KEYWORD = 3;
   private Tokenizer2 buffer;

   Tokenizer(StringBuffer defs) {
      this.buffer = new Tokenizer2(defs);
   }

   int getLineNumber() {
      return this.buffer.lineNumber();
   }

   Asn1Token nextToken() {
      if (!this.buffer.hasMore()) {
         return null;
      } else {
         this.buffer.startToken();

         while(this.buffer.hasMore()) {
            this.buffer.advance();
            switch(this.classifyCurrentToken()) {
            case KIND_DEFINITION:
               return this.readValueToken();
            case KIND_PARTIAL_MATCH:
               // only a longer keyword starts with it: an identifier unless that keyword follows
               if (this.lookAheadForKeyword()) {
                  continue;
               }
               return this.readValueToken();
            // Both an equal and a longer keyword match. If the look-ahead finds no longer keyword,
            // control falls through and emits the equal keyword as it stands.
            case KIND_KEYWORD:
               if (this.lookAheadForKeyword()) {
                  continue;
               }
            case KIND_EXACT_KEYWORD:
               return TypeResolver.resolve(this.buffer.currentToken());
            }
         }

         // Input ran out while every step still prefixed a keyword, so the partial token is
         // dropped and null is returned, as at end of input.
         return null;
      }
   }

   private Asn1Token readValueToken() {
      this.buffer.scanValue();
      return TypeResolver.resolve(this.buffer.currentToken());
   }

   /**
    * Keeps extending the token until it stops prefixing any keyword (false) or equals one (true),
    * and running out of input gives false. The reset in finally rewinds the buffer, so nextToken
    * resumes from the same position whatever the result.
    */
   private boolean lookAheadForKeyword() {
      this.buffer.mark();

      try {
         while(this.buffer.hasMore()) {
            this.buffer.advance();
            switch(this.classifyCurrentToken()) {
            case KIND_DEFINITION:
               return false;
            case KIND_KEYWORD:
            case KIND_EXACT_KEYWORD:
               return true;
            }
         }

         return false;
      } finally {
         this.buffer.reset();
      }
   }

   // 0: no keyword starts with the token, 1: only longer keywords do,
   // 3: only an equal keyword does, 2: both an equal and a longer keyword do.
   private int classifyCurrentToken() {
      // If the list held AB and ABC, the token AB would see ABC first and become 1, then AB itself
      // and become 2. A would give 1 and ABC would give 3.
      int kind = 0;
      String soFar = this.buffer.currentToken();
      int size = soFar.length();
      Iterator i = Asn1Token.Keyword.keywordIterator();

      while(i.hasNext()) {
         String keyword = (String)i.next();
         if (!keyword.startsWith(soFar)) {
            continue;
         }

         if (keyword.length() == size) {
            switch(kind) {
            case KIND_DEFINITION:
               kind = 3;
               break;
            case KIND_PARTIAL_MATCH:
               kind = 2;
               break;
            default:
               break;
            }
         } else {
            switch(kind) {
            case KIND_DEFINITION:
               kind = 1;
               break;
            case KIND_KEYWORD:
            case KIND_EXACT_KEYWORD:
               kind = 2;
               break;
            default:
               break;
            }
         }
      }

      return kind;
   }
}
