package com.rsa.sslj.asn1;

/**
 * Resolves type names to tokens.
 */
final class TypeResolver {

  /**
   * Locates the specified type in the dictionary and returns a type token
   * for it, possibly adjusted if the type is not found.
   *
   * @param typeName the name or alias of the type
   *
   * @return a Token instance representing the tokenized form of the specified
   *         type, or NUMERIC/IDENTIFIER if it could not be found and was
   *         derived from the provided name
   */
  static Asn1Token resolve(String typeName) {
    // Keyword lookup runs first, so a known keyword never falls through to the digit check.
    Asn1Token.Keyword keyword = Asn1Token.Keyword.lookup(typeName);
    if (keyword == null)
      keyword = resolveDefault(typeName);

    return keyword.toToken(typeName);
  }

  /** Resolves a name that isn't a well-known keyword to NUMERIC/IDENTIFIER. */
  private static Asn1Token.Keyword resolveDefault(String typeName) {
    // Only the first character decides, so "12" gives NUMERIC and "x1" gives IDENTIFIER. An empty
    // name throws StringIndexOutOfBoundsException.
    return Character.isDigit(typeName.charAt(0))? Asn1Token.Keyword.NUMERIC
                                                : Asn1Token.Keyword.IDENTIFIER;
  }
}
