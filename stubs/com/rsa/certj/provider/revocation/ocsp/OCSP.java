/* Stand-in for Cert-J's OCSP revocation provider (the maker's other product): it holds the responders. */
package com.rsa.certj.provider.revocation.ocsp;

public class OCSP {

    private final OCSPResponderInternal[] responders;

    public OCSP(OCSPResponderInternal[] responders) {
        this.responders = responders.clone();
    }
}
