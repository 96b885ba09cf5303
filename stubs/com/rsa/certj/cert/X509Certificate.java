/*
 * Stand-in for Cert-J's X.509 certificate (the maker's other product): it keeps the DER encoding and
 * parses it with the JDK's java.security.cert CertificateFactory.
 */
package com.rsa.certj.cert;

import com.rsa.jsafe.JSAFE_PublicKey;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

public class X509Certificate {

    private final byte[] der;
    private final java.security.cert.X509Certificate cert;

    public X509Certificate(byte[] der, int offset, int special) throws CertificateException {
        this.der = Arrays.copyOfRange(der, offset, der.length);
        try {
            cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(this.der));
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public JSAFE_PublicKey getSubjectPublicKey(String device) throws CertificateException {
        return new JSAFE_PublicKey(cert.getPublicKey());
    }

    /** The signature standard only matters when Cert-J re-signs; the DER encoding is kept as is. */
    public void setSignatureStandard(int standard) {
    }

    public int getDERLen(int special) {
        return der.length;
    }

    public void getDEREncoding(byte[] output, int offset, int special) {
        System.arraycopy(der, 0, output, offset, der.length);
    }
}
