/*
 * Catalogues the supported pairings of a digest algorithm with an authentication type and converts
 * them between three forms: Java signature algorithm names, two-byte wire codes and scheme
 * objects. Every constant registers itself in a shared code map as it is built, and forCodes and
 * the byte-list parsers look schemes up there. fromSignatureName tries regular expressions in a
 * fixed order and returns the first matching constant. Equality and hashing rest on the "digest
 * with auth" name, so two schemes with the same names are equal.
 */
package com.rsa.sslj.handshake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class SignatureScheme
{
  /**
   * Filled by the constructor; it is declared before the scheme constants so it already exists
   * when their static initializers run, and a repeated code pair would replace the earlier entry.
   */
  private static final Map schemesByCode = new HashMap(32, 1.0F);

  private static final Pattern MD5_RSA = Pattern.compile("MD5(?:/|with)RSA");

  /**
   * The digest part accepts "SHA", "SHA1", "SHA-" and "SHA-1", so "SHAwithRSA" and "SHA-1/RSA"
   * both map to SHA-1 with RSA.
   */
  private static final Pattern SHA1_RSA = Pattern.compile("SHA-?1?(?:/|with)RSA");

  private static final Pattern SHA224_RSA = Pattern.compile("SHA-?224(?:/|with)RSA");

  private static final Pattern SHA256_RSA = Pattern.compile("SHA-?256(?:/|with)RSA");

  private static final Pattern SHA384_RSA = Pattern.compile("SHA-?384(?:/|with)RSA");

  private static final Pattern SHA512_RSA = Pattern.compile("SHA-?512(?:/|with)RSA");

  /**
   * Besides the SHA-1 forms, a bare "ECDSA" and the "ecdsa-with-SHA1" spelling also map to SHA-1
   * with ECDSA.
   */
  private static final Pattern SHA1_ECDSA_PATTERN = Pattern.compile("SHA-?1?(?:/|with)ECDSA|ECDSA|ecdsa-with-SHA1");

  private static final Pattern SHA224_ECDSA = Pattern.compile("SHA-?224(?:/|with)ECDSA");

  private static final Pattern SHA256_ECDSA = Pattern.compile("SHA-?256(?:/|with)ECDSA");

  private static final Pattern SHA384_ECDSA = Pattern.compile("SHA-?384(?:/|with)ECDSA");

  private static final Pattern SHA512_ECDSA = Pattern.compile("SHA-?512(?:/|with)ECDSA");

  /**
   * A bare "DSA" counts as SHA-1 with DSA.
   */
  private static final Pattern DSA_PATTERN = Pattern.compile("SHA-?1?(?:/|with)DSA|DSA");
  private DigestAlgorithm digest;
  private AuthType authType;
  public static final SignatureScheme SHA1_DSA = new SignatureScheme(DigestAlgorithm.SHA1, AuthType.DSA);

  public static final SignatureScheme MD5_RSA_SCHEME = new SignatureScheme(DigestAlgorithm.MD5, AuthType.RSA);

  public static final SignatureScheme SHA1_RSA_SCHEME = new SignatureScheme(DigestAlgorithm.SHA1, AuthType.RSA);

  public static final SignatureScheme SHA224_RSA_SCHEME = new SignatureScheme(DigestAlgorithm.SHA224, AuthType.RSA);

  public static final SignatureScheme SHA256_RSA_SCHEME = new SignatureScheme(DigestAlgorithm.SHA256, AuthType.RSA);

  public static final SignatureScheme SHA384_RSA_SCHEME = new SignatureScheme(DigestAlgorithm.SHA384, AuthType.RSA);

  public static final SignatureScheme SHA512_RSA_SCHEME = new SignatureScheme(DigestAlgorithm.SHA512, AuthType.RSA);

  public static final SignatureScheme SHA1_ECDSA = new SignatureScheme(DigestAlgorithm.SHA1, AuthType.ECDSA);

  public static final SignatureScheme SHA224_ECDSA_SCHEME = new SignatureScheme(DigestAlgorithm.SHA224, AuthType.ECDSA);

  public static final SignatureScheme SHA256_ECDSA_SCHEME = new SignatureScheme(DigestAlgorithm.SHA256, AuthType.ECDSA);

  public static final SignatureScheme SHA384_ECDSA_SCHEME = new SignatureScheme(DigestAlgorithm.SHA384, AuthType.ECDSA);

  public static final SignatureScheme SHA512_ECDSA_SCHEME = new SignatureScheme(DigestAlgorithm.SHA512, AuthType.ECDSA);

  public static final SignatureScheme[] SHA1_SCHEMES = { SHA1_ECDSA, SHA1_RSA_SCHEME, SHA1_DSA };

  /**
   * Ordered by digest from SHA512 down, ECDSA before RSA at each size, then the three SHA-1
   * schemes, with MD5 last.
   */
  public static final SignatureScheme[] ALL_SCHEMES = { SHA512_ECDSA_SCHEME, SHA384_ECDSA_SCHEME, SHA256_ECDSA_SCHEME, SHA224_ECDSA_SCHEME, SHA512_RSA_SCHEME, SHA384_RSA_SCHEME, SHA256_RSA_SCHEME, SHA224_RSA_SCHEME, SHA1_ECDSA, SHA1_RSA_SCHEME, SHA1_DSA, MD5_RSA_SCHEME };

  private SignatureScheme(DigestAlgorithm digest, AuthType authType)
  {
    this.digest = digest;
    this.authType = authType;

    // The digest code takes the high byte and the auth code is added, for example digest code 4
    // with ECDSA (3) gives 4 * 256 + 3 = 1027; forCodes repeats exactly this arithmetic, so
    // sign-extended negative bytes still produce matching keys.
    int key = (digest.getCode() << 8) + authType.getCode();
    schemesByCode.put(new Integer(key), this);
  }

  public byte getDigestCode() {
    return this.digest.getCode();
  }

  public AuthType getAuthType() {
    return this.authType;
  }

  public byte getAuthCode() {
    return this.authType.getCode();
  }

  public String getDigestName() {
    return this.digest.getName();
  }

  public String getAuthName() {
    return this.authType.getName();
  }

  /**
   * Maps the auth type to the key algorithm name a key must have: RSA and DSA need the same name,
   * ECDSA needs "EC", and ANON matches no key type.
   */
  public boolean supportsKeyType(String keyType)
  {
    boolean result;
    if ((this.authType.getName().equals("RSA")) || (this.authType.getName().equals("DSA"))) {
      result = keyType.equals(this.authType.getName());
    }
    else
    {
      if (this.authType.getName().equals("ECDSA"))
        result = keyType.equals("EC");
      else
        result = false;
    }
    return result;
  }

  public String toString() {
    return this.digest.getName() + "with" + this.authType.getName();
  }

  /**
   * Any two schemes whose digest and auth names print the same are equal, independent of their
   * codes; hashCode uses the same string so the two stay consistent.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof SignatureScheme)) {
      return false;
    }

    String thisName = toString();
    String thatName = obj.toString();

    return thisName.equals(thatName);
  }

  public int hashCode() {
    return toString().hashCode();
  }

  /**
   * Tests are ordered and the first full match wins; a name no pattern matches, such as one with
   * an unlisted digest, yields null rather than an exception.
   */
  public static SignatureScheme fromSignatureName(String signatureName)
  {
    if (SHA1_RSA.matcher(signatureName).matches()) {
      return SHA1_RSA_SCHEME;
    }
    if (DSA_PATTERN.matcher(signatureName).matches()) {
      return SHA1_DSA;
    }
    if (SHA1_ECDSA_PATTERN.matcher(signatureName).matches()) {
      return SHA1_ECDSA;
    }
    if (MD5_RSA.matcher(signatureName).matches()) {
      return MD5_RSA_SCHEME;
    }
    if (SHA224_RSA.matcher(signatureName).matches()) {
      return SHA224_RSA_SCHEME;
    }
    if (SHA256_RSA.matcher(signatureName).matches()) {
      return SHA256_RSA_SCHEME;
    }
    if (SHA384_RSA.matcher(signatureName).matches()) {
      return SHA384_RSA_SCHEME;
    }
    if (SHA512_RSA.matcher(signatureName).matches()) {
      return SHA512_RSA_SCHEME;
    }
    if (SHA224_ECDSA.matcher(signatureName).matches()) {
      return SHA224_ECDSA_SCHEME;
    }
    if (SHA256_ECDSA.matcher(signatureName).matches()) {
      return SHA256_ECDSA_SCHEME;
    }
    if (SHA384_ECDSA.matcher(signatureName).matches()) {
      return SHA384_ECDSA_SCHEME;
    }
    if (SHA512_ECDSA.matcher(signatureName).matches()) {
      return SHA512_ECDSA_SCHEME;
    }
    return null;
  }

  /**
   * Returns null when no constant has that code pair.
   */
  public static SignatureScheme forCodes(byte digestCode, byte authCode)
  {
    return (SignatureScheme)schemesByCode.get(new Integer((digestCode << 8) + authCode));
  }

  public static SignatureScheme[] fromBytes(byte[] b)
  {
    if (b == null) {
      return null;
    }
    return fromBytesRange(b, 0, b.length);
  }

  // Each scheme is a digest code byte followed by an auth code byte; unknown and repeated pairs are skipped.
  public static SignatureScheme[] fromBytesRange(byte[] b, int offset, int length)
  {
    if (b == null) {
      return null;
    }

    List schemeList = new ArrayList();
    int i = offset;
    int j = offset;
    // i reads two bytes per pass while j tracks the pair start; the loop stops when fewer than two
    // bytes remain, so a trailing odd byte is ignored: offset 0 and length 5 read bytes 0-1 and
    // 2-3 and drop byte 4.
    while (j + 1 < offset + length) {
      SignatureScheme temp = forCodes(b[(i++)], b[(i++)]);
      if (temp != null) {
        // contains uses equals, so a scheme repeated later in the list keeps only its first
        // position.
        if (!schemeList.contains(temp)) {
          schemeList.add(temp);
        }
      }
      j += 2;
    }
    return (SignatureScheme[])schemeList.toArray(new SignatureScheme[0]);
  }

  /**
   * Writes the same digest-then-auth layout that fromBytesRange reads, two bytes per scheme in
   * array order.
   */
  public static byte[] toBytes(SignatureScheme[] schemes)
  {
    byte[] b = new byte[2 * schemes.length];
    int i = 0;
    for (int j = 0; j < schemes.length; j++) {
      b[(i++)] = schemes[j].getDigestCode();
      b[(i++)] = schemes[j].getAuthCode();
    }
    return b;
  }
}
