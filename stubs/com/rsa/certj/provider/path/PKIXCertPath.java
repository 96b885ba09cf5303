/* Stand-in for Cert-J's PKIX cert path provider (the maker's other product); the JDK's PKIX does the work. */
package com.rsa.certj.provider.path;

public class PKIXCertPath {

    private final String name;

    public PKIXCertPath(String name) {
        this.name = name;
    }
}
