/*
 * Stand-in for a bound Cert-J service (the maker's other product). Its only provider is itself; its one
 * field holds the OCSP revocation provider, or null.
 */
package com.rsa.certj;

import com.rsa.certj.provider.revocation.ocsp.OCSP;

public class Service {

    private final OCSP ocsp;

    Service(OCSP ocsp) {
        this.ocsp = ocsp;
    }

    private Object getProviderAt(int index) {
        return this;
    }
}
