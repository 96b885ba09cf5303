package com.rsa.ssl;

/**
 * The certificate path validation algorithms; the name is the JSSE trust
 * manager factory algorithm.
 */
public enum CertPathValidationAlgorithm
{
    PKIX
}
