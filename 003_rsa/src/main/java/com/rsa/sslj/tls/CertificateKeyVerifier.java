/*
 * Proves that a private key belongs to the public key of the first certificate in a chain by
 * making the two keys work together. For EC, RSA and DSA it signs one byte with the private key
 * and verifies the signature with the public key. For Diffie-Hellman it runs two key agreements
 * against a freshly generated pair and compares the secrets. Every mismatch ends in an exception.
 * Randomness comes from the RandomSourceHolder, and every algorithm comes from the given JsafeJCE
 * provider.
 */
package com.rsa.sslj.tls;

import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;
import com.rsa.ssl.SSLException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

// checks that a private key matches the public key of a certificate
final class CertificateKeyVerifier {
    private JsafeJCE provider;
    private RandomSourceHolder context;

    /**
     * Read only to fetch PKCS #11 sessions when a signature check goes through the PKCS #11
     * variant.
     */
    SessionConfig config;

    CertificateKeyVerifier(JsafeJCE provider, RandomSourceHolder context,
        SessionConfig config) {
        this.provider = provider;
        this.context = context;
        this.config = config;
    }

    /**
     * chain[0] is the certificate checked. The data flag selects the PKCS #11 signature variant
     * for RSA and DSA keys only, since EC always passes false.
     */
    void verifyKeyPair(X509Certificate[] chain, PrivateKey localPrivateKey,
        boolean data) throws Exception {
        String privAlgorithm = localPrivateKey.getAlgorithm();
        PublicKey pubKey = chain[0].getPublicKey();
        String pubAlgorithm = pubKey.getAlgorithm();
        // Comparing algorithm names first rejects pairs such as an RSA private key with an EC
        // certificate before any cryptographic work.
        if (!privAlgorithm.equals(pubAlgorithm)) {
            throw new SSLException("Private key and public key algortihms do not match");
        }

        if (pubAlgorithm.equals("EC")) {
            verifySignature(localPrivateKey, pubKey, false, "SHA1/ECDSA");
        } else if (pubAlgorithm.equals("RSA") || pubAlgorithm.equals("DSA")) {
            // For example, an RSA key gives "SHA1withRSA", which becomes "SHA1withRSAandPKCS11"
            // when data is true.
            verifySignature(localPrivateKey, pubKey, data, ("SHA1with" + pubAlgorithm));
        } else if (pubAlgorithm.equals("DiffieHellman")) {
            verifyKeyAgreement(localPrivateKey, pubKey, pubAlgorithm);
        } else {
            throw new Exception(("Unknown key format: " + pubAlgorithm));
        }
    } // verifyKeyPair(X509Certificate[], PrivateKey, boolean)

    private void verifySignature(PrivateKey privateKey, PublicKey publicKey, boolean pkcs11,
        String algorithm) throws Exception {
        // The content signed does not matter; a single zero byte is enough because only whether
        // the signature verifies is tested.
        final byte[] tbv = { 0 };

        Signature sign;
        if (pkcs11) {
            // The PKCS #11 variant needs a session as its parameter, and only the first configured
            // session is used.
            sign = Signature.getInstance((algorithm + "andPKCS11"), provider);
            final PKCS11SessionParameterSpec[] sessions = config.getPkcs11Sessions();
            if (sessions == null) {
                throw new SSLException(
                    "No PKCS #11 sessions configured whilst using a PKCS #11 private key");
            }
            sign.setParameter((AlgorithmParameterSpec) sessions[0]);
        } else {
            sign = Signature.getInstance(algorithm, provider);
        }

        sign.initSign(privateKey, context.getRandom());
        sign.update(tbv);
        byte[] signature = sign.sign();

        // initVerify resets the same Signature object, so the byte must be fed again before
        // verify.
        sign.initVerify(publicKey);
        sign.update(tbv);

        if (!sign.verify(signature)) {
            throw new SSLException("Private key and public key does not match");
        }
    } // verifySignature(PrivateKey, PublicKey, boolean, String)

    private void verifyKeyAgreement(PrivateKey privateKey, PublicKey publicKey,
        String algorithm) throws Exception {
        final JSAFE_SecureRandom random = context.getRandom();
        // This cast holds because verifyKeyPair only routes "DiffieHellman" keys here. The fresh
        // pair uses the same group parameters, so both exchanges take place in one group.
        final DHParameterSpec params = ((DHPrivateKey)privateKey).getParams();

        // Generate a new DH pair to use for verifying the DH private key
        KeyPairGenerator localKpGen = KeyPairGenerator.getInstance(algorithm, provider);
        localKpGen.initialize(params, random);
        KeyPair localKp = localKpGen.generateKeyPair();

        PublicKey localPublicKey = localKp.getPublic();
        PrivateKey localPrivateKey = localKp.getPrivate();

        KeyAgreement agreement;
        // Do a DH exchange with the given private key and the public key of the local pair
        agreement = KeyAgreement.getInstance(algorithm, provider);
        // z1 combines the given private key with the fresh public key, and z2 combines the fresh
        // private key with the certificate's public key. By Diffie-Hellman's symmetry the two
        // secrets agree when the certificate's public value belongs to the given private key.
        agreement.init(privateKey, random);
        agreement.doPhase(localPublicKey, true);
        final byte[] z1 = agreement.generateSecret();

        // Do a DH exchange with the certificate's public key and the private key of the local pair
        agreement.init(localPrivateKey, random);
        agreement.doPhase(publicKey, true);
        final byte[] z2 = agreement.generateSecret();

        // Match the two to see if they have the same keys
        if (!BytesUtil.areEqual(z1, z2)) {
            throw new SSLException("Private key and public key does not match");
        }
    } // verifyKeyAgreement(PrivateKey, PublicKey, String)
} // class CertificateKeyVerifier
