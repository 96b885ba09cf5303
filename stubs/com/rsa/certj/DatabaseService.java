/*
 * Stand-in for Cert-J's database service (the maker's other product): it keeps the CRLs it is given,
 * which the bridge hands on to a java.security.cert CertStore. It keeps no private keys.
 */
package com.rsa.certj;

import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;

public class DatabaseService {

    private final X509CRL[] crls;
    private int next;

    public DatabaseService(X509CRL[] crls) {
        this.crls = crls.clone();
    }

    public Object firstCRL() {
        next = 0;
        return nextCRL();
    }

    public Object nextCRL() {
        return next < crls.length ? crls[next++] : null;
    }

    public JSAFE_PrivateKey selectPrivateKeyByCertificate(X509Certificate cert) {
        return null;
    }
}
