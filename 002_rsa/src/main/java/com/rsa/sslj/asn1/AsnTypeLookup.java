/*
 * Turns raw token text into an AsnToken: a registered spelling gets its keyword kind; otherwise
 * text starting with a digit is NUMERIC and anything else is IDENTIFIER.
 */
package com.rsa.sslj.asn1;

final class AsnTypeLookup {
   static AsnToken parseToken(String inToken) {
      AsnToken.TokenType type = AsnToken.TokenType.keywordFor(inToken);
      if (type == null) {
         type = selectTokenType(inToken);
      }

      return type.withText(inToken);
   }

   private static AsnToken.TokenType selectTokenType(String tokenString) {
      return Character.isDigit(tokenString.charAt(0)) ? AsnToken.TokenType.numericKeyword : AsnToken.TokenType.identifierKeyword;
   }
}
