/*
 * Holds private keys with their certificate chains in an in-memory key store belonging to an
 * SSLConfigurator. Keys arrive as JSAFE key objects, PKCS #11 handles, or encoded bytes that are
 * plain or password-encrypted PKCS #8. Each path builds a JCA PrivateKey through a KeyFactory
 * chosen by the leaf certificate's public-key algorithm, checks the pair with a
 * CertificateKeyVerifier, and then stores it under an alias taken from the leaf certificate. Each
 * stored entry makes the owner reset its context, and failures reach callers as SSLException.
 */
package com.rsa.sslj.tls;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jcp.RSAJCP;
import com.rsa.jsafe.FIPS140Context;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.jsafe.JSAFE_UnimplementedException;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11KeySpec;
import com.rsa.ssl.SSLException;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public final class PrivateKeyStore
{

  /**
   * The verifier shares the owner's session configuration. If the RSA provider cannot supply an
   * X.509 certificate factory, the error becomes an unchecked RuntimeException, so construction
   * throws no checked exception.
   */
  PrivateKeyStore(SSLConfigurator owner,
                  JsafeJCE jsafeJCE,
                  RSAJCP rsajcp,
                  FIPS140Context fips140context,
                  RandomSourceHolder randomsourceholder)
  {
    this.owner = owner;
    this.keyHandler = new CertificateKeyVerifier(jsafeJCE, randomsourceholder, owner.sessionConfig);
    this.provider = jsafeJCE;
    this.rsaProvider = rsajcp;
    this.fipsContext = fips140context;
    keyStore = createKeyStore();
    try
    {
      certFactory = CertificateFactory.getInstance("X.509", this.rsaProvider);
    }
    catch(CertificateException e)
    {
      throw new RuntimeException(e);
    }
  }

  KeyStore createKeyStore()
  {
    KeyStore result;
    try
    {
      // Provider versions at or above this threshold get a PKCS12 store from the RSA provider;
      // older ones fall back to the platform's JKS type.
      if(provider.getVersion() >= 4.0099999999999998D)
        result = KeyStore.getInstance("PKCS12", rsaProvider);
      else
        result = KeyStore.getInstance("JKS");
      // Loading with a null stream and null password creates an empty store that lives only in
      // memory. Any failure here, including an unknown store type, ends in an AssertionError.
      result.load(null, null);
    }
    catch(Exception e)
    {
      throw new AssertionError("Failure to create in-memory keystore");
    }
    return result;
  }

  /**
   * Routes on the key's device. PKCS11 keys go through the handle-based path. All other keys are
   * exported in the BER format from berKeyName and take the plain PKCS #8 path with no password.
   */
  public void importPrivateKey(X509Certificate certs[], JSAFE_PrivateKey privateKey)
      throws SSLException
  {
    byte cert_blobs[][] = CertificateConverter.toCertjArray(certs);
    if(privateKey.getDevice().equals("PKCS11"))
    {
      importPkcs11Key(cert_blobs, privateKey, null);
    } else
    {
      byte key_bytes[][];
      try
      {
        // An unsupported export format becomes an SSLException; only the first returned array is
        // passed on as the encoding.
        key_bytes = privateKey.getKeyData(berKeyName(privateKey.getAlgorithm()));
      }
      catch(JSAFE_UnimplementedException e)
      {
        throw new SSLException(e);
      }
      loadEncodedKey(cert_blobs, key_bytes[0], null);
    }
  }

  public void importPkcs11Key(byte certBlobs[][], JSAFE_PrivateKey privateKey, char password[])
      throws SSLException
  {
    try
    {
      java.security.cert.X509Certificate x509Certs[] = CertificateConverter.parseCertificates(certBlobs, certFactory);
      // The key type comes from the first certificate, so the chain must start with the
      // certificate that matches this key. An empty type stops the import.
      String key_type = x509Certs[0].getPublicKey().getAlgorithm();
      BytesUtil.requireNonEmpty(key_type);
      KeyFactory factory = KeyFactory.getInstance(key_type, provider);
      // Key data in the first supported format is read as two arrays: the key id at index 0 and
      // the slot id at index 1. Either one being empty fails the import.
      String format = privateKey.getSupportedGetFormats()[0];
      byte key_id[] = privateKey.getKeyData(format)[0];
      byte slot_id[] = privateKey.getKeyData(format)[1];
      BytesUtil.requireNonEmpty(new String(key_id));
      BytesUtil.requireNonEmpty(slot_id);
      PKCS11KeySpec keyspec = new PKCS11KeySpec(key_id, slot_id);
      PrivateKey sigKey = factory.generatePrivate(keyspec);
      // The pair is checked before storeEntry runs, so any exception from the check means nothing
      // is stored.
      keyHandler.verifyKeyPair(x509Certs, sigKey, true);
      storeEntry(sigKey, x509Certs);
    }
    catch(Exception e)
    {
      // Every exception, including an SSLException thrown above, is wrapped in a new SSLException.
      throw new SSLException(e);
    }
  }

  public void importEncodedKey(X509Certificate certs[], byte encoded_key[], char password[])
      throws SSLException
  {
    loadEncodedKey(CertificateConverter.toCertjArray(certs), encoded_key, password);
  }

  /**
   * First tries the bytes as an unencrypted PKCS #8 key. Only when the provider rejects that spec
   * and a password was given are they decrypted as an encrypted PKCS #8 structure.
   */
  public void loadEncodedKey(byte cert_blobs[][], byte encoded_key[], char password[])
      throws SSLException
  {
    try
    {
      java.security.cert.X509Certificate x509Certs[] = CertificateConverter.parseCertificates(cert_blobs, certFactory);
      String key_type = x509Certs[0].getPublicKey().getAlgorithm();
      KeyFactory factory = KeyFactory.getInstance(key_type, provider);
      PrivateKey sigKey;
      try
      {
        sigKey = factory.generatePrivate(new PKCS8EncodedKeySpec(encoded_key));
      }
      catch(InvalidKeySpecException e)
      {
        // not a plain PKCS #8 key: try it as a password-encrypted one
        if(password == null)
          throw new SSLException("Could not read private key.");
        try
        {
          JSAFE_PrivateKey private_key = decryptKey(encoded_key, password);
          // The decrypted JSAFE key is re-exported in the BER format named by berKeyName, so the
          // KeyFactory can read its first array as a PKCS #8 spec.
          byte key_data[][] = private_key.getKeyData(berKeyName(private_key.getAlgorithm()));
          sigKey = factory.generatePrivate(new PKCS8EncodedKeySpec(key_data[0]));
        }
        catch(JSAFE_Exception encrypted_key_e)
        {
          throw new SSLException("Could not read private key.", encrypted_key_e);
        }
        catch(InvalidKeySpecException jsafe_key_e)
        {
          throw new SSLException("Could not read private key.");
        }
      }
      keyHandler.verifyKeyPair(x509Certs, sigKey, false);
      storeEntry(sigKey, x509Certs);
    }
    catch(Exception e)
    {
      throw new SSLException(e);
    }
  }

  /**
   * The cipher algorithm is read from the encrypted key's own encoding at offset 0. The cipher is
   * keyed with the password, and the plaintext is parsed as a JSAFE private key on the Java
   * device.
   */
  private JSAFE_PrivateKey decryptKey(byte enc_key[], char password[])
      throws JSAFE_Exception
  {
    JSAFE_SymmetricCipher cipher = null;
    try
    {
      if(fipsContext != null)
        cipher = JSAFE_SymmetricCipher.getInstance(enc_key, 0, "Java", fipsContext);
      else
        cipher = JSAFE_SymmetricCipher.getInstance(enc_key, 0, "Java");
      JSAFE_SecretKey key = cipher.getBlankKey();
      key.setPassword(password, 0, password.length);
      byte plain_data[] = decryptBer(enc_key, 0, cipher, key);
      JSAFE_PrivateKey jsafe_key = JSAFE_PrivateKey.getInstance(plain_data, 0, "Java");
      return jsafe_key;
    }
    finally
    {
      // Runs on success and on failure, so the cipher's sensitive data is cleared either way. A
      // null cipher means that creating it failed.
      if(cipher != null)
        cipher.clearSensitiveData();
    }
  }

  /**
   * Decrypts only the octet string located by parsePkcs8Container. The update output and final
   * output are joined in that order; for example, 48 bytes from the update and 16 from the final
   * give 64 bytes.
   */
  private byte[] decryptBer(byte data[], int offset, JSAFE_SymmetricCipher symmetriccipher, JSAFE_SecretKey key)
      throws JSAFE_Exception
  {
    int res[] = parsePkcs8Container(data, offset);
    int dataOffset = res[0];
    int dataLen = res[1];
    symmetriccipher.decryptInit(key);
    byte decrypted_data[] = symmetriccipher.decryptUpdate(data, dataOffset, dataLen);
    byte final_decrypted_data[] = symmetriccipher.decryptFinal();
    byte output[] = new byte[decrypted_data.length + final_decrypted_data.length];
    System.arraycopy(decrypted_data, 0, output, 0, decrypted_data.length);
    System.arraycopy(final_decrypted_data, 0, output, decrypted_data.length, final_decrypted_data.length);
    return output;
  }

  // Returns the offset and length of the encrypted data inside a PKCS #8 encrypted key.
  private int[] parsePkcs8Container(byte data[], int offset)
      throws JSAFE_Exception
  {
    // This decoder template is an outer SEQUENCE holding the algorithm identifier as an encoded
    // element and the encrypted data as an OCTET STRING, closed by the end marker.
    SequenceContainer sequenceContainer = new SequenceContainer(0);
    EndContainer endContainer = new EndContainer();
    EncodedContainer encryptionAlgorithm = new EncodedContainer(12288);
    OctetStringContainer encryptedData = new OctetStringContainer(0);
    ASN1Container objs[] = {
        sequenceContainer, encryptionAlgorithm, encryptedData, endContainer
    };
    try
    {
      // berDecode fills the containers in place, so dataOffset and dataLen afterwards index into
      // data itself. A decode error becomes JSAFE_InvalidKeyException, which loadEncodedKey
      // reports as an unreadable private key.
      ASN1.berDecode(data, offset, objs);
    }
    catch(ASN_Exception asn1_e)
    {
      throw new JSAFE_InvalidKeyException((new StringBuffer()).append("Cannot build the PKCS #8 encrypted key. (").append(asn1_e.getMessage()).append(")").toString());
    }
    return (new int[] {
        encryptedData.dataOffset, encryptedData.dataLen
    });
  }

  private void storeEntry(PrivateKey key, java.security.cert.X509Certificate certs[])
      throws KeyStoreException
  {
    // setKeyEntry overrides any entry already under this alias, so a later import whose leaf
    // certificate yields the same alias replaces the earlier key.
    String alias = HandshakeFactory.certificateAlias(certs[0]);
    keyStore.setKeyEntry(alias, key, PASSWORD, certs);
    owner.resetContext();
  }

  KeyStore getKeyStore()
  {
    return keyStore;
  }

  private String berKeyName(String algName)
  {
    // DSA has its own format name; any other name gets a suffix, so "RSA" becomes
    // "RSAPrivateKeyBER".
    if(algName.equals("DSA"))
      return "DSAPrivateKeyX957BER";
    else
      return (new StringBuffer()).append(algName).append("PrivateKeyBER").toString();
  }

  // Password of the entries in the in-memory key store.
  public static final char PASSWORD[] = {
      'A', 'L', 'L'
  };
  /**
   * The same store built by createKeyStore at construction, also returned by getKeyStore.
   */
  public KeyStore keyStore;
  private SSLConfigurator owner;
  private CertificateKeyVerifier keyHandler;
  private JsafeJCE provider;
  private RSAJCP rsaProvider;
  private CertificateFactory certFactory;
  private FIPS140Context fipsContext;

}
