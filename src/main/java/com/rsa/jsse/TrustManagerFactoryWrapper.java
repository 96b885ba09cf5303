package com.rsa.jsse;

import com.rsa.sslj.asn1.CryptoContext;
import com.rsa.sslj.asn1.TrustManagerFactoryBase;

import java.lang.reflect.Constructor;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;

/**
 * Instantiates and abstracts internal trust manager. Classes are instantiated
 * based on property values for the algorithm that has to be instantiated.
 * 
 */
public final class TrustManagerFactoryWrapper {
  /** Reference to the SPI wrapped by this object. */
  TrustManagerFactoryBase spi;

  /**
   * Builds the trust manager given a reference to the SPI that does the work.
   * 
   * @param spi
   *          SPI that does the actual work of this wrapper
   */
  public TrustManagerFactoryWrapper(final TrustManagerFactoryBase spi) {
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
   * @param algorithm
   *          algorithm ID to retrieve the engine class name
   * @param provider
   *          JSSE provider containing the algorithm
   * @throws NoSuchAlgorithmException
   *           if this algorithm is not provided
   * @return a new trust manager
   */
  public static TrustManagerFactoryWrapper getInstance(
      final String algorithm, final JsseProvider provider)
    throws NoSuchAlgorithmException {

    String className = provider.getProperty("TrustManagerFactory."+algorithm);
    if (className == null) {
      throw new NoSuchAlgorithmException(algorithm+" not available");
    }

    CryptoContext ctx = provider.cryptoContext;
    try {
      Constructor ctor = Class.forName(className).getConstructor(
          CryptoContext.class);
      Object args[] = { ctx };
      return new TrustManagerFactoryWrapper(
          (TrustManagerFactoryBase) ctor.newInstance(args));
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }


  /**
   * Returns the set of trust managers.
   * 
   * @return the trust managers.
   */
  public TrustManager[] getTrustManagers() {
    return spi.engineGetTrustManagers();
  }


  /**
   * Initializes the trust manager with a trust store.
   * 
   * @param store
   *          the trust store
   * @throws KeyStoreException
   *           on error
   */
  public void init(final KeyStore store) throws KeyStoreException {
    spi.engineInit(store);
  }


  /**
   * Initializes this algorithm with a given source.
   * 
   * @param params
   *          trust manager factory parameters
   * @throws InvalidAlgorithmParameterException
   *           on error
   */
  public void init(final ManagerFactoryParameters params)
    throws InvalidAlgorithmParameterException {
    spi.engineInit(params);
  }
}
