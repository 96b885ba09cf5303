/* Stand-in for Cert-J's OCSP request signing settings (the maker's other product). */
package com.rsa.certj.provider.revocation.ocsp;

import com.rsa.certj.cert.X509Certificate;

public class OCSPRequestControl {

    private final X509Certificate signerCert;
    private final String digestAlgorithm;
    private final String signatureAlgorithm;

    public OCSPRequestControl(X509Certificate signerCert, String digestAlgorithm, String signatureAlgorithm) {
        this.signerCert = signerCert;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public X509Certificate getSignerCert() {
        return signerCert;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }
}
