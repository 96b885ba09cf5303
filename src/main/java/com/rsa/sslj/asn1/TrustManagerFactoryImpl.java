/*
 * Builds X509 trust managers for a trust manager factory. Both creation paths return a
 * CertTrustManager that shares the factory's config. One path takes a KeyStore. The other accepts
 * only cert-path parameters that wrap X509V1ValidatorParameters.
 */
package com.rsa.sslj.asn1;

import com.rsa.jcp.X509V1ValidatorParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509TrustManager;

/**
 * Concrete implementation of a TrustManagerFactory.
 */
public final class TrustManagerFactoryImpl extends TrustManagerFactoryBase {

    public TrustManagerFactoryImpl(CryptoContext context) {
        super(context);
    }

    @Override
    protected X509TrustManager createTrustManager(KeyStore ks)
    throws KeyStoreException {

        // The KeyStore, together with the factory's config, is passed straight to the trust
        // manager.
        return new CertTrustManager(
            0,
            ks, config);
    }

    @Override
    protected X509TrustManager createTrustManager(
        ManagerFactoryParameters mfp) throws InvalidAlgorithmParameterException {

        // Two type checks run in order, first on the wrapper and then on the parameters it wraps.
        // Any other type raises InvalidAlgorithmParameterException before a manager is built.
        if (!(mfp instanceof CertPathTrustManagerParameters)) {
            throw new InvalidAlgorithmParameterException(
                "Parameters must be CertPathTrustManagerParameters");
        }
        CertPathParameters cpp =
            ((CertPathTrustManagerParameters)mfp).getParameters();

        if (!(cpp instanceof X509V1ValidatorParameters)) {
            throw new InvalidAlgorithmParameterException(
                "Encapsulated parameters must be X509V1ValidatorParameters");
        }
        X509V1ValidatorParameters params = (X509V1ValidatorParameters)cpp;
        return new CertTrustManager(
            0,
            params, this.config);
    }
}
