package com.rsa.jsse;

import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;
import com.rsa.sslj.asn1.CryptoContext;
import com.rsa.sslj.asn1.SslContextImpl;

import java.lang.reflect.Constructor;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Instantiates and abstracts internal SSL context. Classes are instantiated
 * based on property values for the algorithm that has to be instantiated.
 * 
 */
public final class SSLContextWrapper {
  /** Reference to the SPI wrapped by this object. */
  SslContextImpl spi;

  /**
   * Builds the context given a reference to the SPI that does the work.
   * 
   * @param spi
   *          SPI that does the actual work of this wrapper
   */
  public SSLContextWrapper(final SslContextImpl spi) {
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
   * @return a new wrapper
   */
  public static SSLContextWrapper getInstance(final JsseProvider provider)
    throws NoSuchAlgorithmException {

    String className = provider.getProperty("SSLContext.TLS");
    if (className == null) {
      throw new NoSuchAlgorithmException("Internal error: TLS not available");
    }

    CryptoContext ctx = provider.cryptoContext;
    try {
      Constructor ctor = Class.forName(className).getConstructor(
          CryptoContext.class);
      Object args[] = { ctx };
      return new SSLContextWrapper(
          (SslContextImpl) ctor.newInstance(args));
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }


  /**
   * Returns the server session context.
   * 
   * @return the server session context
   */
  public SSLSessionContext getServerSessionContext() {
    return spi.getServerSessionContext();
  }


  /**
   * Returns the client session context.
   * 
   * @return the client session context
   */
  public SSLSessionContext getClientSessionContext() {
    return spi.getClientSessionContext();
  }


  /**
   * Returns the server socket factory.
   * 
   * @return the server socket factory
   */
  public SSLServerSocketFactory getServerSocketFactory() {

    return spi.getServerSocketFactory();
  }


  /**
   * Returns the socket factory.
   * 
   * @return the socket factory
   */
  public SSLSocketFactory getSocketFactory() {

    return spi.getSocketFactory();
  }


  /**
   * Initializes the context with key and trust material.
   * 
   * @param km
   *          the key material
   * @param tm
   *          the trust material
   * @param sr
   *          the secure random source
   * @param pkcs11Params
   *          the optional PKCS#11 parameters
   * @throws KeyManagementException
   *           on error initializing
   */
  public void init(final KeyManager[] km, final TrustManager[] tm,
      final SecureRandom sr, final PKCS11SessionParameterSpec[] pkcs11Params)
    throws KeyManagementException {

    spi.init(km, tm, sr);
    spi.setPkcs11Params(pkcs11Params);
  }

}
