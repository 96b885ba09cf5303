/*
 * Stand-in for com.rsa.jcp.CertPathWithOCSPParameters (the maker's JCP library, not available here):
 * PKIX parameters together with OCSP settings, for the JsafeJCE "PKIX" CertPathValidator.
 */
package com.rsa.jcp;

import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;

public class CertPathWithOCSPParameters implements CertPathParameters {

    private final PKIXBuilderParameters certPathParameters;
    private final OCSPParameters ocspParameters;

    public CertPathWithOCSPParameters(PKIXBuilderParameters certPathParameters, OCSPParameters ocspParameters) {
        this.certPathParameters = certPathParameters;
        this.ocspParameters = ocspParameters;
    }

    public CertPathParameters getCertPathParameters() {
        return certPathParameters;
    }

    public OCSPParameters getOCSPParameters() {
        return ocspParameters;
    }

    @Override
    public Object clone() {
        return new CertPathWithOCSPParameters((PKIXBuilderParameters) certPathParameters.clone(), ocspParameters);
    }
}
