/*
 * Supplies X509 trust managers that validate peer certificate chains with PKIX path validation. A
 * trust manager can be built from a key store, or from CertPathTrustManagerParameters that wrap
 * PKIXBuilderParameters. Both paths construct a CertPathTrustManager with the same leading
 * argument 1 and the configuration held by the base class.
 */
package com.rsa.sslj.tls;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManagerFactory that returns a TrustManager that encapsulates a
 * PKIX CertPathValidator validation algorithm.
 *
 * @see     CertPathTrustManagerParameters
 */
public final class CertPathTrustManagerFactory2 extends TrustManagerFactoryBase
{
  public CertPathTrustManagerFactory2(JsseFipsConfig config)
  {
    super(config);
  }

  protected X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException
  {
    return new CertPathTrustManager(1, keyStore, config);
  }

  protected X509TrustManager createTrustManagerFromParameters(
    final ManagerFactoryParameters params)
    throws InvalidAlgorithmParameterException
  {
    // A null params, or any other ManagerFactoryParameters type, fails the instanceof test and is
    // rejected before the cast.
    if (!(params instanceof CertPathTrustManagerParameters))
    {
      throw new InvalidAlgorithmParameterException(
        "Parameters must be CertPathTrustManagerParameters");
    }
    CertPathTrustManagerParameters cptmparams =
        (CertPathTrustManagerParameters) params;
    CertPathParameters cparams = cptmparams.getParameters();
    // The wrapped parameters must be the builder kind, so plain PKIXParameters, or a null from
    // getParameters, are refused.
    if (!(cparams instanceof PKIXBuilderParameters))
    {
      throw new InvalidAlgorithmParameterException(
        "Encapsulated parameters must be PKIXBuilderParameters");
    }
    PKIXBuilderParameters pparams = (PKIXBuilderParameters) cparams;
    return new CertPathTrustManager(1, pparams, config);
  }
}
