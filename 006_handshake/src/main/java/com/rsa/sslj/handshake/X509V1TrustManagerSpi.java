/*
 * Builds CertPathTrustManager instances for a trust manager factory, always passing the constant 0
 * and the inherited config. A trust manager can come from a key store, or from
 * X509V1ValidatorParameters carried inside CertPathTrustManagerParameters.
 */
package com.rsa.sslj.handshake;

import com.rsa.jcp.X509V1ValidatorParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509TrustManager;

public final class X509V1TrustManagerSpi extends SslTrustManagerFactory {
   public X509V1TrustManagerSpi(SecurityProvider provider) {
      super(provider);
   }

   @Override
   protected X509TrustManager createTrustManager(KeyStore keystore) throws KeyStoreException {
      return new CertPathTrustManager(0, keystore, this.config);
   }

   @Override
   protected X509TrustManager createTrustManager(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException {
      if (params instanceof CertPathTrustManagerParameters) {
         CertPathParameters cpParams = ((CertPathTrustManagerParameters)params).getParameters();
         // Unlike CertPathTrustManagerSpi, which takes any CertPathParameters, the wrapped
         // parameters must be X509V1ValidatorParameters. Each failing check throws its own
         // message, telling a caller whether the wrapper or its contents had the wrong type.
         if (cpParams instanceof X509V1ValidatorParameters) {
            X509V1ValidatorParameters v1Params = (X509V1ValidatorParameters)cpParams;
            return new CertPathTrustManager(0, v1Params, this.config);
         } else {
            throw new InvalidAlgorithmParameterException("Encapsulated parameters must be X509V1ValidatorParameters");
         }
      } else {
         throw new InvalidAlgorithmParameterException("Parameters must be CertPathTrustManagerParameters");
      }
   }
}
