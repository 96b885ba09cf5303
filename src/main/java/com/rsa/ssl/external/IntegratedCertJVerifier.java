package com.rsa.ssl.external;

import com.rsa.ssl.CertJIntegrator;

/**
 * A truster that checks peer certificate paths with Cert-J: its CRLs and
 * OCSP responders are handed to the JSSE trust manager.
 */
public class IntegratedCertJVerifier
{
    private final CertJIntegrator integrator;

    public IntegratedCertJVerifier(CertJIntegrator integrator)
    {
        this.integrator = integrator;
    }

    public CertJIntegrator getCertJIntegrator()
    {
        return integrator;
    }
}
