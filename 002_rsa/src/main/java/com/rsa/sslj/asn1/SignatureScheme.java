/*
 * Pairs a hash algorithm with a signature key type, and converts those pairs to and from names,
 * two-byte wire codes and byte lists. Every constant registers itself in schemeCache when
 * constructed, which is how fromCode and the byte-array methods find it. fromName instead matches
 * a string against fixed regular expressions. getSupportedSchemes picks one of two preference
 * lists, depending on whether FeatureFlags allows MD5.
 */
package com.rsa.sslj.asn1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class SignatureScheme {
   private HashAlgorithm hashAlgorithm;
   private SignatureKeyType sigAlgorithm;
   /**
    * Keyed by (hash code << 8) + signature code and filled only by the constructor. It is declared
    * before the static block that creates the constants, so it exists when they register.
    */
   private static final Map schemeCache = new HashMap(32, 1.0F);
   /**
    * Each pattern must match the whole name and is case-sensitive. "/" or "with" may join the
    * parts, the dash is optional, and so is the 1 in the SHA-1 patterns; "SHA-1/RSA" and
    * "SHAwithRSA" both match sha1RsaPattern.
    */
   private static final Pattern md5RsaPattern = Pattern.compile("MD5(?:/|with)RSA");
   private static final Pattern sha1RsaPattern = Pattern.compile("SHA-?1?(?:/|with)RSA");
   private static final Pattern sha224RsaPattern = Pattern.compile("SHA-?224(?:/|with)RSA");
   private static final Pattern sha256RsaPattern = Pattern.compile("SHA-?256(?:/|with)RSA");
   private static final Pattern sha384RsaPattern = Pattern.compile("SHA-?384(?:/|with)RSA");
   private static final Pattern sha512RsaPattern = Pattern.compile("SHA-?512(?:/|with)RSA");
   /**
    * Besides the joined forms, this also matches bare "ECDSA" and "ecdsa-with-SHA1", just as
    * sha1DsaPattern matches bare "DSA".
    */
   private static final Pattern sha1EcdsaPattern = Pattern.compile("SHA-?1?(?:/|with)ECDSA|ECDSA|ecdsa-with-SHA1");
   private static final Pattern sha224EcdsaPattern = Pattern.compile("SHA-?224(?:/|with)ECDSA");
   private static final Pattern sha256EcdsaPattern = Pattern.compile("SHA-?256(?:/|with)ECDSA");
   private static final Pattern sha384EcdsaPattern = Pattern.compile("SHA-?384(?:/|with)ECDSA");
   private static final Pattern sha512EcdsaPattern = Pattern.compile("SHA-?512(?:/|with)ECDSA");
   private static final Pattern sha1DsaPattern = Pattern.compile("SHA-?1?(?:/|with)DSA|DSA");
   private static final Pattern sha256DsaPattern = Pattern.compile("SHA-?256(?:/|with)DSA|2.16.840.1.101.3.4.3.2");
   public static final SignatureScheme sha1Dsa;
   public static final SignatureScheme sha256Dsa;
   public static final SignatureScheme md5Rsa;
   public static final SignatureScheme sha1Rsa;
   public static final SignatureScheme sha224Rsa;
   public static final SignatureScheme sha256Rsa;
   public static final SignatureScheme sha384Rsa;
   public static final SignatureScheme sha512Rsa;
   public static final SignatureScheme sha1Ecdsa;
   public static final SignatureScheme sha224Ecdsa;
   public static final SignatureScheme sha256Ecdsa;
   public static final SignatureScheme sha384Ecdsa;
   public static final SignatureScheme sha512Ecdsa;
   public static final SignatureScheme[] defaultSchemes;
   private static final SignatureScheme[] allSchemes;
   private static final SignatureScheme[] schemesWithoutMd5;

   /**
    * Registers this instance under its combined code; a second scheme with the same code would
    * replace the first in the cache.
    */
   private SignatureScheme(HashAlgorithm hashAlgorithm, SignatureKeyType sigAlgorithm) {
      this.hashAlgorithm = hashAlgorithm;
      this.sigAlgorithm = sigAlgorithm;
      // For example, a hash code of 4 and a signature code of 1 give 4 * 256 + 1 = 1025. fromCode
      // must compute the key the same way.
      int code = (hashAlgorithm.getCode() << 8) + sigAlgorithm.getCode();
      schemeCache.put(new Integer(code), this);
   }

   /**
    * Returns the shared static array itself, in preference order. md5Rsa is last in allSchemes and
    * absent from the other list.
    */
   public static SignatureScheme[] getSupportedSchemes() {
      return FeatureFlags.allowMd5() ? allSchemes : schemesWithoutMd5;
   }

   public byte getHashId() {
      return this.hashAlgorithm.getCode();
   }

   public SignatureKeyType getSigAlgorithm() {
      return this.sigAlgorithm;
   }

   public byte getSigId() {
      return this.sigAlgorithm.getCode();
   }

   public String getHashName() {
      return this.hashAlgorithm.getName();
   }

   public String getSigName() {
      return this.sigAlgorithm.getName();
   }

   /**
    * RSA and DSA schemes accept only a key type equal to their signature name. ECDSA accepts only
    * "EC", and any other signature type accepts nothing.
    */
   public boolean supportsKeyType(String keyType) {
      if (!this.sigAlgorithm.getName().equals("RSA") && !this.sigAlgorithm.getName().equals("DSA")) {
         return this.sigAlgorithm.getName().equals("ECDSA") ? keyType.equals("EC") : false;
      } else {
         return keyType.equals(this.sigAlgorithm.getName());
      }
   }

   public String toString() {
      return this.hashAlgorithm.getName() + "with" + this.sigAlgorithm.getName();
   }

   /**
    * Equality and hashCode both go through toString, so two schemes are equal exactly when their
    * hash and signature names match.
    */
   public boolean equals(Object other) {
      return !(other instanceof SignatureScheme) ? false : this.toString().equals(other.toString());
   }

   public int hashCode() {
      return this.toString().hashCode();
   }

   /**
    * Tries the patterns in a fixed order and returns the first match's constant, or null. For
    * example, "SHAwithECDSA" fails the RSA and DSA patterns and yields sha1Ecdsa.
    */
   public static SignatureScheme fromName(String name) {
      if (sha1RsaPattern.matcher(name).matches()) {
         return sha1Rsa;
      } else if (sha256DsaPattern.matcher(name).matches()) {
         return sha256Dsa;
      } else if (sha1DsaPattern.matcher(name).matches()) {
         return sha1Dsa;
      } else if (sha1EcdsaPattern.matcher(name).matches()) {
         return sha1Ecdsa;
      } else if (md5RsaPattern.matcher(name).matches()) {
         return md5Rsa;
      } else if (sha224RsaPattern.matcher(name).matches()) {
         return sha224Rsa;
      } else if (sha256RsaPattern.matcher(name).matches()) {
         return sha256Rsa;
      } else if (sha384RsaPattern.matcher(name).matches()) {
         return sha384Rsa;
      } else if (sha512RsaPattern.matcher(name).matches()) {
         return sha512Rsa;
      } else if (sha224EcdsaPattern.matcher(name).matches()) {
         return sha224Ecdsa;
      } else if (sha256EcdsaPattern.matcher(name).matches()) {
         return sha256Ecdsa;
      } else if (sha384EcdsaPattern.matcher(name).matches()) {
         return sha384Ecdsa;
      } else if (sha512EcdsaPattern.matcher(name).matches()) {
         return sha512Ecdsa;
      } else {
         return null;
      }
   }

   /**
    * Returns null for a pair that no constant registered.
    */
   public static SignatureScheme fromCode(byte hashId, byte sigId) {
      return (SignatureScheme)schemeCache.get(new Integer((hashId << 8) + sigId));
   }

   public static SignatureScheme[] fromBytes(byte[] bytes) {
      if (bytes == null) {
         return null;
      } else {
         return fromBytesRange(bytes, 0, bytes.length);
      }
   }

   /**
    * Reads length bytes from offset as hash/signature pairs, dropping unknown pairs and repeats
    * and keeping first-seen order. With offset 0 and length 5, the pairs at 0-1 and 2-3 are read
    * and the odd fifth byte is ignored.
    */
   public static SignatureScheme[] fromBytesRange(byte[] bytes, int offset, int length) {
      if (bytes == null) {
         return null;
      } else {
         List list = new ArrayList();
         int i = offset;
         int j = offset;

         while(j + 1 < length + offset) {
            SignatureScheme scheme = fromCode(bytes[i++], bytes[i++]);
            if (scheme != null && !list.contains(scheme)) {
               list.add(scheme);
            }

            j += 2;
         }

         return (SignatureScheme[])((SignatureScheme[])list.toArray(new SignatureScheme[0]));
      }
   }

   /**
    * Inverse of fromBytesRange: two bytes per scheme, hash code first, then signature code, with
    * duplicates kept.
    */
   public static byte[] toBytes(SignatureScheme[] schemes) {
      byte[] bytes = new byte[schemes.length * 2];
      int i = 0;

      for(int j = 0; j < schemes.length; ++j) {
         bytes[i++] = schemes[j].getHashId();
         bytes[i++] = schemes[j].getSigId();
      }

      return bytes;
   }

   static {
      sha1Dsa = new SignatureScheme(HashAlgorithm.SHA1, SignatureKeyType.DSA);
      sha256Dsa = new SignatureScheme(HashAlgorithm.SHA256, SignatureKeyType.DSA);
      md5Rsa = new SignatureScheme(HashAlgorithm.MD5, SignatureKeyType.RSA);
      sha1Rsa = new SignatureScheme(HashAlgorithm.SHA1, SignatureKeyType.RSA);
      sha224Rsa = new SignatureScheme(HashAlgorithm.SHA224, SignatureKeyType.RSA);
      sha256Rsa = new SignatureScheme(HashAlgorithm.SHA256, SignatureKeyType.RSA);
      sha384Rsa = new SignatureScheme(HashAlgorithm.SHA384, SignatureKeyType.RSA);
      sha512Rsa = new SignatureScheme(HashAlgorithm.SHA512, SignatureKeyType.RSA);
      sha1Ecdsa = new SignatureScheme(HashAlgorithm.SHA1, SignatureKeyType.ECDSA);
      sha224Ecdsa = new SignatureScheme(HashAlgorithm.SHA224, SignatureKeyType.ECDSA);
      sha256Ecdsa = new SignatureScheme(HashAlgorithm.SHA256, SignatureKeyType.ECDSA);
      sha384Ecdsa = new SignatureScheme(HashAlgorithm.SHA384, SignatureKeyType.ECDSA);
      sha512Ecdsa = new SignatureScheme(HashAlgorithm.SHA512, SignatureKeyType.ECDSA);
      // defaultSchemes holds only the three SHA-1 schemes.
      defaultSchemes = new SignatureScheme[]{sha1Ecdsa, sha1Rsa, sha1Dsa};
      // ECDSA and then RSA run from SHA-512 down to SHA-224, followed by the SHA-1 and DSA
      // entries, with md5Rsa last. schemesWithoutMd5 is the same list without it.
      allSchemes = new SignatureScheme[]{sha512Ecdsa, sha384Ecdsa, sha256Ecdsa, sha224Ecdsa, sha512Rsa, sha384Rsa, sha256Rsa, sha224Rsa, sha1Ecdsa, sha1Rsa, sha256Dsa, sha1Dsa, md5Rsa};
      schemesWithoutMd5 = new SignatureScheme[]{sha512Ecdsa, sha384Ecdsa, sha256Ecdsa, sha224Ecdsa, sha512Rsa, sha384Rsa, sha256Rsa, sha224Rsa, sha1Ecdsa, sha1Rsa, sha256Dsa, sha1Dsa};
   }
}
