/*
 * Stand-in for com.rsa.jcp.OCSPResponderConfig (the maker's JCP library, not available here):
 * keeps the settings of one OCSP responder; the JDK's PKIXRevocationChecker uses the URL, the
 * responder certificate and the nonce switch.
 */
package com.rsa.jcp;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public class OCSPResponderConfig {

    private String responderURL;
    private X509Certificate trustedResponderCert;
    private boolean useNonce;
    private String digestAlgorithm;
    private String proxy;
    private int timeTolerance;
    private PrivateKey signingKey;
    private String signatureAlgorithm;
    private List signerChain;

    public void setResponderURL(String url) {
        responderURL = url;
    }

    public String getResponderURL() {
        return responderURL;
    }

    public void setTrustedResponderCert(X509Certificate cert) {
        trustedResponderCert = cert;
    }

    public X509Certificate getTrustedResponderCert() {
        return trustedResponderCert;
    }

    public void setUseNonce(boolean useNonce) {
        this.useNonce = useNonce;
    }

    public boolean getUseNonce() {
        return useNonce;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public void setOCSPResponderProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setTimeTolerance(int seconds) {
        timeTolerance = seconds;
    }

    public void setSignOCSPRequest(PrivateKey key, String signatureAlgorithm, List signerChain) {
        this.signingKey = key;
        this.signatureAlgorithm = signatureAlgorithm;
        this.signerChain = signerChain;
    }
}
