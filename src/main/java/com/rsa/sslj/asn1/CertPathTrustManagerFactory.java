/*
 * Builds X509 trust managers as a TrustManagerFactoryBase subclass. Both paths pass the inherited
 * config to a CertTrustManager with first argument 1: one builds it from a KeyStore, the other
 * from the CertPathParameters inside CertPathTrustManagerParameters.
 */
package com.rsa.sslj.asn1;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509TrustManager;

public final class CertPathTrustManagerFactory extends TrustManagerFactoryBase {
    
    public CertPathTrustManagerFactory(CryptoContext config) {
        super(config);
    }
    
    @Override
    protected X509TrustManager createTrustManager(KeyStore ks) throws KeyStoreException {
        return new CertTrustManager(1, ks, config);
    }
    
    @Override
    protected X509TrustManager createTrustManager(ManagerFactoryParameters spec)
        throws InvalidAlgorithmParameterException {
        
        // Any other ManagerFactoryParameters type is rejected before the cast, and so is null,
        // because instanceof is false for null.
        if (!(spec instanceof CertPathTrustManagerParameters)) {
            throw new InvalidAlgorithmParameterException("Parameters must be CertPathTrustManagerParameters");
        }
        CertPathParameters params = ((CertPathTrustManagerParameters) spec).getParameters();
        return new CertTrustManager(1, params, config);
    }

}
