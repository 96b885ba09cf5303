package com.rsa.jsse;

import com.rsa.sslj.asn1.CryptoContext;
import com.rsa.sslj.asn1.RsaKeyManagerFactory;

import java.lang.reflect.Constructor;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * Instantiates and abstracts the internal key manager. Classes are instantiated
 * based on property values for the algorithm that has to be instantiated.
 * 
 */
public final class KeyManagerFactoryWrapper {
  /** Reference to the SPI wrapped by this object. */
  RsaKeyManagerFactory spi;

  /**
   * Builds the manager given a reference to the SPI that does the work.
   * 
   * @param spi
   *          SPI that does the actual work of this wrapper
   */
  public KeyManagerFactoryWrapper(final RsaKeyManagerFactory spi) {
    this.spi = spi;
  }


  /**
   * Instantiates the internal SPI object implementing this algorithm. The
   * algorithm ID serves as a key to retrieve the actual classname that has
   * to be loaded. Classes must have the following constructor:
   * 
   * <pre>
   * Classname(CryptoContext context)
   * </pre>
   * 
   * @param provider
   *          JSSE provider containing the algorithm
   * @throws NoSuchAlgorithmException
   *           if this algorithm is not provided
   * @return key manager factory wrapper
   */
  public static KeyManagerFactoryWrapper getInstance(
      final JsseProvider provider)
    throws NoSuchAlgorithmException {

    String className = provider.getProperty("KeyManagerFactory.X509");
    if (className == null) {
      throw new NoSuchAlgorithmException("Internal error: X509 not available");
    }

    CryptoContext ctx = provider.cryptoContext;
    try {
      Constructor ctor = Class.forName(className).getConstructor(
          CryptoContext.class);
      Object args[] = { ctx };
      return new KeyManagerFactoryWrapper(
          (RsaKeyManagerFactory) ctor.newInstance(args));
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }


  /**
   * Returns the internal array of managers.
   * 
   * @return the key managers
   */
  public KeyManager[] getKeyManagers() {
    return spi.engineGetKeyManagers();
  }


  /**
   * Initializes the manager with a key store and initialize the key manager
   * from it.
   * 
   * @param store
   *          the key store
   * @param password
   *          the password used to protect the store
   * @throws KeyStoreException
   *           on error
   * @throws NoSuchAlgorithmException
   *           on error
   * @throws UnrecoverableKeyException
   *           on error
   */
  public void init(final KeyStore store, final char[] password)
    throws KeyStoreException, NoSuchAlgorithmException,
      UnrecoverableKeyException {
    spi.engineInit(store, password);
  }


  /**
   * Initializes the manager from a list of initialization parameters.
   * 
   * @param params
   *          the parameters
   * @throws InvalidAlgorithmParameterException
   *           on error
   */
  public void init(final ManagerFactoryParameters params)
    throws InvalidAlgorithmParameterException {

    spi.engineInit(params);
  }
}
