/* Stand-in for Cert-J's certificate exception (the maker's other product). */
package com.rsa.certj.cert;

public class CertificateException extends Exception {

    private static final long serialVersionUID = 1L;

    public CertificateException(String message) {
        super(message);
    }
}
