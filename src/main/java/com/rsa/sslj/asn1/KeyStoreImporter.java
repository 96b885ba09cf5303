package com.rsa.sslj.asn1;

import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;
import com.rsa.ssl.SSLException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Instances of this class are used to confirm that a private key and
 * a certificate chain are at least self-consistent.  Consistency is
 * established by checking that the algorithm of the key matches that
 * of the leaf certificate, and that the private key corresponds with
 * the public key in the leaf certificate.
 * 
 */
final class KeyStoreImporter
{
    private JsafeJCE provider;
    private ProtocolSettings randomSource;
    PKCS11SessionCache sessions;
    
    KeyStoreImporter(JsafeJCE provider, ProtocolSettings randomSource, PKCS11SessionCache sessions)
    {
        this.provider = provider;
        this.randomSource = randomSource;
        this.sessions = sessions;
    }

    void importKey(X509Certificate[] certChain, PrivateKey privKey, boolean pkcs11)
        throws Exception
    {
        String keyAlg = privKey.getAlgorithm();
        PublicKey pubKey = certChain[0].getPublicKey();
        String pubKeyAlg = pubKey.getAlgorithm();
        if (!keyAlg.equals(pubKeyAlg)) {
            throw new SSLException("Private key and public key algorithms do not match");
        }

        if (pubKeyAlg.equals("EC")) {
            verifyBySigning(privKey, pubKey, false, "SHA1/ECDSA");
        } else if (pubKeyAlg.equals("RSA") || pubKeyAlg.equals("DSA")) {
            verifyBySigning(privKey, pubKey, pkcs11, "SHA1with" + pubKeyAlg);
        } else if (pubKeyAlg.equals("DiffieHellman")) {
            verifyByKeyAgreement(privKey, pubKey, pubKeyAlg);
        } else {
            throw new Exception("Unknown key format: " + pubKeyAlg);
        }
    }
    
    private void verifyBySigning(PrivateKey privKey, PublicKey pubKey, boolean pkcs11, String algorithm)
        throws Exception
    {
        byte[] toSign = { 0 };
        Signature signature;
        if (pkcs11) {
            signature = Signature.getInstance(algorithm + "andPKCS11", provider);
            PKCS11SessionParameterSpec[] specs = sessions.getParameters();
            if (specs == null) {
                throw new SSLException("No PKCS #11 sessions configured whilst using a PKCS #11 private key");
            }
            signature.setParameter(specs[0]);
        } else {
            signature = Signature.getInstance(algorithm, provider);
        }
        JSAFE_SecureRandom random = randomSource.getSecureRandom();
        signature.initSign(privKey, random);
        signature.update(toSign);
        byte[] signed = signature.sign();
        Signature verifier = Signature.getInstance(algorithm, provider);
        verifier.initVerify(pubKey);
        verifier.update(toSign);
        if (!verifier.verify(signed)) {
            throw new SSLException("Private key and public key does not match");    
        }
    }

    private void verifyByKeyAgreement(PrivateKey privKey, PublicKey pubKey, String algorithm)
        throws Exception
    {
        JSAFE_SecureRandom random = randomSource.getSecureRandom();
        
        // Generate a key pair of the same algorithm and params as the private key.
        DHPrivateKey dhPrivKey = (DHPrivateKey)privKey;
        DHParameterSpec params = dhPrivKey.getParams();
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm, provider);
        keyPairGenerator.initialize(params, random);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        PublicKey tmpDhPub = keyPair.getPublic();
        PrivateKey tmpDhPriv = keyPair.getPrivate();

        // Generate a secret from the working set of parameters
        KeyAgreement privateAgreement = KeyAgreement.getInstance(algorithm, provider);
        privateAgreement.init(privKey, random);
        privateAgreement.doPhase(tmpDhPub, true);
        byte[] privateVerifier = privateAgreement.generateSecret();

        // Generate a second secret from the temporary private key and the
        // certificate's public key.
        privateAgreement.init(tmpDhPriv, random);
        privateAgreement.doPhase(pubKey, true);

        if (!MessageDigest.isEqual(privateVerifier, privateAgreement.generateSecret())) {
            throw new SSLException("Private key and public key does not match");    
        }
    }
}
