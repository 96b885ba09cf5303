/*
 * Stand-in for Cert-J's CertJ object (the maker's other product). PKIX path validation is the JDK's
 * (java.security.cert), so the PKIX path provider is always registered; the revocation service holds
 * the OCSP responders it is given, which the bridge hands on to the JDK's PKIX revocation checking.
 */
package com.rsa.certj;

import com.rsa.certj.provider.path.PKIXCertPath;
import com.rsa.certj.provider.revocation.ocsp.OCSP;
import com.rsa.certj.provider.revocation.ocsp.OCSPResponderInternal;

public class CertJ {

    private final OCSPResponderInternal[] responders;

    /** @param responders the OCSP responders, or null for none */
    public CertJ(OCSPResponderInternal[] responders) {
        this.responders = responders;
    }

    public boolean isProviderRegistered(PKIXCertPath provider, int type) {
        return true;
    }

    /** Binds the revocation services (type 2): OCSP when responders were given. */
    public Service bindServices(int type) {
        return new Service(responders == null ? null : new OCSP(responders));
    }
}
