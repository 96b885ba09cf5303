/*
 * Holds a closed set of hash-and-signature algorithm pairs, each with a byte code for the hash and
 * one for the signature. Each constructor call registers the new constant in BY_CODE under a
 * combined key. That lets forCodes and parseRange turn code pairs back into the same shared
 * instances, while toBytes writes them out as pairs. forName maps textual names to a constant by
 * testing regular expressions in a fixed order. The constructor is private, so the static
 * constants are the only instances.
 */
package com.rsa.sslj.tls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CipherSuite3
{
  private HashAlgorithm hashAlgorithm;
  private SignatureAlgorithm signatureAlgorithm;
  /**
   * Must stay declared above the constants. Static fields initialize in source order, and each
   * constant's constructor writes into this map.
   */
  private static final Map BY_CODE = new HashMap(32, 1.0F);

  private static final Pattern MD5_RSA_PATTERN = Pattern.compile("MD5(?:/|with)RSA");
  /**
   * "SHA-?1?" accepts SHA1, SHA-1 and plain SHA, so SHA1withRSA, SHA-1/RSA and SHAwithRSA all
   * match. matches() needs the whole string and is case-sensitive.
   */
  private static final Pattern SHA1_RSA_PATTERN = Pattern.compile("SHA-?1?(?:/|with)RSA");
  private static final Pattern SHA224_RSA_PATTERN = Pattern.compile("SHA-?224(?:/|with)RSA");
  private static final Pattern SHA256_RSA_PATTERN = Pattern.compile("SHA-?256(?:/|with)RSA");
  private static final Pattern SHA384_RSA_PATTERN = Pattern.compile("SHA-?384(?:/|with)RSA");
  private static final Pattern SHA512_RSA_PATTERN = Pattern.compile("SHA-?512(?:/|with)RSA");
  /**
   * Also accepts a bare ECDSA and the name ecdsa-with-SHA1.
   */
  private static final Pattern SHA1_ECDSA_PATTERN = Pattern.compile("SHA-?1?(?:/|with)ECDSA|ECDSA|ecdsa-with-SHA1");
  private static final Pattern SHA224_ECDSA_PATTERN = Pattern.compile("SHA-?224(?:/|with)ECDSA");
  private static final Pattern SHA256_ECDSA_PATTERN = Pattern.compile("SHA-?256(?:/|with)ECDSA");
  private static final Pattern SHA384_ECDSA_PATTERN = Pattern.compile("SHA-?384(?:/|with)ECDSA");
  private static final Pattern SHA512_ECDSA_PATTERN = Pattern.compile("SHA-?512(?:/|with)ECDSA");
  /**
   * A bare DSA also maps to SHA1 with DSA.
   */
  private static final Pattern SHA1_DSA_PATTERN = Pattern.compile("SHA-?1?(?:/|with)DSA|DSA");

  public static final CipherSuite3 SHA1_DSA = new CipherSuite3(HashAlgorithm.SHA1, SignatureAlgorithm.DSA);
  public static final CipherSuite3 MD5_RSA = new CipherSuite3(HashAlgorithm.MD5, SignatureAlgorithm.RSA);
  public static final CipherSuite3 SHA1_RSA = new CipherSuite3(HashAlgorithm.SHA1, SignatureAlgorithm.RSA);
  public static final CipherSuite3 SHA224_RSA = new CipherSuite3(HashAlgorithm.SHA224, SignatureAlgorithm.RSA);
  public static final CipherSuite3 SHA256_RSA = new CipherSuite3(HashAlgorithm.SHA256, SignatureAlgorithm.RSA);
  public static final CipherSuite3 SHA384_RSA = new CipherSuite3(HashAlgorithm.SHA384, SignatureAlgorithm.RSA);
  public static final CipherSuite3 SHA512_RSA = new CipherSuite3(HashAlgorithm.SHA512, SignatureAlgorithm.RSA);
  public static final CipherSuite3 SHA1_ECDSA = new CipherSuite3(HashAlgorithm.SHA1, SignatureAlgorithm.ECDSA);
  public static final CipherSuite3 SHA224_ECDSA = new CipherSuite3(HashAlgorithm.SHA224, SignatureAlgorithm.ECDSA);
  public static final CipherSuite3 SHA256_ECDSA = new CipherSuite3(HashAlgorithm.SHA256, SignatureAlgorithm.ECDSA);
  public static final CipherSuite3 SHA384_ECDSA = new CipherSuite3(HashAlgorithm.SHA384, SignatureAlgorithm.ECDSA);
  public static final CipherSuite3 SHA512_ECDSA = new CipherSuite3(HashAlgorithm.SHA512, SignatureAlgorithm.ECDSA);

  public static final CipherSuite3[] SHA1_ALGORITHMS = { SHA1_ECDSA, SHA1_RSA, SHA1_DSA };

  /**
   * Ordered by hash strength from SHA-512 down to MD5. ECDSA comes ahead of RSA at each strength,
   * and DSA appears only with SHA1.
   */
  public static final CipherSuite3[] ALL_ALGORITHMS = { SHA512_ECDSA, SHA384_ECDSA, SHA256_ECDSA, SHA224_ECDSA, SHA512_RSA, SHA384_RSA, SHA256_RSA, SHA224_RSA, SHA1_ECDSA, SHA1_RSA, SHA1_DSA, MD5_RSA };

  private CipherSuite3(HashAlgorithm hashAlgorithm, SignatureAlgorithm signatureAlgorithm)
  {
    this.hashAlgorithm = hashAlgorithm;

    this.signatureAlgorithm = signatureAlgorithm;

    // Puts the hash code in the high byte and the signature code in the low byte, so codes 2 and 1
    // give 2 * 256 + 1 = 513. The bytes are signed, and forCodes uses the same arithmetic, so
    // lookups still match.
    int key = (hashAlgorithm.getCode() << 8) + signatureAlgorithm.getCode();
    BY_CODE.put(new Integer(key), this);
  }

  public byte getHashId() {
    return this.hashAlgorithm.getCode();
  }

  public SignatureAlgorithm getSignatureAlgorithm() {
    return this.signatureAlgorithm;
  }

  public byte getSignatureId() {
    return this.signatureAlgorithm.getCode();
  }

  public String getHashName() {
    return this.hashAlgorithm.getName();
  }

  public String getSignatureName() {
    return this.signatureAlgorithm.getName();
  }

  public String toString() {
    return this.hashAlgorithm.getName() + "with" + this.signatureAlgorithm.getName();
  }

  /**
   * Returns the first matching constant, or null when none matches. The SHA1 patterns are tried
   * first, and the later patterns need an explicit digit count, such as 256, so they cannot match
   * the same names.
   */
  public static CipherSuite3 forName(String name)
  {
    Matcher m = SHA1_RSA_PATTERN.matcher(name);
    if (m.matches()) {
      return SHA1_RSA;
    }

    m = SHA1_DSA_PATTERN.matcher(name);
    if (m.matches()) {
      return SHA1_DSA;
    }

    m = SHA1_ECDSA_PATTERN.matcher(name);
    if (m.matches()) {
      return SHA1_ECDSA;
    }

    m = MD5_RSA_PATTERN.matcher(name);
    if (m.matches()) {
      return MD5_RSA;
    }

    m = SHA224_RSA_PATTERN.matcher(name);
    if (m.matches())
      return SHA224_RSA;
    m = SHA256_RSA_PATTERN.matcher(name);
    if (m.matches()) {
      return SHA256_RSA;
    }
    m = SHA384_RSA_PATTERN.matcher(name);
    if (m.matches()) {
      return SHA384_RSA;
    }
    m = SHA512_RSA_PATTERN.matcher(name);
    if (m.matches()) {
      return SHA512_RSA;
    }

    m = SHA224_ECDSA_PATTERN.matcher(name);
    if (m.matches())
      return SHA224_ECDSA;
    m = SHA256_ECDSA_PATTERN.matcher(name);
    if (m.matches())
      return SHA256_ECDSA;
    m = SHA384_ECDSA_PATTERN.matcher(name);
    if (m.matches())
      return SHA384_ECDSA;
    m = SHA512_ECDSA_PATTERN.matcher(name);
    if (m.matches()) {
      return SHA512_ECDSA;
    }

    return null;
  }

  public static CipherSuite3 forCodes(byte hashId, byte signatureId)
  {
    int key = (hashId << 8) + signatureId;
    return (CipherSuite3)BY_CODE.get(new Integer(key));
  }

  public static CipherSuite3[] parse(byte[] cipherSuiteBytes) {
    if (cipherSuiteBytes == null) {
      return null;
    }
    return parseRange(cipherSuiteBytes, 0, cipherSuiteBytes.length);
  }

  public static CipherSuite3[] parseRange(byte[] cipherSuiteBytes, int offset, int length)
  {
    if (cipherSuiteBytes == null) {
      return null;
    }
    List retval = new ArrayList();
    // Reads the range as two-byte pairs, and an odd trailing byte is ignored: offset 0 with length
    // 5 reads pairs at 0 and 2 only. Unknown pairs are skipped and repeats dropped, keeping
    // first-seen order.
    for (int i = offset; i + 1 < offset + length; i += 2) {
      int b1 = cipherSuiteBytes[i];
      int b2 = cipherSuiteBytes[(i + 1)];
      CipherSuite3 suite = forCodes((byte)b1, (byte)b2);
      if ((suite != null) && (!retval.contains(suite))) {
        retval.add(suite);
      }
    }
    return (CipherSuite3[])(CipherSuite3[])retval.toArray(new CipherSuite3[0]);
  }

  public static byte[] toBytes(CipherSuite3[] suites) {
    // Writes two bytes per suite, hash code then signature code, which is the layout parseRange
    // reads.
    byte[] bytes = new byte[suites.length * 2];
    int i = 0; for (int j = 0; i < suites.length; i++) {
      bytes[(j++)] = suites[i].getHashId();
      bytes[(j++)] = suites[i].getSignatureId();
    }
    return bytes;
  }
}
