/*
 * Immutable parameter sets for record ciphers, exposed as shared constants: a JCE transformation
 * string, key length, IV length and effective key strength.
 */
package com.rsa.sslj.asn1;

public final class CipherSpec {
   private String algorithm;
   /**
    * Key length is in bytes, and effectiveKeyBits can be lower than keyLength * 8. For example,
    * tripleDes has 24 bytes but 112 bits, desCbc 8 bytes but 56, and rc2Cbc 16 bytes but 40.
    */
   private int keyLength;
   private int ivLength;
   private int effectiveKeyBits;
   /**
    * The GCM entries carry an IV length of 4, while the AES CBC entries carry 16.
    */
   public static final CipherSpec aesGcm128 = new CipherSpec("AES/GCM/NoPadding", 16, 4, 128);
   public static final CipherSpec aesGcm256 = new CipherSpec("AES/GCM/NoPadding", 32, 4, 256);
   public static final CipherSpec rc4128;
   public static final CipherSpec nullCipher;
   public static final CipherSpec tripleDes;
   public static final CipherSpec aesCbc128;
   public static final CipherSpec aesCbc256;
   public static final CipherSpec desCbc;
   public static final CipherSpec rc2Cbc;

   private CipherSpec(String algorithm, int keyLength, int ivLength, int effectiveKeyBits) {
      this.algorithm = algorithm;
      this.keyLength = keyLength;
      this.ivLength = ivLength;
      this.effectiveKeyBits = effectiveKeyBits;
   }

   public String getAlgorithm() {
      return this.algorithm;
   }

   public int getKeyLength() {
      return this.keyLength;
   }

   public int getIvLength() {
      return this.ivLength;
   }

   public int getEffectiveKeyBits() {
      return this.effectiveKeyBits;
   }

   static {
      rc4128 = new CipherSpec("RC4", 16, 0, 128);
      // Its algorithm is null, so getAlgorithm returns null for this constant.
      nullCipher = new CipherSpec((String)null, 0, 0, 0);
      tripleDes = new CipherSpec("DESede/CBC/NoPadding", 24, 8, 112);
      aesCbc128 = new CipherSpec("AES/CBC/NoPadding", 16, 16, 128);
      aesCbc256 = new CipherSpec("AES/CBC/NoPadding", 32, 16, 256);
      desCbc = new CipherSpec("DES/CBC/NoPadding", 8, 8, 56);
      rc2Cbc = new CipherSpec("RC2/CBC/NoPadding", 16, 8, 40);
   }
}
