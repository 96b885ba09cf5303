package com.rsa.sslj.asn1;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509TrustManager;

/**
 * Implementation of the TrustManagerFactory.
 */
public final class StrictSuiteBTrustManagerFactory extends TrustManagerFactoryBase {

  /**
   * Creates a TrustManagerFactory.
   * @param config the configuration
   */
  public StrictSuiteBTrustManagerFactory(CryptoContext config) {
    super(config);
  }

  /**
   * Creates a trust manager from the trust anchors in a key store.
   * @param ks the key store containing the trust anchors.
   * @throws KeyStoreException when an error occurs.
   */
  @Override
  protected X509TrustManager createTrustManager(KeyStore ks)
    throws KeyStoreException
  {
    return new CertTrustManager(3, ks, config);
  }

  /**
   * Creates a trust manager from the given parameters.
   *
   * @param params an instance of {@link CertPathTrustManagerParameters}
   * @throws InvalidAlgorithmParameterException
   */
  @Override
  protected X509TrustManager createTrustManager(ManagerFactoryParameters
    params)
    throws InvalidAlgorithmParameterException
  {
    if (!(params instanceof CertPathTrustManagerParameters)) {
      throw new InvalidAlgorithmParameterException(
          "Parameters must be CertPathTrustManagerParameters");
    }

    CertPathTrustManagerParameters pkixParams =
        (CertPathTrustManagerParameters) params;
    CertPathParameters realParams = pkixParams.getParameters();

    if (!(realParams instanceof PKIXBuilderParameters)) {
      throw new InvalidAlgorithmParameterException(
          "Encapsulated parameters must be PKIXBuilderParameters");
    }

    PKIXBuilderParameters builderParams = (PKIXBuilderParameters) realParams;
    return new CertTrustManager(3, builderParams, config);
  }
}
