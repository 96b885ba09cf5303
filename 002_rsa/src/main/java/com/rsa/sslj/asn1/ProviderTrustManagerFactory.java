/*
 * Builds CertificateTrustManager instances for TrustManagerFactoryBase, from a trust KeyStore or
 * from wrapped validator parameters; any other parameter type ends in
 * InvalidAlgorithmParameterException. Both paths pass the config held by the base class and the
 * same leading argument 0.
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
 * A trust manager factory creating CertificateTrustManager instances from a
 * KeyStore or from CertPathTrustManagerParameters that wrap
 * X509V1ValidatorParameters.
 * 
 */
public final class ProviderTrustManagerFactory extends TrustManagerFactoryBase
{
    public ProviderTrustManagerFactory(ConnectionConfig config)
    {
        super(config);
    }

    @Override
    protected X509TrustManager createTrustManager(KeyStore trust) throws KeyStoreException
    {
        return new CertificateTrustManager(0, trust,
            this.config);
    }

    @Override
    protected X509TrustManager createTrustManager(ManagerFactoryParameters params)
        throws InvalidAlgorithmParameterException
    {
        // The outer type is checked before getParameters is called and the inner type after it, so
        // each failure reports its own message.
        if (!(params instanceof CertPathTrustManagerParameters))
        {
            throw new InvalidAlgorithmParameterException(
                "Parameters must be CertPathTrustManagerParameters");
        }
        CertPathParameters jcpParams =
            ((CertPathTrustManagerParameters)params)
                .getParameters();
        if (!(jcpParams instanceof X509V1ValidatorParameters))
        {
            throw new InvalidAlgorithmParameterException(
                "Encapsulated parameters must be X509V1ValidatorParameters");
        }
        X509V1ValidatorParameters validatorParams = (X509V1ValidatorParameters)jcpParams;
        return new CertificateTrustManager(0,
            validatorParams,
            this.config);
    }
}
