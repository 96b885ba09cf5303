/* Stand-in for Cert-J's X.509 CRL (the maker's other product): it keeps the DER encoding. */
package com.rsa.certj.cert;

public class X509CRL {

    private final byte[] der;

    public X509CRL(byte[] der) {
        this.der = der.clone();
    }

    public int getDERLen(int special) {
        return der.length;
    }

    public void getDEREncoding(byte[] output, int offset, int special) {
        System.arraycopy(der, 0, output, offset, der.length);
    }
}
