/*
 * Maps TLS signing needs to JCA Signature instances from the given JsafeJCE provider. When no
 * hash-and-signature pair was negotiated each method falls back to a fixed algorithm name;
 * otherwise the pair's toString supplies the name, and the pkcs11 flag selects the PKCS11 variants
 * of raw RSA and SHA-1 DSA.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;

import java.security.GeneralSecurityException;
import java.security.Signature;

public class SignatureFactory {

    static Signature createSignature(HashAndSignature hashAndSignature, JsafeJCE jce)
            throws GeneralSecurityException {
        // MD5andSHA1withRSA is the combined hash used when no pair is given; a non-null pair's
        // text must be a name the provider recognizes, or getInstance throws.
        String algorithm = "MD5andSHA1withRSA";
        if (hashAndSignature != null) {
            algorithm = hashAndSignature.toString();
        }
        return Signature.getInstance(algorithm, jce);
    }

    static Signature createRsaSignature(JsafeJCE jce, boolean pkcs11)
            throws GeneralSecurityException {
        Signature result;
        // NONEwithRSA performs no hashing itself, so the caller supplies data that is already
        // hashed.
        if (!pkcs11)
            result = Signature.getInstance("NONEwithRSA", jce);
        else
            result = Signature.getInstance("NONEwithRSAandPKCS11", jce);

        return result;
    }

    static Signature createPkcs11RsaSignature(JsafeJCE jce) throws GeneralSecurityException {
        return Signature.getInstance("NONEwithRSAandPKCS11", jce);
    }

    static Signature createDsaSignature(JsafeJCE jce, boolean pkcs11)
            throws GeneralSecurityException {
        Signature result;
        if (!pkcs11)
            result = Signature.getInstance("SHA1withDSA", jce);

        else
            result = Signature.getInstance("SHA1withDSAandPKCS11", jce);

        return result;
    }

    /** From TLS 1.2 on the DSS signature uses the negotiated hash; without one it is SHA-1. */
    static Signature createDsaSignature(HashAndSignature hashAndSignature, JsafeJCE jce, boolean pkcs11)
            throws GeneralSecurityException {
        // With PKCS11 the negotiated hash is ignored and SHA1withDSAandPKCS11 is used.
        if (hashAndSignature == null || pkcs11) {
            return createDsaSignature(jce, pkcs11);
        }
        return Signature.getInstance(hashAndSignature.toString(), jce);
    }

    static Signature createEcdsaSignature(HashAndSignature hashAndSignature, JsafeJCE jce)
            throws GeneralSecurityException {
        String algorithm = "SHA1withECDSA";
        if (hashAndSignature != null) {
            algorithm = hashAndSignature.toString();
        }
        return Signature.getInstance(algorithm, jce);
    }
}
