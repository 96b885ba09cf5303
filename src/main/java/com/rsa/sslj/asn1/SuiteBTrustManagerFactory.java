/*
 * Builds the X509 trust managers for TrustManagerFactoryBase, always handing CertTrustManager the
 * constant 2 together with the inherited config. A key store goes straight to the manager. Factory
 * parameters must be CertPathTrustManagerParameters that wrap PKIXBuilderParameters; any other
 * shape ends in InvalidAlgorithmParameterException instead of a manager.
 */
package com.rsa.sslj.asn1;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509TrustManager;

public final class SuiteBTrustManagerFactory extends TrustManagerFactoryBase {
   public SuiteBTrustManagerFactory(CryptoContext provider) {
      super(provider);
   }

   @Override
   protected X509TrustManager createTrustManager(KeyStore keystore) throws KeyStoreException {
      return new CertTrustManager(2, keystore, this.config);
   }

   @Override
   protected X509TrustManager createTrustManager(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException {
      // A null argument fails this instanceof test too, so it is rejected with the outer exception
      // rather than a NullPointerException.
      if (params instanceof CertPathTrustManagerParameters) {
         CertPathParameters cpParams = ((CertPathTrustManagerParameters)params).getParameters();
         if (cpParams instanceof PKIXBuilderParameters) {
            PKIXBuilderParameters pkixParams = (PKIXBuilderParameters)cpParams;
            // Passes the same 2 as the key-store path, so both ways of initialising the factory
            // produce the same kind of manager.
            return new CertTrustManager(2, pkixParams, this.config);
         } else {
            throw new InvalidAlgorithmParameterException("Encapsulated parameters must be PKIXBuilderParameters");
         }
      } else {
         throw new InvalidAlgorithmParameterException("Parameters must be CertPathTrustManagerParameters");
      }
   }
}
