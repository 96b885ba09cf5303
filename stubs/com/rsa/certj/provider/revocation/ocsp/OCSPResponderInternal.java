/*
 * Stand-in for Cert-J's OCSP responder settings (the maker's other product): responder URLs, responder
 * certificate, proxy, flags and time tolerance, handed on to the JDK's PKIX revocation checking. The
 * generic profile only; no responder CA certificates and no request signing.
 */
package com.rsa.certj.provider.revocation.ocsp;

import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.X509Certificate;

public class OCSPResponderInternal {

    private final String[] destList;
    private final X509Certificate responderCert;
    private final String[] proxyList;
    private final int flags;
    private final int timeTolerance;

    public OCSPResponderInternal(String[] destList, X509Certificate responderCert, String[] proxyList,
            int flags, int timeTolerance) {
        this.destList = destList;
        this.responderCert = responderCert;
        this.proxyList = proxyList;
        this.flags = flags;
        this.timeTolerance = timeTolerance;
    }

    public String[] getDestList() {
        return destList;
    }

    public int getProfile() {
        return 0;
    }

    public String[] getProxyList() {
        return proxyList;
    }

    public int getFlags() {
        return flags;
    }

    public X509Certificate[] getResponderCACerts() {
        return null;
    }

    public int getTimeTolerance() {
        return timeTolerance;
    }

    public X509Certificate getResponderCert() {
        return responderCert;
    }

    public OCSPRequestControl getRequestControl() {
        return null;
    }

    public DatabaseService getDatabase() {
        return null;
    }
}
