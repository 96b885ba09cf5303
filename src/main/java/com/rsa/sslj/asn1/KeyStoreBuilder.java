/*
 * Builds an in-memory key store from certificate chains and private keys, turning each key into a
 * provider PrivateKey before storing it. Keys arrive as JSAFE keys, PKCS #11 device keys, or PKCS
 * #8 bytes that may be password-encrypted. Every path parses the DER chain with the X.509 factory,
 * picks a KeyFactory from the first certificate's public key algorithm, hands the key to the
 * importer, then stores it under an alias derived from the first certificate and resets the owning
 * configuration's context. The constructor creates both the store and the certificate factory, so
 * any install method may be called right after construction.
 */
package com.rsa.sslj.asn1;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.FIPS140Context;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.jsafe.JSAFE_UnimplementedException;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11KeySpec;
import com.rsa.jsse.engine.util.DebugTrace;
import com.rsa.ssl.SSLException;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public final class KeyStoreBuilder {
    /**
     * Every entry is stored under this one fixed password, so anyone reading keys back from
     * keyStore must use it.
     */
    public static final char[] DEFAULT_PASSWORD = new char[]{'A', 'L', 'L'};
    public KeyStore keyStore;
    private KeyStoreImporter keyStoreImporter;
    private SSLConfiguration context;
    private JsafeJCE provider;
    private CertificateFactory certificateFactory;
    private FIPS140Context fipsContext;

    KeyStoreBuilder(SSLConfiguration configuration, JsafeJCE provider, FIPS140Context fipsContext, ProtocolSettings settings) {
        this.context = configuration;
        this.keyStoreImporter = new KeyStoreImporter(provider, settings, configuration.environment);
        this.provider = provider;
        this.fipsContext = fipsContext;
        // The store is created before the certificate factory; a failure in either aborts
        // construction with an unchecked error.
        this.keyStore = this.createKeyStore();

        try {
            // CertificateException is wrapped in RuntimeException because the constructor declares
            // no checked exceptions.
            this.certificateFactory = CertificateFactory.getInstance("X.509", provider);
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any failure, including an unavailable store type, is turned into an AssertionError rather
     * than a checked exception.
     */
    KeyStore createKeyStore() {
        try {
            double minVersion = 4.01;
            KeyStore store;
            // Older providers cannot supply a PKCS12 keystore.
            if (this.provider.getVersion() >= minVersion) {
                store = KeyStore.getInstance("PKCS12", this.provider);
            } else {
                store = KeyStore.getInstance("JKS");
            }

            // Loading with a null stream initialises an empty store, which KeyStore requires
            // before entries can be set.
            store.load(null, null);
            return store;
        } catch (Exception e) {
            throw new AssertionError("Failure to create in-memory keystore");
        }
    }

    /**
     * Keys on a PKCS #11 device go through the device-key path with no password; other keys are
     * exported in their BER private-key format and installed as PKCS #8 bytes.
     */
    public void installJsafeKey(X509Certificate[] certificates, JSAFE_PrivateKey key) throws SSLException {
        byte[][] encodedCertificates = CertificateUtil.toDerArray(certificates);
        byte[][] keyData;
        if (key.getDevice().equals("PKCS11")) {
            this.installJsafeKeyWithPassword(encodedCertificates, key, null);
        } else {
            try {
                // For example an RSA key is requested as "RSAPrivateKeyBER" and a DSA key as
                // "DSAPrivateKeyX957BER"; only the first element of the returned data is used.
                keyData = key.getKeyData(this.getKeyFormatName(key.getAlgorithm()));
            } catch (JSAFE_UnimplementedException e) {
                throw new SSLException(e);
            }

            this.installPkcs8CertChain(encodedCertificates, keyData[0], null);
        }

    }

    public void installJsafeKeyWithPassword(byte[][] encodedCertificates, JSAFE_PrivateKey key, char[] password) throws SSLException {
        try {
            java.security.cert.X509Certificate[] certificates = CertificateUtil.parseCertificates(encodedCertificates, this.certificateFactory);
            String algorithm = certificates[0].getPublicKey().getAlgorithm();
            DebugTrace.trace(algorithm);
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm, this.provider);
            // The key data in its first supported output format must have at least two parts,
            // which become the two arguments of PKCS11KeySpec; otherwise the index error ends up
            // wrapped in SSLException.
            String format = key.getSupportedGetFormats()[0];
            byte[] firstPart = key.getKeyData(format)[0];
            byte[] secondPart = key.getKeyData(format)[1];
            DebugTrace.trace(new String(firstPart));
            DebugTrace.trace(secondPart);
            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS11KeySpec(firstPart, secondPart));
            // Passes true here and false on the PKCS #8 path; what the flag changes is decided by
            // KeyStoreImporter.
            this.keyStoreImporter.importKey(certificates, privateKey, true);
            this.storeKeyEntry(privateKey, certificates);
        } catch (Exception e) {
            throw new SSLException(e);
        }
    }

    public void installPkcs8Key(X509Certificate[] certificates, byte[] keyData, char[] password) throws SSLException {
        this.installPkcs8CertChain(CertificateUtil.toDerArray(certificates), keyData, password);
    }

    /**
     * Tries the bytes as an unencrypted PKCS #8 key first; only when the provider rejects that
     * spec and a password was given are they decrypted as an encrypted PKCS #8 structure and
     * retried with the decrypted key's BER encoding.
     */
    public void installPkcs8CertChain(byte[][] encodedCertificates, byte[] keyData, char[] password) throws SSLException {
        try {
            java.security.cert.X509Certificate[] certificates = CertificateUtil.parseCertificates(encodedCertificates, this.certificateFactory);
            KeyFactory keyFactory = KeyFactory.getInstance(certificates[0].getPublicKey().getAlgorithm(), this.provider);

            PrivateKey privateKey;
            try {
                privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyData));
            } catch (InvalidKeySpecException e) {
                // Not a plain PKCS #8 key; try it as an encrypted one.
                if (password == null) {
                    throw new SSLException("Could not read private key.");
                }

                try {
                    JSAFE_PrivateKey decryptedKey = this.decryptPrivateKey(keyData, password);
                    byte[][] decryptedData = decryptedKey.getKeyData(this.getKeyFormatName(decryptedKey.getAlgorithm()));
                    privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(decryptedData[0]));
                } catch (JSAFE_Exception e1) {
                    throw new SSLException("Could not read private key.", e1);
                } catch (InvalidKeySpecException e1) {
                    throw new SSLException("Could not read private key.");
                }
            }

            this.keyStoreImporter.importKey(certificates, privateKey, false);
            this.storeKeyEntry(privateKey, certificates);
        } catch (Exception e) {
            // Every exception from the steps above, SSLException included, is wrapped in a new
            // SSLException.
            throw new SSLException(e);
        }
    }

    /**
     * JSAFE builds the cipher from the algorithm identifier at the start of the encrypted
     * structure, using the FIPS context when one is set; the cipher's blank key is then filled
     * from the password and the decrypted bytes are parsed as a JSAFE private key.
     */
    private JSAFE_PrivateKey decryptPrivateKey(byte[] encryptedKey, char[] password) throws JSAFE_Exception {
        JSAFE_SymmetricCipher cipher = null;

        JSAFE_PrivateKey result;
        try {
            if (this.fipsContext != null) {
                cipher = JSAFE_SymmetricCipher.getInstance(encryptedKey, 0, "Java", this.fipsContext);
            } else {
                cipher = JSAFE_SymmetricCipher.getInstance(encryptedKey, 0, "Java");
            }

            JSAFE_SecretKey secretKey = cipher.getBlankKey();
            secretKey.setPassword(password, 0, password.length);
            result = JSAFE_PrivateKey.getInstance(this.decryptPkcs8Data(encryptedKey, 0, cipher, secretKey), 0, "Java");
        } finally {
            if (cipher != null) {
                cipher.clearSensitiveData();
            }

        }

        return result;
    }

    /**
     * Decrypts only the octet-string contents; update and final output are concatenated because a
     * block cipher can hold back its last block until final.
     */
    private byte[] decryptPkcs8Data(byte[] encryptedKey, int offset, JSAFE_SymmetricCipher cipher, JSAFE_SecretKey key) throws JSAFE_Exception {
        int[] range = this.findEncryptedDataRange(encryptedKey, offset);
        int dataOffset = range[0];
        int dataLength = range[1];
        cipher.decryptInit(key);
        byte[] updatePart = cipher.decryptUpdate(encryptedKey, dataOffset, dataLength);
        byte[] finalPart = cipher.decryptFinal();
        byte[] result = new byte[updatePart.length + finalPart.length];
        System.arraycopy(updatePart, 0, result, 0, updatePart.length);
        System.arraycopy(finalPart, 0, result, updatePart.length, finalPart.length);
        return result;
    }

    // Returns the offset and length of the encrypted octet string inside the PKCS #8 structure.
    private int[] findEncryptedDataRange(byte[] encryptedKey, int offset) throws JSAFE_Exception {
        // Decodes SEQUENCE { algorithm identifier, OCTET STRING } with a BER template; the
        // algorithm identifier is matched by an EncodedContainer and not inspected here.
        SequenceContainer sequence = new SequenceContainer(0);
        EndContainer end = new EndContainer();
        EncodedContainer algorithmId = new EncodedContainer(12288);
        OctetStringContainer encryptedData = new OctetStringContainer(0);
        ASN1Container[] containers = new ASN1Container[]{sequence, algorithmId, encryptedData, end};

        try {
            ASN1.berDecode(encryptedKey, offset, containers);
        } catch (ASN_Exception e) {
            throw new JSAFE_InvalidKeyException("Cannot build the PKCS #8 encrypted key. (" + e.getMessage() + ")");
        }

        // The offset refers to the original array, so the caller decrypts straight out of it.
        return new int[]{encryptedData.dataOffset, encryptedData.dataLen};
    }

    private void storeKeyEntry(PrivateKey key, java.security.cert.X509Certificate[] certificates) throws KeyStoreException {
        // A chain whose first certificate maps to an alias already present replaces that entry, as
        // setKeyEntry overwrites.
        String alias = InMemoryTrustStore.aliasOf(certificates[0]);
        this.keyStore.setKeyEntry(alias, key, DEFAULT_PASSWORD, certificates);
        // The configuration context is reset after every stored entry, so each successful install
        // triggers one reset.
        this.context.resetContext();
    }

    KeyStore getKeyStore() {
        return this.keyStore;
    }

    /**
     * Maps a JSAFE algorithm name to its BER private-key format name; DSA uses an X9.57 name
     * instead of the algorithm-prefixed pattern.
     */
    private String getKeyFormatName(String algorithm) {
        return algorithm.equals("DSA") ? "DSAPrivateKeyX957BER" : algorithm + "PrivateKeyBER";
    }
}
