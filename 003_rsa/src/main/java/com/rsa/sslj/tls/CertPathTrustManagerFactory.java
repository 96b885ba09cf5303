/*
 * Trust manager factory that builds a CertPathTrustManager from either a KeyStore or
 * CertPathTrustManagerParameters, passing along the config held by TrustManagerFactoryBase. The
 * parameters must wrap PKIXBuilderParameters. Any other shape is rejected with
 * InvalidAlgorithmParameterException before a trust manager is created.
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

public final class CertPathTrustManagerFactory extends TrustManagerFactoryBase {
    public CertPathTrustManagerFactory(JsseFipsConfig config) {
        super(config);
    }

    @Override
    protected X509TrustManager createTrustManager(KeyStore ks) throws KeyStoreException {
        return new CertPathTrustManager(2, ks, config);
    }

    @Override
    protected X509TrustManager createTrustManager(ManagerFactoryParameters params)
        throws InvalidAlgorithmParameterException {
        // instanceof is false for null, so a null params object also ends up with this exception.
        if (!(params instanceof CertPathTrustManagerParameters)) {
            throw new InvalidAlgorithmParameterException(
                "Parameters must be CertPathTrustManagerParameters");
        }

        final CertPathParameters certPathParam = ((CertPathTrustManagerParameters)params)
            .getParameters();
        // Only the builder form is accepted. A plain PKIXParameters or any other
        // CertPathParameters fails here.
        if (!(certPathParam instanceof PKIXBuilderParameters)) {
            throw new InvalidAlgorithmParameterException(
                "Encapsulated parameters must be PKIXBuilderParameters");
        }

        final PKIXBuilderParameters pkixParam = (PKIXBuilderParameters)certPathParam;
        return new CertPathTrustManager(2, pkixParam, config);
    }
}
