/*
 * Builds CertPathTrustManager instances for a trust manager factory, always passing the constant 1
 * and the inherited config. A trust manager can come from a key store, or from the
 * CertPathParameters wrapped in CertPathTrustManagerParameters.
 */
package com.rsa.sslj.handshake;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509TrustManager;

public final class CertPathTrustManagerSpi extends SslTrustManagerFactory {
   public CertPathTrustManagerSpi(SecurityProvider provider) {
      super(provider);
   }

   @Override
   protected X509TrustManager createTrustManager(KeyStore keystore) throws KeyStoreException {
      return new CertPathTrustManager(1, keystore, this.config);
   }

   @Override
   protected X509TrustManager createTrustManager(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException {
      // Other ManagerFactoryParameters types are rejected with an exception, so a caller passing
      // the wrong type gets no trust manager.
      if (params instanceof CertPathTrustManagerParameters) {
         CertPathParameters cpParams = ((CertPathTrustManagerParameters)params).getParameters();
         return new CertPathTrustManager(1, cpParams, this.config);
      } else {
         throw new InvalidAlgorithmParameterException("Parameters must be CertPathTrustManagerParameters");
      }
   }
}
