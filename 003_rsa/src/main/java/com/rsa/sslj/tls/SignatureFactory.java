/*
 * Creates JCA Signature objects from the given provider for RSA, DSA and ECDSA. When a suite is
 * passed, its toString() value becomes the algorithm name in place of the default. The PKCS11 flag
 * switches to the provider's PKCS11-named variants. Each call returns a new instance from
 * Signature.getInstance, which throws NoSuchAlgorithmException if the provider lacks that name.
 */
package com.rsa.sslj.tls;

import com.rsa.jsafe.provider.JsafeJCE;

import java.security.GeneralSecurityException;
import java.security.Signature;

public class SignatureFactory {
  static Signature createMd5Sha1RsaSignature(CipherSuite3 suite, JsafeJCE jce) throws GeneralSecurityException {
    String algorithm = "MD5andSHA1withRSA";
    if (suite != null) {
      algorithm = suite.toString();
    }

    return Signature.getInstance(algorithm, jce);
  }

  static Signature createNoneRsaSignature(JsafeJCE jce, boolean reportForPkcs11) throws GeneralSecurityException {
    if (!reportForPkcs11) {
      return Signature.getInstance("NONEwithRSA", jce);
    } else {
      return Signature.getInstance("NONEwithRSAandPKCS11", jce);
    }
  }

  static Signature createPkcs11RsaSignature(JsafeJCE jce) throws GeneralSecurityException {
    return Signature.getInstance("NONEwithRSAandPKCS11", jce);
  }

  static Signature createDsaSignature(JsafeJCE jce, boolean reportForPkcs11) throws GeneralSecurityException {
    if (!reportForPkcs11) {
      return Signature.getInstance("SHA1withDSA", jce);
    } else {
      return Signature.getInstance("SHA1withDSAandPKCS11", jce);
    }
  }

  static Signature createEcdsaSignature(CipherSuite3 suite, JsafeJCE jce) throws GeneralSecurityException {
    String algorithm = "SHA1withECDSA";
    if (suite != null) {
      algorithm = suite.toString();
    }

    return Signature.getInstance(algorithm, jce);
  }
}
