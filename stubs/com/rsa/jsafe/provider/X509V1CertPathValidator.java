/*
 * Stand-in for Crypto-J's "X.509V1" CertPathValidator of JsafeJCE (the maker's other product, not
 * available here): checks a chain of (version 1) certificates by names, validity dates and signatures
 * only, up to a trust anchor of X509V1ValidatorParameters.
 */
package com.rsa.jsafe.provider;

import com.rsa.jcp.X509V1ValidatorParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.List;

public class X509V1CertPathValidator extends CertPathValidatorSpi {

    @Override
    public CertPathValidatorResult engineValidate(CertPath path, CertPathParameters params)
        throws CertPathValidatorException, InvalidAlgorithmParameterException {
        if (!(params instanceof X509V1ValidatorParameters)) {
            throw new InvalidAlgorithmParameterException("Parameters must be X509V1ValidatorParameters");
        }
        List<? extends java.security.cert.Certificate> certs = path.getCertificates();
        if (certs.isEmpty()) {
            throw new CertPathValidatorException("Empty certification path");
        }
        try {
            for (int i = 0; i < certs.size(); i++) {
                X509Certificate cert = (X509Certificate) certs.get(i);
                cert.checkValidity();
                if (i + 1 < certs.size()) {
                    X509Certificate issuer = (X509Certificate) certs.get(i + 1);
                    if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                        throw new CertPathValidatorException("Issuer name does not chain", null, path, i);
                    }
                    cert.verify(issuer.getPublicKey());
                }
            }
        } catch (CertPathValidatorException e) {
            throw e;
        } catch (Exception e) {
            throw new CertPathValidatorException(e.getMessage(), e);
        }
        X509Certificate last = (X509Certificate) certs.get(certs.size() - 1);
        for (TrustAnchor anchor : ((X509V1ValidatorParameters) params).getTrustAnchors()) {
            X509Certificate trusted = anchor.getTrustedCert();
            PublicKey key = trusted != null ? trusted.getPublicKey() : anchor.getCAPublicKey();
            if (trusted != null && !trusted.getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
                continue;
            }
            try {
                last.verify(key);
            } catch (Exception e) {
                continue;
            }
            return new PKIXCertPathValidatorResult(anchor, null, ((X509Certificate) certs.get(0)).getPublicKey());
        }
        throw new CertPathValidatorException("No trust anchor signed the path", null, path, certs.size() - 1);
    }
}
