package com.rsa.sslj.handshake;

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
import com.rsa.jsse.engine.util.Checks;
import com.rsa.ssl.SSLException;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * This class provides the code needed to load keys into a keystore.
 *
 */
public final class KeyStoreLoader {
  /** Password for all keys ("ALL") */
  public static final char[] defaultPassword = { 'A', 'L', 'L' };

  public KeyStore keyStore;
  private JsafeJCE provider;
  private CertificateFactory certFactory;
  private KeyMatchVerifier verifier;
  private SslSocketConfig context;
  private FIPS140Context fipsContext;  
  
  KeyStoreLoader (SslSocketConfig context, JsafeJCE provider, FIPS140Context fipsContext, SecureRandomSource randomSource) {
    this.context = context;
    verifier = new KeyMatchVerifier (provider, randomSource, context.pathOptions);
    this.provider = provider;
    this.fipsContext = fipsContext;  
    keyStore = createKeyStore();

    try {
      certFactory = 
          CertificateFactory.getInstance ("X.509", this.provider);
    } 
    catch (CertificateException e) {
      throw new RuntimeException (e);
    }
  }

  KeyStore createKeyStore () {
    try {
      KeyStore ks;
      // Provider releases at 4.01 or later supply their own PKCS12 keystore. Older ones fall back
      // to the platform's default JKS implementation.
      if (provider.getVersion() >= 4.01) {
        ks = KeyStore.getInstance("PKCS12", provider);
      } else {
        ks = KeyStore.getInstance("JKS");
      }
      // Loading with a null stream initialises an empty in-memory keystore. Without this,
      // setKeyEntry throws KeyStoreException.
      ks.load(null, null);
      return (ks);
    } catch (Exception e) {
      // should never happen ...
      throw new AssertionError ("Failure to create in-memory keystore");
    }
  }

  /**
   * Installs a key that is already in memory.
   *
   * @param certs an array of X509Certificate instances, one per entry
   *  in the key's certificate chain, with the first being that of the
   *  end entity certificate.
   * @param key the private part of the key pair
   * @throws SSLException on any exception thrown by the underlying toolkit.
   */
  public void installKey (X509Certificate[] certs,
    JSAFE_PrivateKey key)
    throws SSLException {

    byte[][] toClose = CertificateChains.encode (certs);
    // Keys held on a PKCS11 device are not exported as BER. They go through PKCS11KeySpec instead.
    if (key.getDevice().equals ("PKCS11")) {
      installPkcs11Key (toClose, key, null);
    }
    else {
      byte[][] keyBytes;

      try {
        keyBytes = key.getKeyData( privateKeyFormatName(key.getAlgorithm()) );
      }
      catch (JSAFE_UnimplementedException e) {
        throw new SSLException (e);
      }

      // Element 0 of the key data is the BER encoding, which is handed on as PKCS #8.
      installEncodedKeyFromBytes (toClose, keyBytes[0], null);
    }
  }

  // Inspects a key and stores it in a keystore as appropriate.
  public void installPkcs11Key (byte[][] certs, JSAFE_PrivateKey key, char[] passphrase)
    throws SSLException {
      try {
        java.security.cert.X509Certificate[] x509 = CertificateChains.decode (certs, certFactory);
        // The key factory algorithm comes from the end-entity certificate, so the chain must hold
        // at least one certificate. An empty chain fails here and surfaces as SSLException.
        String algName = x509[0].getPublicKey().getAlgorithm();
        Checks.check(algName);

        KeyFactory keyFactory = KeyFactory.getInstance (algName, provider);
        
        // The key data is fetched twice in the first supported format. Elements 0 and 1 become
        // friendlyBytes and realBytes.
        String encoding = key.getSupportedGetFormats()[0];
        byte[] friendlyBytes = key.getKeyData( encoding )[0];
        byte[] realBytes = key.getKeyData( encoding )[1];
        Checks.check(new String(friendlyBytes));
        Checks.check(realBytes);

        java.security.spec.KeySpec pkcsKeySpec =
          new PKCS11KeySpec (friendlyBytes, realBytes);

        PrivateKey privKey = keyFactory.generatePrivate (pkcsKeySpec);
        verifier.verifyKeyPair (x509, privKey, true);
        storeKeyEntry (privKey, x509);
      } catch (Exception e) {
        throw new SSLException (e);
      }
  }

  /**
   * Installs a key that is stored in the JCE format.
   *
   * @param certs an array of X509Certificate instances, one per entry
   *  in the key's certificate chain, with the first being that of the
   *  end entity certificate.
   * @param encodedKeyBytes a PKCS #8 or PKCS #8 enc key. Other formats
   * are not supported.
   * @throws SSLException on any exception thrown by the underlying toolkit.
   */
  public void installEncodedKey
    (X509Certificate[] certs, byte[] encodedKeyBytes, char[] passphrase)
    throws SSLException {
    installEncodedKeyFromBytes (CertificateChains.encode(certs), encodedKeyBytes, passphrase);
  }

  // Inspects a key and stores it in a keystore as appropriate.
  public void installEncodedKeyFromBytes
    (byte[][] certs, byte[] encodedKeyBytes, char[] passphrase)
    throws SSLException {
    try {
      java.security.cert.X509Certificate[] x509 = CertificateChains.decode (certs, certFactory);
      String algName;
      PrivateKey privKey;

      algName = x509[0].getPublicKey().getAlgorithm();
      KeyFactory keyFactory = KeyFactory.getInstance (algName, provider);
      
      EncodedKeySpec pkcsKeySpec = 
        new PKCS8EncodedKeySpec (encodedKeyBytes);

      // see if this is a PKCS #8 or PKCS #8 encrypted key
      try {
        // Plain PKCS #8 is tried first. Only an InvalidKeySpecException leads to the encrypted
        // path, and only when a passphrase was supplied.
        privKey = keyFactory.generatePrivate (pkcsKeySpec);
      }
      catch (InvalidKeySpecException e) {
        // try reading it as an enc priv key
        if (passphrase == null) {
          throw new SSLException ("Could not read private key.");
        }
        try {
          JSAFE_PrivateKey jsafePrivKey =
            decryptPrivateKey (encodedKeyBytes, passphrase);
          // The decrypted key is re-encoded in the toolkit's BER format before being parsed again
          // as PKCS #8.
          byte[][] pk = jsafePrivKey.getKeyData(privateKeyFormatName
            (jsafePrivKey.getAlgorithm()));
          pkcsKeySpec =
            new PKCS8EncodedKeySpec (pk[0]);
          privKey = 
            keyFactory.generatePrivate (pkcsKeySpec);
        }
        catch (JSAFE_Exception f) {
          throw new SSLException ("Could not read private key.", f);
        }
        catch (InvalidKeySpecException f) {
          throw new SSLException ("Could not read private key.");
        }
      }
      verifier.verifyKeyPair (x509, privKey, false);
      storeKeyEntry (privKey, x509);  
    }
    catch (Exception e) {
      // Every failure in this method, including the SSLExceptions thrown above, reaches the caller
      // wrapped in a further SSLException.
      throw new SSLException (e);
    }
  }

  // Support for loading encrypted private keys.
  private JSAFE_PrivateKey decryptPrivateKey (byte[] encodedBytes, char[] passphrase)
    throws JSAFE_Exception {
    JSAFE_SymmetricCipher cipher = null;
    try {
      if (fipsContext != null) {
        // The cipher is built from the encoded bytes at offset 0. The FIPS context is passed only
        // when one was configured.
        cipher = JSAFE_SymmetricCipher.getInstance(encodedBytes, 0, "Java", fipsContext);
      } else {
        cipher = JSAFE_SymmetricCipher.getInstance(encodedBytes, 0, "Java");
      }
      JSAFE_SecretKey key = cipher.getBlankKey();
      // The passphrase must be non-null. The only caller checks this before decrypting.
      key.setPassword(passphrase, 0, passphrase.length);
      byte[] pkcs8 = decryptPkcs8Data(encodedBytes, 0, cipher, key);
      return JSAFE_PrivateKey.getInstance(pkcs8, 0, "Java");
    } finally {
      // Runs on success and on failure alike, so cipher state is cleared whenever a cipher was
      // created.
      if (cipher != null) {
        cipher.clearSensitiveData();
      }
    }
  }

  // Decrypts the encrypted data of a PKCS #8 encrypted private key.
  private byte[] decryptPkcs8Data(byte[] pkiData, int offset,
      JSAFE_SymmetricCipher cipher, JSAFE_SecretKey key) throws JSAFE_Exception {
    int[] encryptedDataOffsets = locateEncryptedData(pkiData, offset);
    int dataOffset = encryptedDataOffsets[0];
    int dataLength = encryptedDataOffsets[1];
    // Decrypt the private key information
    cipher.decryptInit(key);
    byte[] pkcsData1 = cipher.decryptUpdate(pkiData, dataOffset, dataLength);
    byte[] pkcsData2 = cipher.decryptFinal();
    // decryptFinal may return trailing output, so both parts are joined. For example, 32 bytes
    // from update and 16 from final give 48.
    byte[] pkcsData = new byte[pkcsData1.length + pkcsData2.length];
    System.arraycopy(pkcsData1, 0, pkcsData, 0, pkcsData1.length);
    System.arraycopy(pkcsData2, 0, pkcsData, pkcsData1.length, pkcsData2.length);
    return pkcsData;
  }

  // Returns the offset and length of the encrypted data octet string,
  // skipping over the encryption algorithm identifier.
  private int[] locateEncryptedData(byte[] pkiData, int offset)
    throws JSAFE_Exception {
      SequenceContainer scEncdInfo = 
         new SequenceContainer(0);
      EndContainer ecEncdInfo = new EndContainer();

      EncodedContainer ecPBEAlg = 
         new EncodedContainer(12288);

   
      OctetStringContainer osAlgParam =
        new OctetStringContainer(0);
     
   
      // The container order must match the encoded layout: outer sequence, algorithm identifier
      // kept whole, octet string with the encrypted data, then end.
      ASN1Container container[] = new ASN1Container[] { 
         scEncdInfo, 
         ecPBEAlg, 
         osAlgParam, 
         ecEncdInfo
      };
  
      try {
         ASN1.berDecode(pkiData, offset, container);
      } catch(ASN_Exception e) {
         throw new JSAFE_InvalidKeyException(
             "Cannot build the PKCS #8 encrypted key. (" + e.getMessage() + ")");
      }

      // These are positions inside pkiData, not a copy. Decryption reads the input array in place.
      int[] encryptedDataOffsets = 
        new int[] { osAlgParam.dataOffset, osAlgParam.dataLen };
      
      return encryptedDataOffsets;
    }

  // Internal support for storing a key.
  private void storeKeyEntry
    (PrivateKey privKey, java.security.cert.X509Certificate[] x509)
    throws KeyStoreException {
    // The alias depends only on the end-entity certificate. Installing a second key for the same
    // certificate replaces the earlier entry.
    String alias = KeyAliases.aliasFor (x509[0]);
    keyStore.setKeyEntry (alias, privKey, defaultPassword, x509);
    // This runs only after setKeyEntry succeeds. A failed store leaves the factory untouched.
    context.resetJsseFactory();
  }
  
  KeyStore getKeyStore () {
    return keyStore;
  }

  private String privateKeyFormatName (String algName) {
    // DSA uses its own format name. Others follow the pattern, so "RSA" gives "RSAPrivateKeyBER".
    if (algName.equals ("DSA")) {
      return "DSAPrivateKeyX957BER";
    }
    else {
      return algName + "PrivateKeyBER";
    }
  }
}
