/*
 * Stand-in for com.rsa.jcp.X509V1ValidatorParameters (the maker's JCP library, not available here):
 * the trust anchors and revocation switch for the "X.509V1" CertPathValidator.
 */
package com.rsa.jcp;

import java.security.cert.CertPathParameters;
import java.security.cert.TrustAnchor;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class X509V1ValidatorParameters implements CertPathParameters {

    private final Set<TrustAnchor> trustAnchors;
    private boolean revocationEnabled = true;

    public X509V1ValidatorParameters(Set<TrustAnchor> trustAnchors) {
        this.trustAnchors = Collections.unmodifiableSet(new HashSet<TrustAnchor>(trustAnchors));
    }

    public Set<TrustAnchor> getTrustAnchors() {
        return trustAnchors;
    }

    public boolean isRevocationEnabled() {
        return revocationEnabled;
    }

    public void setRevocationEnabled(boolean enabled) {
        revocationEnabled = enabled;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
