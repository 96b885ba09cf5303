/*
 * Stand-in for com.rsa.jcp.OCSPParameters (the maker's JCP library, not available here):
 * the OCSP settings given with CertPathWithOCSPParameters.
 */
package com.rsa.jcp;

public abstract class OCSPParameters {
}
